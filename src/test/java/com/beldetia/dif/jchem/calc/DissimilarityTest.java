/*
 * Creates a dissimilarity calculator for a structure entity from a query molecule, search options
 * and a standardizer, then scores target molecules against the query. The first test checks that
 * scores are ordered from an identical structure up to an unrelated one. The second test checks
 * two cases: an unknown metric name gives the maximum score, and an entity without a structure
 * table gets no calculator.
 */
package com.beldetia.dif.jchem.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.im.df.api.chem.DissimilarityCalculator;
import com.im.df.api.ddl.DFEntity;

import org.junit.jupiter.api.Test;
import testsupport.StructureTables;
import testsupport.TestSchema;

/** The dissimilarity of target structures to a query, for the targets of a structure entity. */
class DissimilarityTest {

    @Test
    void eachTargetGetsItsDissimilarityToTheQuery() throws Exception {
        TestSchema t = new TestSchema("d3", "tester");
        DFEntity e = StructureTables.newStructureEntity(t, "Molecules");
        // The query is aromatic benzene, and the standardizer is given the "dearomatize" action.
        DissimilarityCalculator calc = new JChemDissimilarityCalculator().create(e, Molecule.fromString("c1ccccc1"),
                new JChemSearchOptions(JChemSearchOptions.SUBSTRUCTURE), new Standardizer("dearomatize"));
        float same = calc.calculateDissimilarity(Molecule.fromString("C1=CC=CC=C1"));
        float toluene = calc.calculateDissimilarity(Molecule.fromString("Cc1ccccc1"));
        float ethanol = calc.calculateDissimilarity(Molecule.fromString("CCO"));
        // The Kekulé form of benzene scores exactly 0 against the aromatic query.
        assertEquals(0F, same);
        // Toluene scores closer to the query than ethanol, and every score lies in the range (0,
        // 1].
        assertTrue(0F < toluene && toluene < ethanol && ethanol <= 1F, toluene + " " + ethanol);
    }

    /** A bad metric makes every target wholly unlike the query; an entity that is no structure entity gets no calculator. */
    @Test
    void badMetricAndNoStructureEntity() throws Exception {
        TestSchema t = new TestSchema("d3rules", "tester");
        DFEntity e = StructureTables.newStructureEntity(t, "Molecules");
        JChemSearchOptions options = new JChemSearchOptions(JChemSearchOptions.SIMILARITY);
        options.setDissimilarityMetric("nonsense");
        DissimilarityCalculator calc = new JChemDissimilarityCalculator().create(e, Molecule.fromString("CCO"), options,
                new Standardizer(""));
        // Under the unknown metric, even a target identical to the query scores 1.
        assertEquals(1F, calc.calculateDissimilarity(Molecule.fromString("CCO")));
        // A plain entity with no structure table makes create return null instead of a calculator.
        assertNull(new JChemDissimilarityCalculator().create(t.newEntity("Plain", "AutoIncrementOrIdentity"),
                Molecule.fromString("CCO"), options, new Standardizer("")));
    }
}
