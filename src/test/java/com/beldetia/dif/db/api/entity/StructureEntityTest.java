/*
 * Builds a structure entity with a text field through the test-support helpers, inserts two named
 * rows with structure values and reopens the schema. Every assertion after the reopen reads what
 * was stored rather than objects still held in memory. The assertions cover the entity class, the
 * field order, the row values, the parsed structures and the JChem table settings. They also check
 * that an unparsable structure is refused on insert.
 */
package com.beldetia.dif.db.api.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import testsupport.StructureTables;
import testsupport.TestSchema;

/** D1's ground: a structure entity on a new structure table, rows with structures, reopened. */
class StructureEntityTest {

    /**
     * A molfile with two atom lines (C and O) and one bond line. The atom count of 2 asserted for
     * the second row matches these two atom lines.
     */
    private static final String MOLFILE = "\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\nM  END\n";

    @Test
    void structureEntityKeepsItsRowsAndTableAcrossReopen() {
        TestSchema t = new TestSchema("structures", "tester");
        DFEntity e = StructureTables.newStructureEntity(t, "Molecules");
        DFField name = t.newField(e, "Name", "DBTextImpl");
        List<Comparable<?>> ids = StructureTables.insert(t, e, name, List.of("ethanol", "methanol"), "CCO", MOLFILE);
        t.reopen();

        DFEntity reopened = t.schema.getEntities().getItems().get(0);
        assertInstanceOf(DBJChemEntityImpl.class, reopened);
        // The two structure-table columns, CD_ID and Structure, come before the user-added Name
        // field in the reopened entity.
        assertEquals(List.of("CD_ID", "Structure", "Name"), reopened.getFields().getItems().stream().map(DFField::getName).toList());
        // The null here means that no new-field type matching STRUCTURE_FIELD_TYPE is offered for
        // the reopened entity.
        assertNull(DIFUtilities.findAppropriateNewType(reopened.getFields().getNewTypes(), true, DBJChemEntityImpl.STRUCTURE_FIELD_TYPE));
        // The rows are fetched by the ids that insert returned, and each row maps a field id to
        // its value.
        Map<Comparable<?>, Map<String, Object>> rows = ((DBEntityAbstractImpl) reopened).getDao().getData(ids);
        // The first row keeps the structure source exactly as it was given, "CCO".
        MarvinStructure first = (MarvinStructure) rows.get(ids.get(0)).get(StructureTables.structureField(reopened).getId());
        assertEquals("CCO", first.getSource());
        assertEquals(2, ((MarvinStructure) rows.get(ids.get(1)).get(StructureTables.structureField(reopened).getId()))
                .getNative().getContainer().getAtomCount());
        // The id of the field created before the reopen still keys the value in the reopened row.
        assertEquals("ethanol", rows.get(ids.get(0)).get(name.getId()));

        JChemEntityCapability jchem = DIFUtilities.findCapability(reopened, JChemEntityCapability.class);
        assertEquals("APP.JCHEMPROPERTIES", jchem.getJChemPropertyTable().toString());
        // The expected values follow the getter order: table type 0, 16 ints, 2 ones, 5 edges.
        assertEquals(List.of(0, 16, 2, 5), List.of(jchem.getJchemTableType(), jchem.getNumberOfInts(),
                jchem.getNumberOfOnes(), jchem.getNumberOfEdges()));
        // An unparsable SMILES string given as the structure value makes the DAO's insert throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ((DBEntityAbstractImpl) reopened).getDao()
                .insert(Map.of(StructureTables.structureField(reopened).getId(), "C1CC(("), null, t.env));
    }
}
