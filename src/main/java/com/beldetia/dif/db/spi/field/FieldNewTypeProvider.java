/*
 * NewTypeProvider fixed to DFField items and the DB fields container, usable as
 * NewTypeProviders.getNewTypes provider class.
 */
package com.beldetia.dif.db.spi.field;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.support.NewTypeProvider;
import com.im.df.api.ddl.DFField;

public interface FieldNewTypeProvider extends NewTypeProvider<DFField, DBFieldsContainer> {
}
