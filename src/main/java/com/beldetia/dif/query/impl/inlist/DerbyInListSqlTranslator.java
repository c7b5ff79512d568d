package com.beldetia.dif.query.impl.inlist;

import com.beldetia.dif.query.spi.SQLTranslator;
import com.beldetia.dif.query.spi.inlist.InListSqlTranslator;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.dml.TermEncoder;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.util.DIFUtilities;

import org.openide.util.lookup.ServiceProvider;

/**
 * Takes an IN list on a field of a Derby schema that is longer than the SQL encoder's limit out of
 * the SQL: it runs through a temporary table ({@link DerbyInListExecutor}).
 */
@ServiceProvider(service = SQLTranslator.class)
public final class DerbyInListSqlTranslator extends InListSqlTranslator {

    /**
     * Computed once when the class loads. The encoder is built for Derby only to read its list
     * limit, so this limit holds for Derby schemas only.
     */
    private static final int MAX_ELEMENTS_IN_LIST =
            new TermEncoder(new DBDatabaseInfo(DBType.DERBY, null)).getMaxElementsInList();

    @Override
    public int threshold() {
        return MAX_ELEMENTS_IN_LIST;
    }

    @Override
    public SQLTranslator.ExpressionType accept(DFTermExpression expr) {
        DFField field = DFTermExpressions.getField(expr);
        DBSchemaCapability db = field == null ? null
                : DIFUtilities.findCapability(field.getEntity().getSchema(), DBSchemaCapability.class);
        // A field that cannot be resolved or a schema without DBSchemaCapability gives UNKNOWN. So
        // does a list of threshold() values or fewer, which stays in the SQL. Only longer lists on
        // a Derby field reach super.accept.
        if (db == null || db.getDatabaseType() != DBType.DERBY
                || DFTermExpressions.filterOperands(expr, DFTermValue.class).size() <= threshold()) {
            return SQLTranslator.ExpressionType.UNKNOWN;
        }
        return super.accept(expr);
    }
}
