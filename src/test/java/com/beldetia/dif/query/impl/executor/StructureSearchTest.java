/*
 * Runs structure queries against an in-memory schema with a structure entity and checks which row
 * ids come back. Each test inserts rows through StructureTables and builds a term with
 * structure(), which wraps a structure operator, optional search options and a SMILES string. It
 * then runs the term through query(), which hands it to the entity's data provider unsorted. The
 * first test also combines a structure term with an ordinary Mass condition under AND. The second
 * covers an empty result and a term with no options.
 */
package com.beldetia.dif.query.impl.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import testsupport.StructureTables;
import testsupport.TestSchema;

/** Structure queries on a structure entity through the query service, as the data provider runs them. */
class StructureSearchTest {

    /**
     * Asks the entity's data provider for matching ids with an empty sort directive, in the
     * schema's locked environment t.env; the expected lists below follow the insert order of the
     * rows.
     */
    private static List<? extends Comparable<?>> query(TestSchema t, DFEntity e, DFTermExpression expr) {
        DFEntityDataProvider provider = t.schema.getDataProvider().getEntityDataProvider(e);
        return provider.queryForIds(expr, SortDirective.EMPTY, t.env);
    }

    /**
     * The operator arrives as Object and is cast to DFOperator. Null options pass no option map;
     * otherwise the options go in a map under the key jchemSearchOptions. The value is a structure
     * built from the SMILES text.
     */
    private static DFTermExpression structure(DFEntity e, Object operator, JChemSearchOptions options, String smiles) {
        return DFTermsFactory.createFieldOperatorValueExpr((com.im.df.api.dml.DFOperator) operator,
                StructureTables.structureField(e), options == null ? null : Map.of("jchemSearchOptions", options),
                new MarvinStructure(smiles));
    }

    @Test
    void substructureAndSimilarityAloneAndWithAFieldCondition() {
        TestSchema t = new TestSchema("d1", "tester");
        DFEntity e = StructureTables.newStructureEntity(t, "Molecules");
        DFField mass = t.newField(e, "Mass", "DBFloatField");
        // The four masses pair with the four structures by position, so ids.get(i) is the row of
        // the i-th SMILES string; for example, the third row, CCO, weighs 46.0.
        List<Comparable<?>> ids = StructureTables.insert(t, e, mass, List.of(78.0, 92.0, 46.0, 122.0),
                "c1ccccc1", "Cc1ccccc1", "CCO", "OC(=O)c1ccccc1");

        DFTermExpression benzeneRing = structure(e, Operators.STRUCTURE_SUBSTRUCTURE,
                new JChemSearchOptions(JChemSearchOptions.SUBSTRUCTURE), "c1ccccc1");
        // Every stored structure but the third, CCO, holds the six-membered aromatic ring, so rows
        // 0, 1 and 3 match.
        assertEquals(List.of(ids.get(0), ids.get(1), ids.get(3)), query(t, e, benzeneRing));

        JChemSearchOptions similar = new JChemSearchOptions(JChemSearchOptions.SIMILARITY);
        // With a dissimilarity threshold of 0.5, the test expects only rows 0 and 1. The query
        // writes the ring with explicit alternating double bonds instead of lowercase aromatic
        // atoms.
        similar.setDissimilarityThreshold(0.5F);
        assertEquals(List.of(ids.get(0), ids.get(1)), query(t, e, structure(e, Operators.STRUCTURE_SIMILARITY, similar, "C1=CC=CC=C1")));

        // Mass above 80 keeps 92 and 122. ANDed with the ring search, this drops row 0 (78) and
        // leaves rows 1 and 3.
        DFTermExpression heavy = DFTermsFactory.createFieldOperatorValueExpr(Operators.GREATER_THAN, mass, null, 80.0);
        assertEquals(List.of(ids.get(1), ids.get(3)),
                query(t, e, DFTermsFactory.createExprAndOr(Operators.AND, List.of(benzeneRing, heavy), null)));
    }

    /** A query that matches nothing gives no ids; a query without search options takes the operator's defaults. */
    @Test
    void noHitsAndDefaultOptions() {
        // A database name of its own keeps these rows apart from the other test's rows.
        TestSchema t = new TestSchema("d1rules", "tester");
        DFEntity e = StructureTables.newStructureEntity(t, "Molecules");
        // With extra and its values both null, each row holds only its structure.
        List<Comparable<?>> ids = StructureTables.insert(t, e, null, null, "c1ccccc1", "CCO");
        // C#N occurs in neither stored structure, so the result is an empty list.
        assertEquals(List.of(), query(t, e, structure(e, Operators.STRUCTURE_SUBSTRUCTURE,
                new JChemSearchOptions(JChemSearchOptions.SUBSTRUCTURE), "C#N")));
        // Null options mean no option map at all, and the substructure search still finds the C-O
        // fragment only in CCO.
        assertEquals(List.of(ids.get(1)), query(t, e, structure(e, Operators.STRUCTURE_SUBSTRUCTURE, null, "CO")));
    }
}
