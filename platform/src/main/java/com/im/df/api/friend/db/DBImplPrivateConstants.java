/*
 * Maps a field type string to a readable name and to the capability classes its values carry. Both
 * public methods cut the type at its first '#' and use the part after it as the data type, which
 * keys both the resource bundle and the capability map. When the part before '#' is the chemical
 * terms field, the name is wrapped in a further message and an extra capability is added.
 */
package com.im.df.api.friend.db;

import com.google.common.collect.ImmutableMap;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.openide.util.NbBundle;

/**
 * What the database schema knows of its field types. A field type is written
 * "fieldImplementation#dataTypeImplementation".
 */
public final class DBImplPrivateConstants {

    private static final String PREFIX = "IJC_Default_Implementation_v1_";
    private static final String CHEMICAL_TERMS_FIELD = PREFIX + "DBChemicalTermsField";

    /**
     * Keyed by data type only, so the URL and dynamic URL data types share the text capability and
     * their values are handled as text.
     */
    private static final Map<String, Class<?>> DATA_TYPE_CAPABILITIES = ImmutableMap.<String, Class<?>>builder()
            .put(PREFIX + "DBIntegerImpl", DFFieldIntegerCapability.class)
            .put(PREFIX + "DBFloatField", DFFieldFloatCapability.class)
            .put(PREFIX + "DBTextImpl", DFFieldTextCapability.class)
            .put(PREFIX + "DBBooleanImpl", DFFieldBooleanCapability.class)
            .put(PREFIX + "DBDateImpl", DFFieldDateCapability.class)
            .put(PREFIX + "DBBinaryImpl", DFFieldBinaryCapability.class)
            .put(PREFIX + "DBTextArrayImpl", DFFieldTextArrayCapability.class)
            .put(PREFIX + "DBURLImpl", DFFieldTextCapability.class)
            .put(PREFIX + "DBDynamicURLField", DFFieldTextCapability.class)
            .build();

    private DBImplPrivateConstants() {
    }

    /** The readable name of the field type; the type itself when it has none. */
    public static String getFieldTypeDisplayName(String type) {
        ResourceBundle bundle = NbBundle.getBundle(DBImplPrivateConstants.class);
        String dataType = dataType(type);
        // A data type without a bundle entry gives back the whole type string unchanged, field
        // part included.
        if (!bundle.containsKey(dataType)) {
            return type;
        }
        String name = bundle.getString(dataType);
        // The ChemicalTerms message takes the data type's name as its argument, so only chemical
        // terms fields get the wrapped name.
        return isChemicalTerms(type) ? NbBundle.getMessage(DBImplPrivateConstants.class, "ChemicalTerms", name) : name;
    }

    /** The capabilities a field of the type has for its values, or null for a type not known here. */
    public static Class[] getFieldTypeSpecificCapabilityClasses(String type) {
        Class<?> dataTypeCapability = DATA_TYPE_CAPABILITIES.get(dataType(type));
        if (dataTypeCapability == null) {
            return null;
        }
        // The data type capability always comes first: for PREFIX + "DBChemicalTermsField#" +
        // PREFIX + "DBFloatField" the result is the float capability followed by
        // DFFieldChemicalTermsCapability.
        List<Class<?>> result = new ArrayList<>();
        result.add(dataTypeCapability);
        if (isChemicalTerms(type)) {
            result.add(DFFieldChemicalTermsCapability.class);
        }
        return result.toArray(new Class[0]);
    }

    private static String dataType(String type) {
        // Without a '#', indexOf gives -1, so the whole string is taken as the data type.
        return type.substring(type.indexOf('#') + 1);
    }

    private static boolean isChemicalTerms(String type) {
        // The appended '#' makes the match exact, so a field part that merely begins with the
        // chemical terms name does not count.
        return type.startsWith(CHEMICAL_TERMS_FIELD + "#");
    }
}
