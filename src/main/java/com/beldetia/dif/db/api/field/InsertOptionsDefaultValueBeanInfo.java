/*
 * Describes InsertOptionsDefaultValue to the JavaBeans introspector as one read-write defaultValue
 * property, with a display name and description taken from the resource bundle, and with no events
 * or extra methods. Every public getter rebuilds its descriptor array from the private static
 * builders on each call, so callers never share an array.
 */
package com.beldetia.dif.db.api.field;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.openide.util.NbBundle;

/**
 * BeanInfo for InsertOptionsDefaultValue
 * 
 */
@SuppressWarnings("rawtypes")
class InsertOptionsDefaultValueBeanInfo extends SimpleBeanInfo {

    // Property identifiers
    private static final int PROPERTY_defaultValue = 0;

    /**
     * The value -1 tells the introspector that the bean has no default property and no default
     * event.
     */
    private static final int defaultPropertyIndex = -1;
    private static final int defaultEventIndex = -1;

    // Here you can add code for customizing the BeanDescriptor.
    private static BeanDescriptor getBdescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor(InsertOptionsDefaultValue.class, null);
        // NbBundle resolves these keys in the bundle of InsertOptionsDefaultValue's package, so
        // the keys must exist there.
        beanDescriptor.setDisplayName(NbBundle.getMessage(InsertOptionsDefaultValue.class, "NAME_insertOptionsDefaultValue"));
        beanDescriptor.setShortDescription(NbBundle.getMessage(InsertOptionsDefaultValue.class, "DESC_insertOptionsDefaultValue"));
        return beanDescriptor;
    }

    // Here you can add code for customizing the properties array.
    private static PropertyDescriptor[] getPdescriptor() {
        PropertyDescriptor[] properties = new PropertyDescriptor[1];

        try {
            // The index constant keeps the array slot and the property in step; the getter and
            // setter names must match methods of InsertOptionsDefaultValue, or the constructor
            // throws IntrospectionException.
            properties[PROPERTY_defaultValue] = new PropertyDescriptor("defaultValue", InsertOptionsDefaultValue.class, "getDefaultValue", "setDefaultValue");
            properties[PROPERTY_defaultValue].setDisplayName(NbBundle.getMessage(InsertOptionsDefaultValue.class, "NAME_defaultValue"));
            properties[PROPERTY_defaultValue].setShortDescription(NbBundle.getMessage(InsertOptionsDefaultValue.class, "DESC_defaultValue"));
        } catch (IntrospectionException e) {
            // If the descriptor cannot be built, the error is only printed and the array is still
            // returned, with slot 0 left null.
            e.printStackTrace();
        }
        return properties;
    }

    // Here you can add code for customizing the event sets array.
    private static EventSetDescriptor[] getEdescriptor() {
        // An empty array, rather than null, reports that the bean exposes no event sets;
        // getMdescriptor does the same for methods.
        EventSetDescriptor[] eventSets = new EventSetDescriptor[0];

        return eventSets;
    }

    // Here you can add code for customizing the methods array.
    private static MethodDescriptor[] getMdescriptor() {
        MethodDescriptor[] methods = new MethodDescriptor[0];

        return methods;
    }

    @Override
    public final BeanDescriptor getBeanDescriptor() {
        return getBdescriptor();
    }

    @Override
    public final PropertyDescriptor[] getPropertyDescriptors() {
        return getPdescriptor();
    }

    @Override
    public final EventSetDescriptor[] getEventSetDescriptors() {
        return getEdescriptor();
    }

    @Override
    public final MethodDescriptor[] getMethodDescriptors() {
        return getMdescriptor();
    }

    @Override
    public final int getDefaultPropertyIndex() {
        return defaultPropertyIndex;
    }

    @Override
    public final int getDefaultEventIndex() {
        return defaultEventIndex;
    }
}
