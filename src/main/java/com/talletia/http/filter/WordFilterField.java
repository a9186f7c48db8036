/*
 * Runtime-visible field marker whose words list comma-separated parameter names for
 * AnnotationWordFilter to encode.
 */
package com.talletia.http.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WordFilterField
{
    String words();
}
