/*
 * Lists the standard field new types for a fields container, but only when its entity is a
 * DBEntityImpl; any other entity gets an empty list.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.entity.DBEntityImpl;
import com.beldetia.dif.db.api.field.newtype.DBExistingFieldNT;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldNT;
import com.beldetia.dif.db.spi.field.FieldNewTypeProvider;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/**
 * Offers the standard field types on entities over tables: each on a new column and over an
 * existing one.
 */
@ServiceProvider(service = FieldNewTypeProvider.class)
public final class DBFieldNewTypeProvider implements FieldNewTypeProvider {

    @Override
    public List<DFNewType<DFField>> getNewTypes(DBFieldsContainer parent) {
        List<DFNewType<DFField>> types = new ArrayList<>();
        if (parent.getEntityImpl() instanceof DBEntityImpl) {
            for (String dataType : DBStandardDataType.getDataTypes()) {
                // Each data type id gives two entries, new column first and existing column
                // second, both with the type TYPE_PREFIX + id; structure fields are not offered,
                // since getDataTypes returns only the ids in TYPES.
                types.add(new DBNewFieldNT(parent, DBFieldImpl.TYPE_PREFIX + dataType));
                types.add(new DBExistingFieldNT(parent, DBFieldImpl.TYPE_PREFIX + dataType));
            }
        }
        return types;
    }
}
