package com.im.df.api.chem;

import beldetia.descriptors.MDGeneratorException;
import beldetia.struc.Molecule;

/** How unlike a query structure a target structure is. */
public interface DissimilarityCalculator {

    /** From 0 for a target like the query to 1 for one wholly unlike it. */
    float calculateDissimilarity(Molecule target) throws MDGeneratorException;
}
