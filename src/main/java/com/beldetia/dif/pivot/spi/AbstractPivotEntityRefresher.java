package com.beldetia.dif.pivot.spi;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractPivotEntityRefresher {

    /**
     * Holds null until setDefault is first called, so getDefault may return null.
     */
    private static final AtomicReference<AbstractPivotEntityRefresher> DEFAULT = new AtomicReference<>();

    public static AbstractPivotEntityRefresher getDefault() {
        return DEFAULT.get();
    }

    public static void setDefault(AbstractPivotEntityRefresher def) {
        // Succeeds only while no default is set; a second call throws IllegalStateException and
        // keeps the first instance. Null leaves it unset.
        Preconditions.checkState(DEFAULT.compareAndSet(null, def));
    }

    protected AbstractPivotEntityRefresher() {
        // Construction throws IllegalStateException unless the runtime class has exactly this
        // fully qualified name, so no other subclass can be instantiated.
        Preconditions.checkState(getClass().getName().equals("com.beldetia.dif.pivot.impl.entity.PivotEntityRefresher"), "This class is temporary and not intended for implementation.");
    }

    /**
     * Check if given entity can be refreshed using this refresher.
     *
     * @param entity the entity to check
     * @return if given entity can be refreshed using this refresher
     */
    public abstract boolean enabled(DFEntity entity);

    /**
     * Refresh given entity.
     *
     * @param entity the entity to refresh
     * @param env the environment to run in
     */
    public abstract void refreshEntity(DFEntity entity, DFEnvironmentRW env);

}
