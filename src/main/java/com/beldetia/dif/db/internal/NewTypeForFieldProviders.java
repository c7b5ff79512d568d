package com.beldetia.dif.db.internal;

import com.beldetia.dif.db.spi.field.NewTypeForFieldProvider;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

public final class NewTypeForFieldProviders {
    
    /**
     * The logger is named after the provider interface, not this class, so these warnings appear
     * under that interface's logger name.
     */
    private static final Logger LOG = Logger.getLogger(NewTypeForFieldProvider.class.getName());
    
    private NewTypeForFieldProviders() {}
    
    /** Returns the first newtype found by the registered providers, or null if none of them knows the type.
     */
    public static DFNewType<?> findNewType(String type, DFEntity ety) {
        // Providers are asked in lookup order and the first non-null answer wins, so when two
        // providers know the same type, registration order decides.
        Collection<? extends NewTypeForFieldProvider> providers = Lookup.getDefault().lookupAll(NewTypeForFieldProvider.class);
        for (NewTypeForFieldProvider provider : providers) {
            DFNewType<?> nt = provider.findNewTypeImpl(type, ety);
            if (nt != null) {
                return nt;
            }
        }
        // this known type has no newtype, so no warning is logged for it
        if (!"IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl".equals(type)) {
            LOG.log(Level.WARNING, "There is no newtype for {0}.", type);
        }
        return null;
    }
}
