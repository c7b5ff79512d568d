/*
 * Fallback factory placed last in AppenderFactoryRegistry's chain. Operator clauses come from
 * OperatorFactoryRegistry, while joins and count matches are new default instances on every call,
 * so those calls never return null.
 */
package com.beldetia.dif.query.appender;

import com.beldetia.dif.query.api.OperatorFactoryRegistry;
import com.beldetia.dif.query.impl.DefaultCountMatch;
import com.beldetia.dif.query.impl.DefaultSortOrder;
import com.beldetia.dif.query.impl.InnerJoin;
import com.beldetia.dif.query.impl.LeftOuterJoin;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SelectAppender;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.support.SortDirective;

import java.util.Map;

public final class DefaultAppenderFactory extends AppenderFactory {

    @Override
    public SelectAppender.FieldMatch createFieldOpClause(DFField field, DFOperator operator, Map<String, Object> opts) {
        return OperatorFactoryRegistry.getInstance().createSqlFieldMatch(field, operator, opts);
    }

    @Override
    public SelectAppender.Sort createSortOrder(SortDirective sd) {
        // No directive, or the EMPTY one, means no ordering; returning null lets the registry
        // report no sort order.
        if (sd == null || sd.equals(SortDirective.EMPTY)) {
            return null;
        }
        // Only the null position from the directive is passed on.
        return new DefaultSortOrder(sd.getNullPositionAfterOrdering());
    }
    
    @Override
    public SelectAppender.JoinMatch createInnerJoin() {
        return new InnerJoin();
    }

    @Override
    public SelectAppender.JoinMatch createLeftJoin() {
        return new LeftOuterJoin();
    }

    @Override
    public SelectAppender.CountMatch createCountMatch() {
        return new DefaultCountMatch();
    }

}
