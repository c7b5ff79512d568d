package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.NoConvertor;
import com.beldetia.dif.db.spi.field.FieldAcceptorProvider;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFDataConvertor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

/**
 * Collects all knows DataConvertors, so these can be used to provide correct per field special handling (mostly for
 * import).
 */
public final class FieldAcceptors {
    /**
     * Created when the class loads, so the field-type map is filled once, from the providers the
     * default Lookup returns at that moment.
     */
    private static final FieldAcceptors INSTANCE = new FieldAcceptors();
    private final Map<String, DFDataAcceptor> fieldAcceptors = Maps.newHashMap();

    private FieldAcceptors() {
        registerConverters();
    }

    public static FieldAcceptors getInstance() {
        return INSTANCE;
    }
    
    /**
     * Returns the acceptors of the first provider registered for a database entity type.
     * 
     * @param type the entity type that is the target of the data imported 
     * @return the acceptors, or an empty list if no provider handles the type
     */
    public List<DFDataAcceptor> getAcceptors(String type) {
        // Providers are looked up again on every call, unlike the field-type map. The first
        // provider that claims the type wins, so Lookup order decides.
        for (FieldAcceptorProvider provider : Lookup.getDefault().lookupAll(FieldAcceptorProvider.class)) {
            if (provider.isForEntityType(type)) {
                return provider.getAcceptors();
            } 
        }
        return Collections.emptyList();
    }
    
    /**
     * Returns the first registered data convertor for \a fieldType. Trying to fetch \a fieldType "foo" will return the
     * first acceptor declaring "foo" field type. It is not a best one, but at worst, it's in the same way broken as the
     * field itself.
     *
     * @param fieldType requested new data field type.
     *
     * @return the requested acceptor or NoConvertor, never null.
     */
    public DFDataConvertor getFieldConvertor(String fieldType) {
        // A field type with no registered acceptor falls back to NoConvertor, so callers never get
        // null.
        DFDataConvertor acc = (DFDataConvertor) fieldAcceptors.get(fieldType);
        if (acc == null) {
            return NoConvertor.getInstance();
        } else {
            return acc;
        }
    }

    /**
     * Iterates over all acceptor providers and adds the acceptors to fieldAcceptors.
     */
    private void registerConverters() {
        for (FieldAcceptorProvider provider : Lookup.getDefault().lookupAll(FieldAcceptorProvider.class)) {
            addFieldConvertors(provider.getAcceptors());
        }
    }

    /**
     * Adds the known acceptors to fieldAcceptors, using the field types as keys.
     *
     * @param lst list of acceptors to add
     */
    private void addFieldConvertors(List<DFDataAcceptor> lst) {
        for (DFDataAcceptor acc : lst) {
            String fieldType = acc.getFieldType();
            // The first acceptor for a field type wins. Later ones with the same type, from any
            // provider, are ignored.
            if (!fieldAcceptors.containsKey(fieldType)) {
                fieldAcceptors.put(fieldType, acc);
            }
        }
    }

    public List<DFDataAcceptor> getAllAcceptors() {
        // Returns a new list on each call, holding one acceptor per field type.
        return Lists.newArrayList(fieldAcceptors.values());
    }
}
