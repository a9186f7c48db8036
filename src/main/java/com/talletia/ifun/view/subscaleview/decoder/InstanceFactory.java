/*
 * Contract for producing a new T, letting reflection errors propagate.
 */
package com.talletia.ifun.view.subscaleview.decoder;

public interface InstanceFactory<T> {

  T create() throws IllegalAccessException, InstantiationException;
}
