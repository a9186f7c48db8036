package com.talletia.ifun.event;

/**
 * The user asked to share the app.
 */
public class ShareEvent {
}
