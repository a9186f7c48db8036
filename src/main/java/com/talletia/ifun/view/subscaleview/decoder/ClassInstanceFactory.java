/*
 * Creates objects of a given class through its no-argument constructor via reflection, passing on
 * the exceptions newInstance throws when that fails.
 */
package com.talletia.ifun.view.subscaleview.decoder;

import android.support.annotation.NonNull;

public class ClassInstanceFactory<T> implements InstanceFactory<T> {

  private Class<? extends T> clazz;

  public ClassInstanceFactory(@NonNull Class<? extends T> clazz) {
    this.clazz = clazz;
  }

  @Override
  public T create() throws IllegalAccessException, InstantiationException {
    return clazz.newInstance();
  }
}
