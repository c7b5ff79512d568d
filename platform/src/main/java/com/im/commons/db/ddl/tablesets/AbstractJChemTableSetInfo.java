package com.im.commons.db.ddl.tablesets;

import com.google.common.collect.ImmutableMap;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;

import java.util.Map;

/**
 * Table set of a JChem structure table, whose chemical terms columns are computed from the
 * structures.
 */
public abstract class AbstractJChemTableSetInfo extends TableSetInfo {

    /**
     * Immutable copy, so the getter can return it without copying.
     */
    private final Map<String, String> chemicalTermsDefinitions;

    /**
     * @param chemicalTermsDefinitions chemical terms expression by column name
     */
    protected AbstractJChemTableSetInfo(DBTableInfo[] tableInfos, SQLJoin[] joins,
            Map<String, String> chemicalTermsDefinitions) {
        super(tableInfos, joins);
        // ImmutableMap.copyOf rejects null keys and values and keeps the caller's iteration order.
        // Later changes to the argument do not show here.
        this.chemicalTermsDefinitions = ImmutableMap.copyOf(chemicalTermsDefinitions);
    }

    public final Map<String, String> getChemicalTermsDefinitions() {
        return chemicalTermsDefinitions;
    }
}
