/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.talletia.ifun.empty;

public class EmptyMarker {
}
