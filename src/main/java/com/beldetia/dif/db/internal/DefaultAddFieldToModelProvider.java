/*
 * Provides the default field registration at position 500. A new type that is also a
 * DFNewTypeChangeProcessor applies the field info to the model, and the resulting field is
 * recorded in instances under the info's id.
 */
package com.beldetia.dif.db.internal;

import com.beldetia.dif.db.api.DFNewTypeChangeProcessor;
import com.beldetia.dif.db.spi.field.AddFieldToModelProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = AddFieldToModelProvider.class, position = 500)
public final class DefaultAddFieldToModelProvider implements AddFieldToModelProvider {

    @Override
    public DFField register(String type, DFNewType<?> nt, AbstractFieldInfo fInfo,
            DFEntity ety, Map<String, DFItem> instances, DFEnvironmentRW env) {
        if (nt instanceof DFNewTypeChangeProcessor) {
            DFNewTypeChangeProcessor<DFField, AbstractFieldInfo> cp = (DFNewTypeChangeProcessor) nt;
            DFField fld = cp.applyChangeToModel(fInfo, env);
            instances.put(fInfo.getId(), fld);
            return fld;
        }
        // Null signals that this provider did not handle the type, so the caller moves on to the
        // next provider or gives up.
        return null;
    }

}
