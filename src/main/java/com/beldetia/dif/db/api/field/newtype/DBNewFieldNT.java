/*
 * Defines a standard field together with the new column it lives in. The options get the native
 * types allowed for the data type, default first. createOperations queues an add-column operation
 * and then a promote operation tied to it, and returns the new field's id. Fields are built from
 * the FieldInfo returned for these operations.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.DBStandardDataType;
import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DefaultValue;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

/**
 * New type of a standard field on a new column of the entity's first table.
 */
public final class DBNewFieldNT extends DBNewFieldAbstractNT {

    public DBNewFieldNT(DBFieldsContainer container, String type) {
        super(container, type, type);
    }

    private String getDataType() {
        // For example, TYPE_PREFIX + "IJC_Default_Implementation_v1_DBTextImpl" gives
        // "IJC_Default_Implementation_v1_DBTextImpl", the key getNativeTypes expects.
        return getType().substring(getType().indexOf('#') + 1);
    }

    @Override
    protected SingleDFItemNTO createOptions() {
        Options options = new Options(getFieldsContainer(), getType());
        // The native types are set before init is called on the options.
        options.setNativeTypes(DBStandardDataType.getNativeTypes(getDataType(), getSchemaImpl().getDBInfo()));
        options.init();
        return options;
    }

    /** Adds the column (with its default and not-null constraint) and then the field over it. */
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        DBNewFieldNTO options = (DBNewFieldNTO) getOptions();
        DFNewTypeWellKnownOptions.DBColumnInfo column = options.getColumns()[0];
        DBDatabaseInfo.NativeType nativeType = column.getNativeTypeDefinition();
        DefaultValue defaultValue = options.getDefaultValue();
        // There is no literal when there is no default or the default converts to null; otherwise
        // the first string value is written as an SQL literal for the column type, chosen by the
        // converted value's class name.
        String literal = defaultValue.isNull() || defaultValue.getConvertedValue() == null ? null
                : getSchemaImpl().getDBInfo().convertAndWriteVariable(defaultValue.getConvertedValue().getClass().getName(),
                        nativeType.getColumnType(), defaultValue.getStringValues()[0]);
        // The column goes to table index 0 of the entity's table set and is NOT NULL only for
        // Required.TRUE, so FALSE and AUTO leave it nullable.
        OperationDefinition addColumn = OperationDefinitionFactory.addColumn(getEntityImpl().getTableSetInfo(), 0,
                column.getColumnName(), nativeType.columnDefinition(), literal,
                options.getRequired() == DFField.Required.TRUE);
        ops.add(addColumn);
        // The promote operation refers to the add-column operation's id, and ops receives the
        // column before the field.
        OperationDefinition promote = PromoteFieldBuilder.promoteFieldBuilder(getSchemaImpl(), getEntityImpl().getId(),
                column.getColumnName(), options.getNewDFItemName(), getType(), 0)
                .setColumnCreationOperationId(addColumn.getID())
                .setRequired(options.getRequired().getFieldInfoConstant())
                .build();
        ops.add(promote);
        // The new field's id is the promote operation's fieldId argument.
        return promote.getArgument("fieldId");
    }

    @Override
    protected DFField createField() {
        // This always throws; fields of this type come from createField(dto, env).
        throw new UnsupportedOperationException("Fields of this type are created by create(env)");
    }

    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env) {
        return new DBFieldImpl(getEntityImpl(), dto);
    }

    /** Options of a new standard field, named after its data type at first. */
    private static final class Options extends DBNewFieldNTO {

        Options(DBFieldsContainer container, String type) {
            super(container, DBImplPrivateConstants.getFieldTypeDisplayName(type), type);
        }
    }
}
