/*
 * Supplies import acceptors for standard entities. For each standard data type, it creates a data
 * type instance, takes its convertor and wraps it in an Acceptor labelled with the prefixed field
 * type. Acceptors pass conversion and acceptance checks straight to that convertor.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.entity.DBEntityImpl;
import com.beldetia.dif.db.spi.field.FieldAcceptorProvider;
import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFDataConvertor;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/**
 * The import acceptors of the standard field types: values are taken as the field's convertor
 * takes them.
 */
@ServiceProvider(service = FieldAcceptorProvider.class)
public final class DBFieldAcceptorProvider implements FieldAcceptorProvider {

    @Override
    public boolean isForEntityType(String entityType) {
        // Only the standard entity type matches, so a structure entity's different type string
        // does not.
        return DBEntityImpl.TYPE.equals(entityType);
    }

    @Override
    public List<DFDataAcceptor> getAcceptors() {
        List<DFDataAcceptor> acceptors = new ArrayList<>();
        for (String dataType : DBStandardDataType.getDataTypes()) {
            // Each data type is created with its own name as the sole array element, only to
            // obtain its convertor.
            DFDataConvertor convertor = DBStandardDataType.create(dataType, new String[]{dataType}).getConvertor();
            // The field type is TYPE_PREFIX followed by the data type name, the same form
            // DBFieldImpl types use.
            acceptors.add(new Acceptor(DBFieldImpl.TYPE_PREFIX + dataType, convertor));
        }
        return acceptors;
    }

    private static final class Acceptor implements DFDataAcceptor {

        private final String fieldType;
        private final DFDataConvertor convertor;

        Acceptor(String fieldType, DFDataConvertor convertor) {
            this.fieldType = fieldType;
            this.convertor = convertor;
        }

        @Override
        public String getFieldType() {
            return fieldType;
        }

        @Override
        public Object convert(Object value, Object options) {
            return convertor.convert(value, options);
        }

        @Override
        public boolean checkDataAcceptance(Object value, Object options) {
            return convertor.checkDataAcceptance(value, options);
        }
    }
}
