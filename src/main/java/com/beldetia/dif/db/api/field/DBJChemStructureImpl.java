package com.beldetia.dif.db.api.field;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.impl.db.convert.Convertors;

import java.sql.SQLException;

/**
 * The data type of a structure field: a structure as text (SMILES or molfile) in one text column,
 * the structure column of a structure table; its values are {@link MarvinStructure}s.
 */
public final class DBJChemStructureImpl extends DBStandardDataType {

    /** The id of the data type, after '#' in the field type. */
    public static final String TYPE = "IJC_Default_Implementation_v1_DBJChemStructureImpl";

    DBJChemStructureImpl(String[] columnNames) {
        super(columnNames, "DBJChemStructureImpl", MarvinStructure.class, Convertors.STRUCTURE);
    }

    /** Structures have no order. */
    @Override
    public boolean isSortable() {
        return false;
    }

    /** The column holds the structure's text. */
    @Override
    public Class[] getColumnClasses() {
        return new Class[]{String.class};
    }

    @Override
    Object fromColumn(Object value) throws SQLException {
        // A Clob column is read whole by text(), so a long molfile arrives complete.
        return new MarvinStructure(text(value));
    }

    @Override
    Object toColumn(Object value) {
        // The structure's source text is written back as it is, in whichever notation it came.
        return ((MarvinStructure) value).getSource();
    }
}
