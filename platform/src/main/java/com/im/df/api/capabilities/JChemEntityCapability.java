package com.im.df.api.capabilities;

import beldetia.sss.search.JChemSearchOptions;

import com.im.df.api.dml.DFOperator;

/** An entity on a structure table: the table's kind and the shape of its structure fingerprints. */
public interface JChemEntityCapability extends JChemBaseEntityCapability {

    /** 0 for a table of molecules, 1 for a table of reactions. */
    int getJchemTableType();

    /** The length of a fingerprint in ints. */
    int getNumberOfInts();

    /** The bits a path sets in a fingerprint. */
    int getNumberOfOnes();

    /** The longest path, in bonds, that a fingerprint takes in. */
    int getNumberOfEdges();

    /** New options of the operator's search type with the other options of old (which may be null). */
    JChemSearchOptions newJChemSearchOptionsFromOld(JChemSearchOptions old, DFOperator operator);
}
