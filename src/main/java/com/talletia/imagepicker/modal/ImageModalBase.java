/*
 * Empty class with no fields or methods.
 */
package com.talletia.imagepicker.modal;

public class ImageModalBase {
}
