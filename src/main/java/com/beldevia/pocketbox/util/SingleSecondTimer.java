package com.beldevia.pocketbox.util;

/**
 * Timer for the download speed display.
 */
public class SingleSecondTimer extends AbstractTimer {
}
