package com.norteto.cms.license.api;

/**
 * Interface between GUI or other application code to the Licensing module.
 * 
 */
public final class License {
  private static TokenStore tokens;
  private static Validation validation;

  private License() {
  }

  /**
   * The store is created on the first call; later calls return that same instance.
   */
  public static TokenStore tokens() {
    if (tokens == null) {
      tokens = new TokenStore();
    }
    return tokens;
  }

  public static Validation validation() {
    if (validation == null) {
      validation = new Validation();
    }
    return validation;
  }
}
