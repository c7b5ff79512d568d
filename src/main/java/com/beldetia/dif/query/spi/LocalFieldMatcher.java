package com.beldetia.dif.query.spi;

/**
 * Matches a e.g. a chemical structure with a specified query formula. I.e. a substructure match.
 * You only need to implement the {@link #match(Object)} method for a matcher implementation.
 * <p>
 * Match is used for 'local' substructure and simple substructure searches with chemical calculators.
 */
public interface LocalFieldMatcher {

	/**
	 * Returns true when the given value satisfies the operator built by the OperatorFactory.
	 */
	public boolean match(Object object);
}
