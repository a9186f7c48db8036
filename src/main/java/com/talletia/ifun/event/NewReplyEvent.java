package com.talletia.ifun.event;

/**
 * A new feedback reply arrived.
 */
public class NewReplyEvent {
}
