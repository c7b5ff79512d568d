package com.im.df.api.util;

import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFItem;

import org.openide.util.Lookup;

/**
 * Reads the values of {@link ExtraDFItemProperty}s. A value is kept in the item's extended
 * attributes under the name of the property's class.
 */
public final class ExtraDFItemProperties {

    private ExtraDFItemProperties() {
    }

    /**
     * The value of the property on the item, or null when the item holds none or the property
     * is not registered.
     */
    public static <T extends DFItem, V> V getExtraProperty(T item, Class<? extends ExtraDFItemProperty<T, V>> propertyClass) {
        // This looks up the registered instance of exactly that class in the default lookup.
        ExtraDFItemProperty<T, V> property = Lookup.getDefault().lookup(propertyClass);
        XAttributeCapability xattrs = DIFUtilities.findCapability(item, XAttributeCapability.class);
        if (property == null || xattrs == null) {
            return null;
        }
        // The key is the property class's fully qualified name, so renaming or moving the class
        // leaves stored values unread.
        String stored = xattrs.getXAttribute(propertyClass.getName());
        // parse only ever sees non-null stored text.
        return stored == null ? null : property.parse(item, stored);
    }
}
