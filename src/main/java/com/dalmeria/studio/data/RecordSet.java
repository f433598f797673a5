/*
 * An ArrayList of Records that can be rebuilt from plain lists, sorted in place by one field, and
 * joined with other sets.
 */
package com.dalmeria.studio.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * A list of records, as read from a JSON array. Like Record, it comes back from an Intent as a
 * plain list of maps, which the collection constructor turns back into records.
 */
public class RecordSet extends ArrayList<Record> {

    private static final long serialVersionUID = 1L;

    public RecordSet() {
        super();
    }

    public RecordSet(Record... records) {
        super();
        Collections.addAll(this, records);
    }

    @SuppressWarnings("unchecked")
    public RecordSet(Collection<?> records) {
        super();
        for (Object record : records) {
            // A null item stays null; an item that is neither a Record nor a Map throws
            // ClassCastException.
            add(record == null || record instanceof Record ? (Record) record : new Record((Map<String, ?>) record));
        }
    }

    public RecordSet sort(String field) {
        return sort(field, true);
    }

    /**
     * Sorts this set in place by the field, numerically when every value is a number (so "480"
     * comes before "1080"), else as text. Missing values come first.
     *
     * @return this set
     */
    public RecordSet sort(final String field, final boolean ascending) {
        boolean numbers = true;
        for (Record record : this) {
            Object value = record.getObject(field);
            // Missing values do not affect the choice; a single value that does not parse switches
            // the whole sort to text.
            if (value != null && !(value instanceof Number)) {
                try {
                    Double.parseDouble(value.toString());
                } catch (NumberFormatException e) {
                    numbers = false;
                }
            }
        }
        final boolean numeric = numbers;
        Collections.sort(this, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                String x = a.get(field);
                String y = b.get(field);
                // Nulls come first. Numerically, "480" sorts before "1080", but as text "1080"
                // comes first because '1' < '4'.
                int order = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1)
                        : numeric ? Double.compare(Double.parseDouble(x), Double.parseDouble(y))
                        : x.compareTo(y);
                // Negating the order also moves missing values to the end in a descending sort.
                return ascending ? order : -order;
            }
        });
        return this;
    }

    /**
     * Appends the other set's records to this one.
     *
     * @return this set
     */
    public RecordSet merge(RecordSet other) {
        if (other != null) {
            // The same Record objects are added, not copies.
            addAll(other);
        }
        return this;
    }
}
