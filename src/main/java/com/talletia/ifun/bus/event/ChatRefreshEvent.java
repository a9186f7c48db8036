/*
 * A marker class with no fields; receivers can react only to its type.
 */
package com.talletia.ifun.bus.event;

public class ChatRefreshEvent {
}
