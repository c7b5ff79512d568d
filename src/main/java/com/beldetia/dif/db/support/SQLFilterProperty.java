/*
 * Base for an extra string property that holds an SQL filter expression per API model item, with
 * subclasses choosing the item type through getFilterClass. getFilterForItem finds the first
 * registered subclass compatible with the item in Lookup, reads the value stored for the item
 * under that class, substitutes the schema user's name and wraps the result in parentheses. Values
 * are kept as plain strings, and editing goes through SQLCustomizer, which fires a change event
 * when a new value is set.
 */
package com.beldetia.dif.db.support;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.friend.capabilities.UserContext;
import com.im.df.api.util.ExtraDFItemProperties;
import com.im.df.api.util.ExtraDFItemProperty;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Marks modules that define a custom property for sql filtering of the
 * relevant data of an API Model Item. Only implementations that return
 * <code>true</code> when calling their {@link SQLFilterProperty#isCompatible(com.im.df.api.ddl.DFItem)}
 * method will appear for the relevant item in the UI.
 * <p>Type parameter describes the item type, that the implementation
 * declares as their compatible target type, for example<br/>
 * <pre>
 * private static class CustomFilterProviderImpl extends SQLFilterProperty&lt;DFEntity> {
 * ...
 * }
 * </pre>
 */
public abstract class SQLFilterProperty<T extends DFItem> implements ExtraDFItemProperty<T, String> {

    /**
     * Returned by getPropertyName, so subclasses that do not override it all share this one
     * property name.
     */
    private static final String PROPERTY_NAME = "SQLQueryFilter";

    protected abstract Class<T> getFilterClass();

    /**
     * A null item never matches, since Class.isInstance returns false for null; with a DFEntity
     * filter class only entity items match.
     */
    public final boolean isCompatible(DFItem item) {
        return getFilterClass().isInstance(item);
    }

    public String getPropertyName() {
        return PROPERTY_NAME;
    }

    public String getDisplayName() {
        return NbBundle.getMessage(SQLFilterProperty.class, "SQLFilterProperty.lbl.sqlFilter");
    }

    public String getShortDescription() {
        return NbBundle.getMessage(SQLFilterProperty.class, "SQLFilterProperty.shortDesc.sqlFilter");
    }

    @Override
    public Customizer<String> createCustomizer(T item, String value) {
        return new SQLCustomizer(value);
    }

    /**
     * Returns an expression that can be used as a filter on a database table, without the AND prefix
     */
    public static <T extends DFItem> String getFilterForItem(T item) {
        // Which subclass applies depends on the item's runtime type, found by scanning the
        // registered properties.
        Class<? extends SQLFilterProperty<T>> filterClass = findFilterClass(item);
        if (filterClass == null) {
            return null;
        }
        String filter = ExtraDFItemProperties.getExtraProperty(item, filterClass);
        // Blank or whitespace-only filters count as no filter, so callers get null rather than an
        // empty expression.
        if (filter == null || filter.trim().isEmpty()) {
            return null;
        } else {
            String ijcUsername = null;
            Preconditions.checkArgument(item != null, "Item with filter shouldn't be null");
            // The username comes from the user context of the schema that the item belongs to.
            UserContext userCtx = UserContext.forSchema(DFSchemas.find(item));
            Preconditions.checkState(userCtx != null, String.format("Expected a user context for this schema: %s", DFSchemas.find(item).getName()));
            if (userCtx != null) {
                ijcUsername = userCtx.getUsername();
            }
            // Each single quote in the username is doubled before substitution so it stays inside
            // a quoted literal; for example the filter owner = '__IJC_USERNAME__' with user a'b
            // gives (owner = 'a''b'). The outer parentheses keep an OR inside the filter from
            // binding to a caller's surrounding AND.
            return "("+filter.replace("__IJC_USERNAME__", ijcUsername.replace("'", "''"))+")";
        }
    }

    private static <T extends DFItem> Class<? extends SQLFilterProperty<T>> findFilterClass(T item) {
        Collection<? extends ExtraDFItemProperty> lookupAll = Lookup.getDefault().lookupAll(ExtraDFItemProperty.class);
        // Returns on the first match in Lookup order, so when several registered filters accept
        // the item the earlier one wins.
        for (ExtraDFItemProperty filter : lookupAll) {
            if (filter instanceof SQLFilterProperty && ((SQLFilterProperty) filter).isCompatible(item)) {
                // The runtime class is returned because ExtraDFItemProperties.getExtraProperty
                // reads the stored value by property class.
                return (Class<? extends SQLFilterProperty<T>>) ((Object) filter).getClass();
            }
        }
        return null;
    }

    /**
     * The raw filter string is stored and shown as is; no parsing or checking happens here.
     */
    @Override
    public String parse(T item, String value) {
        return value;
    }

    @Override
    public String serialize(String value) {
        return value;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public String getDisplayValue(String value) {
        return value;
    }

    /**
     * No action runs here when the filter value changes.
     */
    public void applyChange(String oldValue, String newValue, DFEnvironmentRW env) {
    }

    /**
     * Holds the value being edited; listeners added here get a VALUE property change whenever
     * setValue is called.
     */
    static class SQLCustomizer implements Customizer<String> {

        private final PropertyChangeSupport propChangeSupport;
        private String value;

        SQLCustomizer(String value) {
            this.value = value;
            propChangeSupport = new PropertyChangeSupport(this);
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            propChangeSupport.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            propChangeSupport.removePropertyChangeListener(listener);
        }

        void valueUpdated(String oldValue, String newValue) {
            // PropertyChangeSupport skips the event when the old and new values are equal and
            // non-null.
            propChangeSupport.firePropertyChange("VALUE", oldValue, newValue);
        }

        /**
         * A new panel is built on each call, given this customizer and the value held from
         * construction or the last setValue.
         */
        public Component getComponent() {
            return new SQLFilterPanel(this, value);
        }

        @Override
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            String oldValue = this.value;
            this.value = value;
            valueUpdated(oldValue, value);
        }

        /**
         * Only null is invalid; an empty string passes here, and getFilterForItem treats a blank
         * stored filter as none.
         */
        public boolean isValueValid() {
            return this.value != null;
        }
    }
}
