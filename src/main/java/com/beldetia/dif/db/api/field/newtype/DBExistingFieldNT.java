/*
 * Defines a standard field over a column the entity already has. createOptions builds the options
 * from the type's display name and column types. createOperations adds one promote operation and
 * returns the new field's id from it. createField builds the DBFieldImpl from the FieldInfo that
 * comes back.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.Collections;
import java.util.List;

/**
 * New type of a standard field over an existing column of the entity's first table; it also
 * builds the fields of the stored model.
 */
public final class DBExistingFieldNT extends DBExistingFieldAbstractNT<FieldInfo> {

    public DBExistingFieldNT(DBFieldsContainer container, String type) {
        super(container, type, new String[]{type});
    }

    @Override
    protected SingleDFItemNTO createOptions() {
        return DBExistingFieldNTO.create(getFieldsContainer(), DBImplPrivateConstants.getFieldTypeDisplayName(getType()),
                getType(), getColumnTypes());
    }

    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        DBExistingFieldNTO options = (DBExistingFieldNTO) getOptions();
        // Only the first chosen column is promoted, with the options' name, the field type and the
        // required constant from the options.
        OperationDefinition promote = PromoteFieldBuilder.promoteFieldBuilder(getSchemaImpl(),
                getEntityImpl().getTableSetInfo(), getEntityImpl().getId(),
                Collections.singletonList(options.getColumnNames()[0]), Collections.singletonList(-1),
                Collections.<String>singletonList(null), options.getNewDFItemName(), getType(), 0)
                .setRequired(options.getRequired().getFieldInfoConstant())
                .build();
        ops.add(promote);
        // The new field's id is read from the operation's fieldId argument.
        return promote.getArgument("fieldId");
    }

    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env) {
        return new DBFieldImpl(getEntityImpl(), dto);
    }
}
