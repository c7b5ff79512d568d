package com.beldetia.dif.pivot.spi;

import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractFilterPivotEntityNT {

    private static final AtomicReference<AbstractFilterPivotEntityNT> DEFAULT = new AtomicReference<>();

    public static AbstractFilterPivotEntityNT getDefault() {
        return DEFAULT.get();
    }

    public static void setDefault(AbstractFilterPivotEntityNT def) {
        // The default can be set only once: compareAndSet fails when a value is already present,
        // and checkState then throws IllegalStateException. Passing null leaves it unset.
        Preconditions.checkState(DEFAULT.compareAndSet(null, def));
    }

    protected AbstractFilterPivotEntityNT() {
        // Only the class with this exact fully qualified name may extend this type; any other
        // subclass fails at construction with IllegalStateException.
        Preconditions.checkState(getClass().getName().equals("com.beldetia.dif.pivot.impl.entity.FilterPivotEntityNT"), "This class is temporary and not intended for implementation.");
    }

    /**
     * Filters the given entity new types, preserving only those which
     * support pivoting.
     *
     * @param newTypes the new types to filter
     * @return the filtered new types
     */
    public abstract List<DFNewType<DFEntity>> filterNewTypes(List<DFNewType<DFEntity>> newTypes);

}
