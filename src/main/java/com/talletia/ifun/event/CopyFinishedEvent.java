package com.talletia.ifun.event;

/**
 * Copying to the USB disk finished.
 */
public class CopyFinishedEvent {
}
