/*
 * Callback fired after each borrow, return or reinitialize.
 */
package com.norteto.cms.license.api;

public interface TokenStoreListener {
	void tokenStoreUpdated(TokenStoreEvent event);
}
