/*
 * Reserves license resources by type for other subsystems. On construction and on each
 * reinitialize, every TokenProvider found through the lookup reports its limits into a
 * TokenCollector, and the merged result replaces the store's limits. Borrowing raises a per-type
 * outstanding count, and returning (explicitly or from a Token's finalizer) lowers it. A
 * COOL_DEVICE with no allowance of its own can be paid for with exchangeRate DEVICE tokens.
 * Listeners hear of every change through a copy-on-write list, so they can be added and removed
 * without taking the store's lock.
 */
package com.norteto.cms.license.api;

import com.norteto.cms.license.spi.TokenProvider;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token store for masking out parts of the license from other subsystems.
 * 
 */
public final class TokenStore {
  private static final Logger log = LoggerFactory.getLogger(TokenStore.class);

  private final Lookup lookup;
  private final Set<TokenType> unlimited;
  private final Map<TokenType, Integer> limited;
  /**
   * Outstanding count per type; entries are only ever added, so counts survive a reinitialize even
   * after a type disappears from every provider.
   */
  private final Map<TokenType, Integer> current;
  private final List<TokenStoreListener> listeners;
  /**
   * DEVICE tokens charged per exchanged COOL_DEVICE; Integer.MAX_VALUE means no exchange is
   * possible.
   */
  private int exchangeRate;

  TokenStore() {
    this(Lookup.getDefault());
  }

  TokenStore(Lookup lookup) {
    this.lookup = lookup;
    this.unlimited = EnumSet.noneOf(TokenType.class);
    this.limited = new EnumMap<TokenType, Integer>(TokenType.class);
    this.current = new EnumMap<TokenType, Integer>(TokenType.class);
    this.listeners = new CopyOnWriteArrayList<TokenStoreListener>();
    this.exchangeRate = Integer.MAX_VALUE;
    reinitialize();
  }

  public synchronized void reinitialize() {
    TokenCollector collector = new TokenCollector();
    for (TokenProvider provider : lookup.lookupAll(TokenProvider.class)) {
      provider.initializeTokens(collector);
    }

    unlimited.clear();
    unlimited.addAll(collector.unlimited);
    for (TokenType token : collector.unlimited) {
      if (!current.containsKey(token)) current.put(token, 0);
    }
    limited.clear();
    limited.putAll(collector.limited);
    for (TokenType token : collector.limited.keySet()) {
      if (!current.containsKey(token)) current.put(token, 0);
    }

    for (TokenType token : current.keySet()) {
      if (current.get(token) <= 0) continue;
      // Over-allocation after a license change is only logged; outstanding tokens are never
      // revoked.
      if ((!unlimited.contains(token)) && (!limited.containsKey(token))) log.warn("Token type {} not available anymore, but {} still outstanding",
          token, current.get(token));

      else if ((!unlimited.contains(token)) && limited.get(token) < current.get(token)) log.warn(
          "Token type {}: {} available, but {} outstanding", new Object[] {token, limited.get(token), current.get(token)});
    }

    // Only the first reinitialize that yields a rate sets it; once set, later provider changes
    // leave it unchanged.
    if (exchangeRate == Integer.MAX_VALUE) exchangeRate = collector.exchangeRate;

    if (log.isDebugEnabled()) {
      log.debug("License tokens:");
      for (TokenType token : TokenType.values()) {
        if (unlimited.contains(token)) log.debug("  {}: UNLIMITED", token);

        else if (limited.containsKey(token)) log.debug("  {}: {}", token, limited.get(token));
      }

      if (exchangeRate == Integer.MAX_VALUE) log.debug("Exchange rate: not set");

      else log.debug("Exchange rate: {}", exchangeRate);
    }

    fireTokenStoreUpdated();
  }

  public synchronized boolean hasToken(TokenType token) {
    return hasTokens(token, 1) || hasExchangedToken(token);
  }

  private boolean hasTokens(TokenType token, int requested) {
    // The current lookup is safe for any limited type because reinitialize adds a current entry
    // for it; e.g. limit 5, current 5, request 1 gives 6 <= 5, false.
    return (unlimited.contains(token)) || (limited.containsKey(token) && current.get(token) + requested <= limited.get(token));
  }

  private boolean hasExchangedToken(TokenType token) {
    return isExchangeable(token) && hasTokens(TokenType.DEVICE, exchangeRate);
  }

  private boolean isExchangeable(TokenType token) {
    // Only COOL_DEVICE can be exchanged, and only once a rate has been set.
    return token == TokenType.COOL_DEVICE && exchangeRate != Integer.MAX_VALUE;
  }

  public synchronized Token borrowToken(TokenType token) {
    if (!hasToken(token)) throw new IllegalStateException("Token " + token + " not available");

    log.trace("borrow token: {}", token);
    // A type's own allowance is used first; e.g. COOL_DEVICE without allowance, rate 4, DEVICE
    // limit 10, current 6: 6+4 <= 10, so DEVICE rises to 10.
    if (hasTokens(token, 1)) borrowTokens(token, 1);

    else borrowTokens(TokenType.DEVICE, exchangeRate);

    fireTokenStoreUpdated();
    return new Token(this, token);
  }

  private void borrowTokens(TokenType token, int amount) {
    current.put(token, current.get(token) + amount);
  }

  public synchronized void returnToken(Token token) {
    // The valid flag makes a second return, such as a finalizer after an explicit return, do
    // nothing.
    if (!token.isValid()) return;

    log.trace("return token: {}", token.getType());
    token.setInvalid();
    // With a rate set, a COOL_DEVICE return always subtracts exchangeRate from DEVICE; otherwise
    // it subtracts one from its own type.
    if (isExchangeable(token.getType())) returnTokens(TokenType.DEVICE, exchangeRate);

    else returnTokens(token.getType(), 1);

    fireTokenStoreUpdated();
  }

  private void returnTokens(TokenType token, int amount) {
    current.put(token, current.get(token) - amount);
  }

  public synchronized int getExtantCount(TokenType token) {
    // Types never reported by a provider count as zero.
    if (current.containsKey(token)) return current.get(token);

    else return 0;
  }

  public void addTokenStoreListener(TokenStoreListener listener) {
    listeners.add(listener);
  }

  public void removeTokenStoreListener(TokenStoreListener listener) {
    listeners.remove(listener);
  }

  private static class TokenCollector implements TokenProvider.TokenSetup {

    private final Set<TokenType> unlimited = EnumSet.noneOf(TokenType.class);
    private final Map<TokenType, Integer> limited = new EnumMap<TokenType, Integer>(TokenType.class);
    private int exchangeRate = Integer.MAX_VALUE;

    public TokenCollector() {}

    public void limited(TokenType type, int amount) {
      // An unlimited grant from any provider overrides all limited ones; among limited ones, the
      // largest amount wins.
      if (unlimited.contains(type)) return;

      if (!limited.containsKey(type)) limited.put(type, amount);

      else if (limited.get(type) < amount) limited.put(type, amount);
    }

    public void unlimited(TokenType type) {
      unlimited.add(type);
      limited.remove(type);
    }

    public void exchangeRate(int exchangeRate) {
      // Among several providers, the smallest rate wins.
      if (exchangeRate < this.exchangeRate) this.exchangeRate = exchangeRate;
    }
  }

  private void fireTokenStoreUpdated() {
    TokenStoreEvent event = null;
    // The event is only built when a listener exists and is shared by all of them; listeners run
    // while the store's lock is held.
    for (TokenStoreListener listener : listeners) {
      if (event == null) event = new TokenStoreEvent(this);

      listener.tokenStoreUpdated(event);
    }
  }

}
