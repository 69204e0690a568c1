/*
 * Generalises the Luhn check digit to any alphabet, with the alphabet's size as the modulus.
 * validate accepts a string whose checksum is zero, and generate returns the character to append
 * to reach zero.
 */
package com.norteto.cms.license.light.core;

import org.apache.commons.lang3.StringUtils;

public class LuhnAlgorithm {

	private final char[] digits;

	public LuhnAlgorithm( final String digits ) {
		this( digits.toCharArray() );
	}

	public LuhnAlgorithm( final char[] digits ) {
		this.digits = digits;
	}

	private char toDigit( final int i ) {
		return digits[ i ];
	}

	private int toValue( final char c ) {
		for ( int i = 0; i < digits.length; i++ ) {
			if ( digits[ i ] == c ) {
				return i;
			}
		}

		throw new IllegalArgumentException();
	}

	private int modulus() {
		return digits.length;
	}

	/**
	 * Starting from the rightmost character, every second value is doubled and reduced to its
	 * base-N digit sum; with 32 symbols, 40 becomes 1 + 8 = 9. An empty string sums to 0 and
	 * validates.
	 */
	private int checksum( final String s ) {
		int sum = 0, p = 0;

		for ( char c : StringUtils.reverse( s ).toCharArray() ) {
			int v = ( p != 0 ) ? ( toValue( c ) * 2 ) : toValue( c );

			sum += v / modulus() + v % modulus();
			p = ( p == 0 ) ? 1 : 0;
		}

		return sum % modulus();
	}

	public boolean validate( final String code ) {
		return checksum( code ) == 0;
	}

	/**
	 * A zero placeholder puts base's characters in the positions they will hold once the check
	 * character is added. With the serial alphabet, base "B" gives checksum 2 and returns '6'
	 * (value 30), and "B6" then validates.
	 */
	public char generate( final String base ) {
		int sum = checksum( base + toDigit( 0 ) );
		return toDigit( ( modulus() - sum ) % modulus() );
	}

}
