package com.beldetia.dif.query.spi;

/**
 * Matches a e.g. a chemical structure with a specified query formula. I.e. a substructure match. Takes two parameters:
 * an ID column and a value.
 * You only need to implement the {@link #match(Comparable, Object)} method for a matcher implementation.
 * <p>
 * Match is used for 'local' substructure and simple substructure searches with chemical calculators.
 */
public interface ExtensionFieldMatcher {

	/**
	 * Default method is should be called before starting an iteration.
	 */
	default void start() {
	}

	/**
	 * Match the item with specified ID on the field, with value calculated by replacing parameters of) the calculator
	 * @param id the current ID
	 * @param value object value to be matched against
	 * @return {@code true} if value matches, {@code false} otherwise
	 */
	public boolean match(Comparable<?> id, Object value);

	/**
	 * Default method to help closing resources. Should be called at the end of iteration.
	 */
	default void end() {
	}
}
