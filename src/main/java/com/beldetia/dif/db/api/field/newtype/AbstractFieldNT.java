package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.DFNewTypeChangeProcessor;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parent class for the field new types. It implements DFNewType and applies field DTOs to the in-memory model.
 *
 * @param <T> type of the field info DTO.
 */
public abstract class AbstractFieldNT<T extends AbstractFieldInfo<T>>
        implements DFNewType<DFField>, DFNewTypeChangeProcessor<DFField, T> {

    private final DBFieldsContainer dBFieldsContainer;
    private final String type;
    private SingleDFItemNTO options;

    public AbstractFieldNT(DBFieldsContainer dBFieldsContainer, String type) {
        this.dBFieldsContainer = dBFieldsContainer;
        this.type = type;
    }

    public String getName() {
        return DBImplPrivateConstants.getFieldTypeDisplayName(type);
    }

    /**
     * Builds a new mutable list on each call, so subclasses can append to it. A null type, or a
     * type with no specific capability classes, gives an empty list.
     */
    public List<Class> getCapabilityTypes() {
        List<Class> list = new ArrayList<Class>();
        if (type != null) {
            Class[] capabilities = DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(type);
            if (capabilities != null) {
                list.addAll(Arrays.asList(capabilities));
            }
        }
        return list;
    }

    public final String getType() {
        return type;
    }

    protected final DBFieldsContainer getFieldsContainer() {
        return dBFieldsContainer;
    }

    protected final DBEntityAbstractImpl getEntityImpl() {
        return getFieldsContainer().getEntityImpl();
    }

    protected final DBSchemaImpl getSchemaImpl() {
        return getEntityImpl().getSchemaImpl();
    }

    @Override
    public final synchronized DFNewTypeOptions getOptions() {
        // Created on first use and then cached. The method is synchronized, so concurrent callers
        // share one instance.
        if (options == null) {
            options = createOptions();
        }
        return options;
    }

    /**
     * @return true if the result of the new type is a single {@link DFItem}.
     */
    public boolean isForCreatingSingleItem() {
        return true;
    }

    /**
     * @return true if the new type is also an existing item adder.
     */
    public boolean isForAddingExistingItem() {
        return false;
    }

    /**
     * @return the configuration object for this new type, never null.
     */
    protected abstract SingleDFItemNTO createOptions();

    /**
     * Tests that the creation options are valid and checks the DDL lock.
     */
    protected void creationParamsTest(DFEnvironmentRW env) {
        // Validity is checked before the DDL lock, so an invalid configuration fails with its own
        // error message as an IllegalStateException.
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        DBLockingUtilities.testDDLLock(getEntityImpl(), env);
    }

    /**
     * Implementation MUST NOT call any operation, as it only wants to apply the information to the in-memory model.
     */
    @Override
    public final DFField applyChangeToModel(T dto, DFEnvironmentRW env) {
        // The field is created, its database type set up and its extended attributes applied
        // before registerItem. This way it is complete when it joins the entity's field access.
        DFField fld = createField(dto, env);
        if (fld instanceof DBFieldAbstractImpl) {
            ((DBFieldAbstractImpl) fld).initTypeDB(env);
        }

        if (fld instanceof DBItemAbstractImpl) {
            List<PropInfo> xAttributes = dto.getXAttributes();
            // When the DTO carries no extended attributes, initXAttributes is not called at all.
            if (xAttributes != null) {
                ((DBItemAbstractImpl) fld).initXAttributes(InfoUtils.propsToMap(xAttributes));
            }
        }

        if (fld instanceof DBFieldAbstractImpl) {
            ((DBFieldAbstractImpl) fld).initDataEdit(env);
        }

        // The true flag and env are passed through to the entity's field access.
        getEntityImpl().getFieldAccess().registerItem(fld, true, env);
        return fld;
    }

    /**
     * Create a new field, based on the data DTO.
     *
     * @param dto describes how to create the new field.
     * @param env the current environment to create the field.
     * @return the newly created field, never null.
     */
    protected abstract DFField createField(T dto, DFEnvironmentRW env);

    @Override
    public final String toString() {
        // Example output: "a.b.MyNT[type=x,existing:false,capabilities=p.A,p.B]". Capability names
        // are separated by commas with no spaces.
        StringBuilder buf = new StringBuilder(getClass().getName());
        buf.append("[type=");
        buf.append(type);
        buf.append(",existing:");
        buf.append(isForAddingExistingItem());
        buf.append(",capabilities=");
        boolean first = true;
        for (Class c : getCapabilityTypes()) {
            if (first) {
                first = false;
            } else {
                buf.append(",");
            }
            buf.append(c.getName());
        }
        buf.append("]");
        return buf.toString();
    }
}
