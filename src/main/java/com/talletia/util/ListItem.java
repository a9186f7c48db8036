package com.talletia.util;

/**
 * One row of an MvpView list.
 */
public class ListItem {
}
