/*
 * Lazily builds a value with a factory that receives the last non-null instance it built, and
 * caches the result, null included, until invalidate rebuilds it. Calling invalidate before the
 * first get does nothing, and both methods are synchronized on the holder.
 */
package com.norteto.cms.device.impl;

import java.util.Objects;
import java.util.Optional;

public class Holder<T> {
  @FunctionalInterface
  public interface Factory<T> {
    T build(T oldOne);
  }
  private final Factory<T> factory;
  private Optional<T> instance;
  private T oldInstance;
  public Holder(Factory<T> factory) {
    this.factory = Objects.requireNonNull(factory);
  }
  private void setInstance() {
    T i = factory.build(oldInstance);
    if(i != null) {
      instance = Optional.of(i);
      oldInstance = i;
    } else 
      instance = Optional.empty();
  }
  public synchronized void invalidate() {
    if(instance != null) {
      setInstance();
    }
  }
  public synchronized T get() {
    if(instance == null) {
      setInstance();
    }
    assert instance != null;
    return instance.orElse(null);
  }
  
}
