package com.talletia.ifun.base.mvp.model;

/**
 * Marks a model (data source) interface.
 */
public interface Marker {
}
