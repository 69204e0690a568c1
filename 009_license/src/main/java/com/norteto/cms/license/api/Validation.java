/*
 * Caches whether any registered ValidationProvider accepts the license. The first isValid call
 * triggers revalidate, and later calls reuse its result until revalidate runs again.
 */
package com.norteto.cms.license.api;

import com.norteto.cms.license.spi.ValidationProvider;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Validation {
  private static final Logger log = LoggerFactory.getLogger(Validation.class);

  private final Lookup lookup;
  /**
   * Null until the first revalidate.
   */
  private Boolean valid;

  Validation() {
    this(Lookup.getDefault());
  }

  Validation(Lookup lookup) {
    this.lookup = lookup;
    this.valid = null;
  }

  public boolean isValid() {
    if (valid == null) {
      revalidate();
    }
    return valid;
  }

  public boolean revalidate() {
    boolean result = false;
    for (ValidationProvider provider : lookup.lookupAll(ValidationProvider.class)) {
      try {
        // Once a provider returns true, later providers are skipped by the short-circuit; with no
        // providers, the result is false.
        result = result || provider.validate();
      } catch (Throwable exc) {
        // Catch throwables. Better be safe then sorry!
        Exceptions.printStackTrace(exc);
      }
    }
    valid = result;
    log.debug("License valid: {}", valid);
    return result;
  }
}
