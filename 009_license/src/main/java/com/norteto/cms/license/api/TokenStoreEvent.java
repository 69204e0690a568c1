/*
 * Update notice carrying the TokenStore that changed as its source.
 */
package com.norteto.cms.license.api;

import java.util.EventObject;

public final class TokenStoreEvent extends EventObject {

	public TokenStoreEvent(TokenStore tokens) {
		super(tokens);
	}

}
