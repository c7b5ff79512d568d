package com.beldetia.dif.query.impl.inlist;

import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.inlist.FieldType;
import com.beldetia.dif.query.spi.inlist.InListSelectStatement;
import com.im.df.api.ddl.DFField;

import java.sql.Types;

/**
 * A select joined to the Derby temporary table of an IN list: integer values are BIGINT, text
 * values VARCHAR.
 */
final class DerbyInListSelectStatement extends InListSelectStatement {

    DerbyInListSelectStatement(SQLSelectStatement original, AppenderFactory appenderFactory, DFField field) {
        super(original, appenderFactory, field);
    }

    /** The column definition of the temporary table's ID column. */
    static String getColumnDefinition(FieldType fieldType) {
        // Every type other than INTEGER falls to VARCHAR of TEXT_MAX_LENGTH, so this must stay in
        // step with getColumnJdbcType.
        return fieldType == FieldType.INTEGER ? "BIGINT" : "VARCHAR(" + FieldType.TEXT_MAX_LENGTH + ")";
    }

    @Override
    public int getColumnJdbcType(FieldType fieldType) {
        // Kept in step with getColumnDefinition, so the JDBC type used for the ID column matches
        // its declared type: BIGINT for INTEGER, VARCHAR otherwise.
        return fieldType == FieldType.INTEGER ? Types.BIGINT : Types.VARCHAR;
    }
}
