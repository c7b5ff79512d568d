/*
 * Builds the FROM part when all queried fields belong to one entity. It adds that entity's table
 * and left-joins the primary table for any field whose capability carries a join path. Only fields
 * and sortFields are read; targetField and the void, null and not-null sets are ignored here.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.impl.db.dao.DBTableUtils;

import java.util.Set;

final class SingleEntityJoinLogic implements TableJoinLogic {

    SingleEntityJoinLogic() {}
    
    @Override
    public void visitLogicalExpression(DFTermExpression expr) {
        // Nothing to do for a single entity.
    }

    @Override
    public void appendFrom(
            DFField targetField, 
            ImmutableSet<DFField> fields, ImmutableSet<DFField> sortFields,
            ImmutableSet<DFField> voidFields, 
            ImmutableSet<DFField> nullFields, ImmutableSet<DFField> notNullFields,
            SQLSelectStatement select, Join join, JoinMatchCreator jmc) {
        // The entity comes from the first field, falling back to the first sort field. When both
        // sets are empty, nothing is added to the select.
        DFEntity entity = null;
        if (!fields.isEmpty()) {
            entity = fields.iterator().next().getEntity();
        } else if (!sortFields.isEmpty()) {
            entity = sortFields.iterator().next().getEntity();
        }
        if (entity != null) {
            Optional<TableDefinition> table = DBTableUtils.tableForEntity(entity);
            // get() fails if the entity has no table definition.
            select.addFromTable(table.get());
            joinFields(select, join, jmc, fields);
            joinFields(select, join, jmc, sortFields);
        }
    }

    /**
     * Join itself decides per field whether a join is needed. LEFT keeps rows that have no match
     * in the joined table.
     */
    private void joinFields(SQLSelectStatement select, Join join, JoinMatchCreator jmc, Set<DFField> fields) {
        for (DFField field : fields) {
            join.addJoinToPrimaryTable(select, field, JoinType.LEFT, jmc);
        }
    }

}
