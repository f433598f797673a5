/*
 * A HashMap of values that converts nested data on the way in and reads values back with lenient
 * typed getters. JSON objects, and the plain maps and lists that Intents give back, go through
 * convert, which rebuilds nested Records and RecordSets. The getters never throw on a missing or
 * badly typed value; each falls back to null, 0, false or an empty set.
 */
package com.dalmeria.studio.data;

import com.dalmeria.studio.Global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of named values, as read from the API's JSON or XML. It is passed between activities as
 * a Serializable extra, so it comes back as a plain HashMap; the map constructor turns it, and any
 * nested maps and lists, back into Records and RecordSets.
 */
public class Record extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public Record() {
        super();
    }

    /**
     * @param keyValuePairs alternating keys (Strings) and values, e.g. ("id", 5, "title", "Drama")
     */
    public Record(Object... keyValuePairs) {
        super();
        // With an odd count, the last key is ignored; a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            put((String) keyValuePairs[i], keyValuePairs[i + 1]);
        }
    }

    /**
     * Copies the map; null gives an empty record.
     */
    public Record(Map<String, ?> map) {
        super();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // Values are converted, so nested plain maps and lists come back as Records and
                // RecordSets.
                put(entry.getKey(), convert(entry.getValue()));
            }
        }
    }

    public Record(JSONObject object) throws JSONException {
        super();
        read(object);
    }

    private Record read(JSONObject object) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt gives JSONObject.NULL for a JSON null, and convert turns that into null.
            put(key, convert(object.opt(key)));
        }
        return this;
    }

    /**
     * Nested JSON objects and plain maps (as they come back from an Intent) become Records, and
     * arrays and plain lists become RecordSets when they hold records. Subclasses of the maps, such
     * as ImageRecord, are kept as they are.
     */
    @SuppressWarnings("unchecked")
    static Object convert(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return new Record().read((JSONObject) value);
        } else if (value.getClass() == HashMap.class || value.getClass() == LinkedHashMap.class) {
            return new Record((Map<String, ?>) value);
        }

        List<Object> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(((JSONArray) value).opt(i));
            }
        } else if (value.getClass() == ArrayList.class) {
            // Only a plain ArrayList is rebuilt; a RecordSet, being a subclass, falls to the else
            // branch and is kept as it is.
            list = (List<Object>) value;
        } else {
            return value;
        }

        ArrayList<Object> converted = new ArrayList<>();
        boolean records = true;
        for (Object item : list) {
            Object c = convert(item);
            // The result is a RecordSet only when every item became a Record: [{"a":1},{"b":2}]
            // gives a RecordSet, while [1,{"a":1}] or a list holding null gives an ArrayList. An
            // empty list gives an empty RecordSet.
            records &= c instanceof Record;
            converted.add(c);
        }
        return records ? new RecordSet(converted) : converted;
    }

    /**
     * @return the value as text, or null when the key is missing or null
     */
    public String get(String key) {
        Object value = super.get(key);
        // Non-text values become their toString form, so the number 5 gives "5".
        return value == null ? null : value.toString();
    }

    public Object getObject(String key) {
        return super.get(key);
    }

    /**
     * @return the value as a number, or 0 when it is missing or not a number
     */
    public Integer getInt(String key) {
        // intValue truncates a long to its low 32 bits, so values beyond the int range change.
        return getLong(key).intValue();
    }

    public Long getLong(String key) {
        Object value = super.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Text is parsed as a double and then truncated: "3.9" gives 3, and " 12 " gives 12.
            return value == null ? 0L : (long) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * @return true for true, "true" and non-zero numbers; never null
     */
    public Boolean getBool(String key) {
        Object value = super.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // For a non-Boolean value, "TRUE" or "2" gives true, while "false", "abc" or a missing key
        // gives false.
        return "true".equalsIgnoreCase(get(key)) || getLong(key) != 0;
    }

    /**
     * @return the record under the key, or null when it is missing or not a map
     */
    @SuppressWarnings("unchecked")
    public Record getRecord(String key) {
        Object value = super.get(key);
        if (value instanceof Record) {
            return (Record) value;
        }
        // A plain map is wrapped in a new Record on each call, so changes to the result are not
        // stored back under the key.
        return value instanceof Map ? new Record((Map<String, ?>) value) : null;
    }

    /**
     * @return the set under the key; a single record (as XML gives for one element) as a set of
     *         one; an empty set when the key is missing
     */
    public RecordSet getRecordSet(String key) {
        Object value = super.get(key);
        if (value instanceof RecordSet) {
            return (RecordSet) value;
        } else if (value instanceof Collection) {
            // Every item must be null, a Record or a map; otherwise the RecordSet constructor's
            // cast throws.
            return new RecordSet((Collection<?>) value);
        } else if (value instanceof Map) {
            // A single element read from XML arrives as a map, and this returns it as a set of
            // one.
            return new RecordSet(getRecord(key));
        }
        return new RecordSet();
    }

    /**
     * Empty in the sense of PHP's empty(): a missing key, null, "", "0", false, "false" and an
     * empty collection or map.
     */
    public boolean isEmpty(String key) {
        Object value = super.get(key);
        if (value == null) {
            return true;
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        String text = value.toString();
        // The number 0 gives "0" and counts as empty, but 0.0 gives "0.0" and does not.
        return text.equals("") || text.equals("0") || text.equalsIgnoreCase("false");
    }

    /**
     * Puts the other record's values into this one (they win on equal keys).
     *
     * @return this record
     */
    public Record merge(Record other) {
        if (other != null) {
            // putAll copies references, so nested records and sets are then shared by both
            // records.
            putAll(other);
        }
        return this;
    }

    public void debug() {
        // Level 0 is logged whenever any debug level of 0 or above is set.
        Global.debug(this, 0);
    }
}
