package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.FieldAcceptors;
import com.beldetia.dif.db.api.field.InsertOptionsDefaultValue;
import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.df.api.dml.DFInsertOptions;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

/**
 * Options of a new database field type.
 */
public class DBAbstractFieldNTO extends SingleDFItemNTO implements DFNewTypeWellKnownOptions.FieldOptions {

    protected final DBEntityAbstractImpl entity;
    private final String ntType;
    private DFDataConvertor convertor;

    public DBAbstractFieldNTO(DBFieldsContainer fieldsContainer, String defaultName, String ntType) {
        super(fieldsContainer, DBNameUtils.VType.FIELD, defaultName);
        this.entity = fieldsContainer.getEntityImpl();
        this.ntType = ntType;
        // This runs during construction, before subclass fields are assigned, so overrides must
        // not depend on them.
        notifyNewDFItemNameChanged(null, getNewDFItemName());
    }

    /**
     * Subclasses should call this, when the object is ready to be used. Subclasses can set initial column names, it will trigger recalculation of the validity.
     */
    protected void init() {
        // Recomputes validity. Subclasses call it once their fields, such as initial column names,
        // are set.
        updateStatus();
    }

    /**
     * @return the current entity for this type definition.
     */
    public DBEntityAbstractImpl getEntity() {
        return entity;
    }

    /**
     * @return the field type this new type represents, never null.
     */
    public final String getNTType() {
        return ntType;
    }

    /**
     * Return the data convertor belonging to the new field type, never return null. There can be only ONE such
     * convertor.
     *
     * @return the convertor for the field.
     */
    public final DFDataConvertor getConvertor() {
        // Resolved on first use and cached. FieldAcceptors never returns null, so the lookup runs
        // at most once per instance.
        if (convertor == null) {
            convertor = FieldAcceptors.getInstance().getFieldConvertor(ntType);
        }
        return convertor;
    }

    public final DFInsertOptions createInsertOptions() {
        // A new options object on each call, with the default value unset.
        return new InsertOptionsDefaultValue();
    }

    @Override
    protected void notifyNewDFItemNameChanged(String oldName, String newName) {
    }

}
