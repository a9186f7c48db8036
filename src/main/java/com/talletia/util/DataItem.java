/*
 * Mutable holder for a key, value, label and integer priority, filled either through the
 * four-argument constructor or through setters. Nothing is validated: the no-argument constructor
 * leaves the strings null and the priority 0, and nothing in this class orders items by priority.
 */
package com.talletia.util;

public class DataItem {

    private String key;
    private String value;
    private String label;
    private int priority;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public DataItem() {

    }

    public DataItem(String key, String value, String label, int priority) {
        this.key = key;
        this.value = value;
        this.label = label;
        this.priority = priority;
    }

}
