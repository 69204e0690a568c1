package com.norteto.cms.license.spi;

/**
 * This interface is intended for revalidation plugins to register with the
 * license code.
 * 
 */
public interface ValidationProvider {
  /**
   * Indicate whether the license is valid or not.
   * 
   * @return true if the license is valid, otherwise false.
   */
  boolean validate();
}
