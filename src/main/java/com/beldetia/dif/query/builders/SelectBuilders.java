/*
 * Static entry point that passes its four arguments unchanged to SelectBuilderImpl.create,
 * together with the appender factory that supplies SQL fragments and the map from term expressions
 * to non-SQL query definitions.
 */
package com.beldetia.dif.query.builders;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.SelectBuilder;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.translator.SelectBuilderImpl;
import com.google.common.collect.ImmutableMap;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;

public final class SelectBuilders {
    private SelectBuilders() {
    }

    public static SelectBuilder create(DFDataTree.Vertex masterVertex,
    										DFField field, AppenderFactory appenderFactory,
    										ImmutableMap<DFTermExpression, NonSqlQueryDefinition> precedingSearches) {
        return SelectBuilderImpl.create(masterVertex, field, appenderFactory, precedingSearches);
    }
}
