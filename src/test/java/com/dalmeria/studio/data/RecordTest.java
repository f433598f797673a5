/*
 * Checks Record and RecordSet, the key-value containers of the data package: reading nested JSON,
 * a round trip through an Intent parcel, PHP-like emptiness, merging, numeric sorting, and parsed
 * XML taking the same nested shape as JSON. Each test builds its input inline, so the tests share
 * no state and run in any order.
 */
package com.dalmeria.studio.data;

import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Test
    public void readsJsonDeeply() throws Exception {
        // The JSON mixes an int and a string under res, a JSON null under token and a boolean
        // under free, so the reads below show values being converted only when they are read.
        Record r = new Record(new JSONObject("{\"meta\":{\"ip\":\"10.0.0.2\",\"error\":\"\"},"
                + "\"streams\":[{\"res\":1080},{\"res\":\"480\"}],\"token\":null,\"free\":true}"));

        assertEquals("10.0.0.2", r.getRecord("meta").get("ip"));
        assertEquals(2, r.getRecordSet("streams").size());
        assertEquals(Integer.valueOf(480), r.getRecordSet("streams").get(1).getInt("res"));
        // get gives text whatever the JSON type was: the boolean comes back as "true", while
        // getBool gives the real true.
        assertEquals("true", r.get("free"));
        assertTrue(r.getBool("free"));
        // A JSON null reads as Java null, not as the text "null".
        assertNull(r.get("token"));
        // a missing key
        assertNull(r.get("none"));
        // Missing keys give defaults instead of throwing: 0 for getInt and getLong, false for
        // getBool and an empty set for getRecordSet, while getRecord gives null.
        assertNull(r.getRecord("none"));
        assertEquals(Integer.valueOf(0), r.getInt("none"));
        assertEquals(Long.valueOf(0), r.getLong("none"));
        assertFalse(r.getBool("none"));
        assertTrue(r.getRecordSet("none").isEmpty());
    }

    @Test
    public void comesBackWholeFromAnIntent() {
        // The Record constructor takes alternating keys and values; here one value is a nested
        // Record and another a RecordSet holding a Record, so the round trip must keep two levels
        // of nesting.
        Record movie = new Record("id", 7, "sms_prices", new Record("rsd", "99"),
                "variations", new RecordSet(new Record("months", 3)));
        // Both extras are read back below with getSerializableExtra, so they travel as
        // Serializable values.
        Intent intent = new Intent().putExtra("movie", movie).putExtra("list", new RecordSet(movie));

        // Writing the whole intent to a parcel and reading it back from position 0 forces the
        // extras through serialization, so the test sees rebuilt objects rather than the ones it
        // put in.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // After the round trip the extra is a plain HashMap and has to be wrapped in a new Record;
        // the nested values still come back as Record and RecordSet, as the cast and getRecordSet
        // show.
        Record r = new Record((HashMap) received.getSerializableExtra("movie"));
        assertEquals("99", ((Record) r.getObject("sms_prices")).get("rsd"));
        assertEquals(Integer.valueOf(3), r.getRecordSet("variations").get(0).getInt("months"));
        RecordSet list = new RecordSet((ArrayList) received.getSerializableExtra("list"));
        // get turns the stored int 3 into the text "3", while getInt above gives the number.
        assertEquals("3", list.get(0).getRecordSet("variations").get(0).get("months"));
    }

    @Test
    public void isEmptyLikePhp() {
        // One key per case: null, "", "0", false, "false" and an empty set must count as empty,
        // and "missing" is never set at all; "a", 1, true and a set holding one Record must not.
        Record r = new Record("null", null, "blank", "", "zero", "0", "no", false, "noText", "false",
                "set", new RecordSet(), "text", "a", "one", 1, "yes", true, "full", new RecordSet(new Record()));
        for (String key : new String[] { "missing", "null", "blank", "zero", "no", "noText", "set" }) {
            assertTrue(key, r.isEmpty(key));
        }
        for (String key : new String[] { "text", "one", "yes", "full" }) {
            assertFalse(key, r.isEmpty(key));
        }
    }

    @Test
    public void mergeChangesThisRecord() {
        Record data = new Record("user", "ana", "token", "old");
        // merge copies the other record's keys into this one, overwriting clashes and keeping the
        // rest, and returns this same record; a null argument changes nothing and still returns
        // it.
        assertSame(data, data.merge(new Record("token", "new")));
        assertEquals("new", data.get("token"));
        assertEquals("ana", data.get("user"));
        assertSame(data, data.merge(null));
    }

    @Test
    public void sortsInPlaceNumerically() {
        // The res values mix strings and an int, and the expected order 480, 720, 1080 is numeric;
        // a text sort would put "1080" first.
        RecordSet streams = new RecordSet(new Record("res", "1080"), new Record("res", 480), new Record("res", "720"));
        // sort reorders this set in place and returns it; the second argument false gives the
        // descending order checked next.
        assertSame(streams, streams.sort("res"));
        assertEquals("480 720 1080", streams.get(0).get("res") + " " + streams.get(1).get("res") + " " + streams.get(2).get("res"));
        streams.sort("res", false);
        assertEquals("1080", streams.get(0).get("res"));
        assertEquals("480", streams.get(2).get("res"));
    }

    @Test
    public void xmlBecomesTheShapeOfJson() {
        // The XML holds an empty error element, two table elements under one parent, and a
        // self-closing table that carries only an attribute.
        String xml = "<response><meta><error></error><ip>10.0.0.2</ip></meta><sync><time>20240101000000</time>"
                + "<data><table name=\"movies\"><cache>5</cache></table><table name=\"genres\"><cache>2</cache></table></data>"
                + "</sync><one><table name=\"alone\"/></one></response>";
        // XMLNode's inner PullHandler parses the stream into a node tree, and toRecord turns that
        // tree into the nested Record shape that JSON would give.
        Record r = new XMLNode().new PullHandler().parse(new ByteArrayInputStream(xml.getBytes())).toRecord();

        assertEquals("10.0.0.2", r.getRecord("meta").get("ip"));
        assertTrue(r.getRecord("meta").isEmpty("error"));
        // Repeated elements become one RecordSet in document order, and the name attribute reads
        // like a child value.
        RecordSet tables = r.getRecord("sync").getRecord("data").getRecordSet("table");
        assertEquals(2, tables.size());
        assertEquals("genres", tables.get(1).get("name"));
        assertEquals(Integer.valueOf(5), tables.get(0).getInt("cache"));
        // A lone element still comes back as a one-element set through getRecordSet.
        assertEquals("alone", r.getRecord("one").getRecordSet("table").get(0).get("name"));
    }
}
