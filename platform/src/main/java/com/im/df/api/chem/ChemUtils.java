package com.im.df.api.chem;

import beldetia.sss.search.JChemSearchOptions;

import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

/** Structure search helpers. */
public final class ChemUtils {

    private ChemUtils() {
    }

    /**
     * The search type of the toolkit's search options for a structure operator.
     *
     * @throws IllegalArgumentException for an operator that is no structure search
     */
    public static int genSearchType(DFOperator operator) {
        // Operators compare by identity, so only these exact constants match.
        if (operator == Operators.STRUCTURE_SUBSTRUCTURE) {
            return JChemSearchOptions.SUBSTRUCTURE;
        }
        if (operator == Operators.STRUCTURE_SIMILARITY) {
            return JChemSearchOptions.SIMILARITY;
        }
        // Any other operator, null included, is rejected.
        throw new IllegalArgumentException("Not a structure search operator: " + operator);
    }
}
