package com.im.ijcs.api.ddl;

import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Map;

/**
 * The {@link TableManager} of a schema's database, which also knows JChem structure tables.
 */
public interface JChemTableManager extends TableManager {

    /**
     * The settings of a structure table as its property table holds them: tableType (0 molecules,
     * 1 reactions), numberOfInts, numberOfOnes, numberOfEdges (of its fingerprints); empty for a
     * table the property table does not know.
     */
    Map<String, String> getJChemTableSettings(SchemaQualifiedName propertyTable, SchemaQualifiedName table);
}
