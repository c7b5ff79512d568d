package com.beldetia.dif.db.spi.field;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.Map;

/**
 * Who runs when a field was added to entity.
 */
public interface AddFieldToModelProvider {
    /**
     * Registers the creared field to schema if possible
     * @return the field or null
     */
    DFField register(String owner, DFNewType<?> type, AbstractFieldInfo config, DFEntity toPromote, Map<String, DFItem> added, DFEnvironmentRW environment);

}
