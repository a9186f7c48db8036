package com.talletia.ifun.event;

/**
 * The settings menu should close.
 */
public class MenuHideEvent {
}
