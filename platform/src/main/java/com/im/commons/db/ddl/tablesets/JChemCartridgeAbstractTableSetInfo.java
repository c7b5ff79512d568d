package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;

import java.util.Map;

/**
 * Table set of a structure table searched through a JChem cartridge index.
 */
public abstract class JChemCartridgeAbstractTableSetInfo extends AbstractJChemTableSetInfo {

    /**
     * Stored as given; it is not parsed or checked here.
     */
    private final String indexName;

    /**
     * @param indexName "SCHEMA.INDEX" of the cartridge index
     */
    protected JChemCartridgeAbstractTableSetInfo(DBTableInfo[] tableInfos, SQLJoin[] joins,
            Map<String, String> chemicalTermsDefinitions, String indexName) {
        // The base class enforces one join per table and copies the arrays and definitions.
        super(tableInfos, joins, chemicalTermsDefinitions);
        this.indexName = indexName;
    }

    public final String getIndexName() {
        return indexName;
    }
}
