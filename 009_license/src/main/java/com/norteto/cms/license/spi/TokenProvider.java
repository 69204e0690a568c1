package com.norteto.cms.license.spi;

import com.norteto.cms.license.api.TokenType;

/**
 * This interface is intended for provider of tokens, ie. license modules.
 * 
 */
public interface TokenProvider {

	/**
	 * Called on every reinitialize with a fresh setup to fill in.
	 */
	void initializeTokens(TokenSetup setup);

	interface TokenSetup {
		void limited(TokenType type, int amount);

		void unlimited(TokenType type);

		void exchangeRate(int units);
	}
}
