/*
 * Field data types for web-service entities. The abstract base stores a display name, the Java
 * value class and a convertor passed to setConvertor during construction, and it reports every
 * type as unsortable. Each nested subclass fixes those three values for one kind (float, integer,
 * text, boolean, date or datetime, and binary) and adds the matching capability interface. Display
 * names come from the resource bundle, using keys such as "WSFieldTextType.name".
 */
package com.beldetia.dif.ws.api.entity;

import com.beldetia.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.impl.db.convert.Convertors;

import java.util.Date;

import org.openide.util.NbBundle;

public abstract class WSFieldDataType extends ColumnlessFieldDataTypeAbstractImpl {

    private final String dataTypeName;
    private final Class<?> fieldClass;
    
    /**
     * The convertor is installed here, so every subclass has it as soon as it is constructed,
     * because each subclass calls this constructor.
     */
    public WSFieldDataType(String dataTypeName, Class<?> fieldClass, DFDataConvertor convertor) {
        this.dataTypeName = dataTypeName;
        this.fieldClass = fieldClass;
        setConvertor(convertor);
    }

    @Override
    public String getDataTypeName() {
        return dataTypeName;
    }

    @Override
    public Class<?> getFieldClass() {
        return fieldClass;
    }

    /**
     * Sorting is refused for all web-service field types, whatever their value class.
     */
    @Override
    public boolean isSortable() {
        return false;
    }

    public static class WSFieldFloatType extends WSFieldDataType implements DFFieldFloatCapability {

        /**
         * SINGLE_PRECISION switches the class and the convertor together: true gives Float with
         * Convertors.FLOAT, and false gives Double with Convertors.DOUBLE, so the two always
         * match.
         */
        public WSFieldFloatType() {
            super(
                NbBundle.getMessage(WSFieldDataType.class, "WSFieldFloatType.name"), 
                SINGLE_PRECISION ? Float.class : Double.class,
                SINGLE_PRECISION ? Convertors.FLOAT : Convertors.DOUBLE);
        }
    }
    public static class WSFieldIntegerType extends WSFieldDataType implements DFFieldIntegerCapability {
        
        public WSFieldIntegerType() {
            super(
                NbBundle.getMessage(WSFieldDataType.class, "WSFieldIntegerType.name"), 
                Integer.class,
                Convertors.INTEGER);
        }
    }
    public static class WSFieldTextType extends WSFieldDataType implements DFFieldTextCapability {
        
        public WSFieldTextType() {
            super(
                NbBundle.getMessage(WSFieldDataType.class, "WSFieldTextType.name"), 
                String.class,
                Convertors.TO_STRING);
        }
    }
    public static class WSFieldBooleanType extends WSFieldDataType implements DFFieldBooleanCapability {
        
        public WSFieldBooleanType() {
            super(
                NbBundle.getMessage(WSFieldDataType.class, "WSFieldBooleanType.name"), 
                Boolean.class,
                Convertors.BOOLEAN);
        }
    }
    public static class WSFieldDateType extends WSFieldDataType implements DFFieldDateCapability {
        
        private final boolean isDateTime;

        /**
         * One class serves both date kinds: the flag picks the bundle key and what isDateTime
         * reports, while the value class and convertor stay Date and Convertors.DATE.
         */
        public WSFieldDateType(boolean isDateTime) {
            super(
                NbBundle.getMessage(
                        WSFieldDataType.class, 
                        isDateTime ? "WSFieldDatetimeType.name" : "WSFieldDateType.name"),
                    Date.class, 
                    Convertors.DATE);
            this.isDateTime = isDateTime;
        }

        @Override
        public boolean isDateTime() {
            return isDateTime;
        }
    }
    public static class WSFieldBinaryType extends WSFieldDataType implements DFFieldBinaryCapability {
        
        /**
         * Binary values are raw byte arrays converted by Convertors.BINARY.
         */
        public WSFieldBinaryType() {
            super(
                NbBundle.getMessage(WSFieldDataType.class, "WSFieldBinaryType.name"), 
                byte[].class,
                Convertors.BINARY);
        }
    }
}
