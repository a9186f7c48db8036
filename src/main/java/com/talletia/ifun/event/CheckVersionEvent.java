package com.talletia.ifun.event;

/**
 * The user asked to check for a new version.
 */
public class CheckVersionEvent {
}
