/*
 * Follow-state contract implemented by posts, profiles and like-list entries, each mapping it onto
 * a 0/1 int field.
 */
package com.talletia.ifun.bean;

public interface IFocusState {
    boolean isFocusedOther(); //是否关注他人
    void setIsFocused(boolean isFocused);
}
