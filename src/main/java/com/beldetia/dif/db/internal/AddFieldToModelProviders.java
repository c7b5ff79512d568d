/*
 * Adds a new field to the model by asking each AddFieldToModelProvider found in the default Lookup
 * in turn and returning the first non-null field any of them produces.
 */
package com.beldetia.dif.db.internal;

import com.beldetia.dif.db.spi.field.AddFieldToModelProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import org.openide.util.Lookup;

public final class AddFieldToModelProviders {

    private static final Logger LOG = Logger.getLogger(AddFieldToModelProviders.class.getName());

    private AddFieldToModelProviders() {
    }

    public static DFField register(String type, DFNewType<?> nt, AbstractFieldInfo fInfo,
            DFEntity ety, Map<String, DFItem> instances, DFEnvironmentRW env) {
        // Lookup returns providers ordered by registration position, so a provider registered with
        // a position below the default one's 500 is asked first.
        Collection<? extends AddFieldToModelProvider> providers
                = Lookup.getDefault().lookupAll(AddFieldToModelProvider.class);
        for (AddFieldToModelProvider provider : providers) {
            DFField field = provider.register(type, nt, fInfo, ety, instances, env);
            if (field != null) {
                return field;
            }
        }
        LOG.warning("NewType does not implement DFNewTypeChangeProcessor - "
                + "cannot apply changes to model");
        // Null means no provider handled the new type, and callers must allow for it.
        return null;
    }
}
