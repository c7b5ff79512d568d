package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the rows of one entity.
 */
public interface DFEntityDataProvider {

    /**
     * The lock of the entity's data (DML).
     */
    DFLockable getLockable();

    /**
     * The ids of the rows that match the expression, in the order of the sort (which may be null).
     */
    List<? extends Comparable<?>> queryForIds(DFTermExpression expr, SortDirective sort, DFEnvironmentRO env);

    /**
     * The values of the fields for the rows with the given ids: id to (field id to value).
     */
    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<DFField> fields,
            DFEnvironmentRO env);

    /**
     * Counts all rows of the entity, with no expression applied.
     */
    int getRowCount(DFEnvironmentRO env);

    /**
     * Forgets what is cached and tells the listeners that the data changed.
     */
    void reloadData();

    /**
     * Listeners are told, among other things, when reloadData drops the cached data.
     */
    void addDFEntityDataListener(DFEntityDataListener listener);

    /**
     * Remove what was added, or the provider keeps calling the listener.
     */
    void removeDFEntityDataListener(DFEntityDataListener listener);
}
