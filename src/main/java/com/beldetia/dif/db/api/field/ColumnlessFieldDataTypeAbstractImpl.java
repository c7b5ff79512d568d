/*
 * Holds the state shared by column-less field types: the owning field, a list of extra
 * capabilities, the convertor, the default value, the required flag with its allowed values, and
 * an opaque generator object. The owning field calls attach and then init, and later reads the
 * required state, convertor and default value through the accessors. Subclasses set the convertor
 * and default value and add capabilities.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.NoConvertor;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of field only (field without db column) type.
 */
public abstract class ColumnlessFieldDataTypeAbstractImpl implements DFFieldDataTypeCapability {

    private final List<DFCapability> capabilities = new ArrayList<>();
    private DFField field;

    /**
     * Starts as the NoConvertor instance, so convert works until a subclass replaces it; only
     * setConvertor(null) makes convert fail.
     */
    private DFDataConvertor convertor = NoConvertor.getInstance();
    private DefaultValue defaultValue;
    private DFField.Required required = DFField.Required.FALSE;
    /**
     * Null until init runs.
     */
    private DFField.Required[] validRequiredValues;
    private Object generator;

    public final void attach(DFField field) {
        this.field = field;
    }

    /**
     * Both required arguments are asserted non-null, so with assertions enabled a missing value
     * fails here rather than later.
     */
    public void init(DFField.Required required, DFField.Required[] validRequiredValues, Object generator) {
        assert required != null;
        assert validRequiredValues != null;
        this.required = required;
        this.validRequiredValues = validRequiredValues;
        this.generator = generator;
    }

    protected void setDefaultValue(DefaultValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    protected final DefaultValue getDefaultValue() {
        return defaultValue;
    }

    protected void addCapability(DFCapability capability) {
        getCapabilities().add(capability);
    }

    protected void removeCapability(DFCapability capability) {
        getCapabilities().remove(capability);
    }

    /**
     * Passes null as the convertor's second argument, and throws IllegalStateException when the
     * convertor has been set to null.
     */
    public final Object convert(Object colValues) {
        DFDataConvertor conv = getConvertor();
        if (conv == null) {
            throw new IllegalStateException("Convertor is not defined. Fix field type impl.");
        }
        return conv.convert(colValues, null);
    }

    /**
     * Returns the live list, so additions made through addCapability or by callers are seen by
     * every reader.
     */
    public List<DFCapability> getCapabilities() {
        return capabilities;
    }

    public final DFDataConvertor getConvertor() {
        return convertor;
    }

    protected final DFField getField() {
        return field;
    }

    public abstract Class getFieldClass();

    public boolean isSortable() {
        return true;
    }

    public DFField.Required getRequired() {
        return required;
    }

    public final void setRequired(DFField.Required required) {
        this.required = required;
    }

    public final DFField.Required[] getValidRequiredValues() {
        return validRequiredValues;
    }

    protected final void setConvertor(DFDataConvertor convertor) {
        this.convertor = convertor;
    }

    public final Object getGenerator() {
        return generator;
    }

    public final void setGenerator(Object generator) {
        this.generator = generator;
    }
}
