/*
 * Holds one event's model name, integer foreign_key and action string, with a getter and setter
 * for each.
 */
package com.ixralor.models.log;

import com.dalmeria.studio.data.Record;

public class EventModel extends Record {

    private String model;
    /**
     * Kept as an int, so an id must already be numeric when passed to the constructor or setter.
     */
    private int foreign_key;
    private String action;

    public EventModel(String model, int foreign_key, String action) {
        this.model = model;
        this.foreign_key = foreign_key;
        this.action = action;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getForeign_key() {
        return foreign_key;
    }

    public void setForeign_key(int foreign_key) {
        this.foreign_key = foreign_key;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
