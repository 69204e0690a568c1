/*
 * Chooses, for an application type, the earliest level in declaration order whose TokenTable
 * limits cover the tokens in use. For each candidate level, a fresh Visitor records every token
 * type with a positive current count. The table's limited and unlimited callbacks then strike off
 * the token types they cover, and the first level that leaves nothing outstanding wins.
 */
package com.norteto.cms.license.light.core;

import com.norteto.cms.license.api.License;
import com.norteto.cms.license.api.TokenType;
import com.norteto.cms.license.spi.TokenProvider;

import java.util.EnumMap;
import java.util.Map;

/**
 * Picks the first available level whose token limits cover all tokens
 * currently in use.
 */
public class LevelPicker {

    public ApplicationLevel level( ApplicationType type ) {
        for ( ApplicationLevel level : ApplicationLevel.available( type ) ) {
            Visitor visitor = new Visitor();

            for ( TokenType token : TokenType.values() ) {
                // Counts are re-read for every candidate level, because the Visitor is rebuilt
                // each time.
                visitor.require( token, current( token ) );
            }

            new TokenTable( type, level ).initializeTokens( visitor );

            // A token the table never mentions stays required. For example, CMS_PRO with 20
            // devices: LEVEL_3 calls limited(DEVICE, 16), and 16 < 20 keeps DEVICE, so
            // ENTERPRISE_100 is tried next, clears it and is returned.
            if ( visitor.isEmpty() ) {
                return level;
            }
        }

        // Reached when no level fits, which includes UNKNOWN, whose available set is empty.
        throw new IllegalStateException();
    }

    protected int current( TokenType token ) {
        return License.tokens().getExtantCount( token );
    }

    /**
     * Collects outstanding requirements, and each callback from TokenTable removes what it covers.
     * The exchange rate plays no part in the choice.
     */
    private static class Visitor implements TokenProvider.TokenSetup {

        private final Map<TokenType, Integer> required = new EnumMap<>( TokenType.class );

        public void require( TokenType token, int count ) {
            // Zero or negative counts need no coverage and are never recorded.
            if ( count > 0 ) {
                required.put( token, count );
            }
        }

        public boolean isEmpty() {
            return required.isEmpty();
        }

        @Override
        public void limited( TokenType token, int count ) {
            if ( required.containsKey( token ) ) {
                if ( count >= required.get( token ) ) {
                    required.remove( token );
                }
            }
        }

        @Override
        public void unlimited( TokenType token ) {
            required.remove( token );
        }

        @Override
        public void exchangeRate( int rate ) {
            // ignored
        }
    }
}
