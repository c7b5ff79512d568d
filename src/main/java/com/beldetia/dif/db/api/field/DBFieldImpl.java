/*
 * Turns a stored FieldInfo into a standard field and picks its data type from the id after '#' in
 * the implementation type. The constructor collects the DTO's column names in stored order and
 * passes them to init with the type, table index and extra attributes, then sets the required
 * state. createFieldType maps the structure id to DBJChemStructureImpl and any other id through
 * DBStandardDataType.create. Changes go through FieldUpdater.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.List;

/**
 * A standard field stored in one column of its entity's table; its type is
 * "IJC_Default_Implementation_v1_DBStandardField#" followed by the id of a
 * {@link DBStandardDataType} or of {@link DBJChemStructureImpl}.
 */
public final class DBFieldImpl extends DBFieldAbstractImpl {

    public static final String TYPE_PREFIX = "IJC_Default_Implementation_v1_DBStandardField#";

    public DBFieldImpl(DFEntity entity, FieldInfo dto) {
        super(dto.getId(), dto.getName(), dto.getDescription());
        List<FieldInfo.ColumnInfo> columns = dto.getDbcolumns();
        String[] colNames = new String[columns.size()];
        for (int i = 0; i < colNames.length; i++) {
            colNames[i] = columns.get(i).getName();
        }
        init(entity, dto.getImplType(), colNames, dto.getTableIndex(), dto.getXAttributes());
        // The stored constant is matched by name, so it must equal a DFField.Required constant or
        // valueOf throws; the array lists the allowed states.
        initType(DFField.Required.valueOf(dto.getRequired().name()),
                new DFField.Required[]{DFField.Required.FALSE, DFField.Required.TRUE, DFField.Required.AUTO});
    }

    @Override
    protected DBFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, String[] colNames,
            List<PropInfo> xAttrs) {
        // Without '#', indexOf gives -1 and the whole type becomes the id.
        String dataTypeId = type.substring(type.indexOf('#') + 1);
        if (DBJChemStructureImpl.TYPE.equals(dataTypeId)) {
            return new DBJChemStructureImpl(colNames);
        }
        DBStandardDataType dataType = DBStandardDataType.create(dataTypeId, colNames);
        if (dataType == null) {
            // Ids unknown to the standard map end here, so such a field cannot be built.
            throw new IllegalArgumentException("Not a standard field type: " + type);
        }
        return dataType;
    }

    @Override
    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FieldUpdater();
    }

    private final class FieldUpdater extends FieldAbstract.FUpdater {

        @Override
        protected void handleChanges(DFEnvironmentRW env) {
            // Only name and description changes are applied by this updater.
            handleName();
            handleDescription();
        }
    }
}
