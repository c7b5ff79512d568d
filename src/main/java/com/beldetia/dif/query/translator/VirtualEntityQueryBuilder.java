/*
 * Builds the query definition for a filter aimed at a virtual entity. It first checks that the
 * target field is that entity's ID and that the query is a single non-logical term that the SQL
 * translator does not already treat as SQL.
 */
package com.beldetia.dif.query.translator;

import com.beldetia.dif.query.api.QueryDefinition;
import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;

final class VirtualEntityQueryBuilder {

    static QueryDefinition build(DFTermExpression query, DFField target) {
        // Each failed check throws IllegalArgumentException with its message, so createQuery is
        // reached only when all four hold.
        Preconditions.checkArgument(DFEntities.isVirtual(target.getEntity()), "The target field must be from virtual entity");
        Preconditions.checkArgument(DFFields.isID(target), "Just ID field is supported for virtual entities");
        Preconditions.checkArgument(!DFTermExpressions.isLogical(query), "Only plain DFTermExpression is supported");
        Preconditions.checkArgument(!SQLTranslatorProxy.isSql(query), "The query for virtual entity cannot be translated to SQL");
        return SQLTranslatorProxy.createQuery(query);
    }
}
