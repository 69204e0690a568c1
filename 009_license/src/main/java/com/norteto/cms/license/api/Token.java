package com.norteto.cms.license.api;

/**
 * A "token" represents a resource that has been reserved out of the license.
 * 
 * <p>
 * If the token is lost (e.g. garbage collected), the token is returned to the {@link TokenStore token store} it came
 * from, thus allowing other components to borrow the same token afterwards. (Works only if the Token object is not accessible anymore from the outside!)
 * </p>
 * 
 */
public final class Token {

  private final TokenStore store;
  private final TokenType type;
  /**
   * Cleared by the store on return, so a token is counted back at most once.
   */
  private boolean valid;

  Token(TokenStore store, TokenType type) {
    this.store = store;
    this.type = type;
    this.valid = true;
  }

  /**
   * Hands the token back when it is collected. A token already returned is ignored, so this never
   * counts it twice.
   */
  @Override
  protected void finalize() throws Throwable {
    store.returnToken(this);
  }

  public TokenType getType() {
    return type;
  }

  public boolean isValid() {
    return valid;
  }

  void setInvalid() {
    valid = false;
  }


}
