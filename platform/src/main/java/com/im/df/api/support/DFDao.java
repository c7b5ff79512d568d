package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the rows of one entity; row values are keyed by field id.
 */
public interface DFDao {

    int getRowCount(DFEnvironmentRO env);

    /** The values of all fields of the rows with the given ids, keyed by id. */
    Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids);

    /**
     * Like getData, but only the given fields are read and returned.
     */
    Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids, List<DFField> fields);

    /** The distinct values of one field. */
    List retrieveDistinctValues(String fieldId);

    DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env);

    /**
     * One result per description. readOriginalData decides whether each result carries the row's
     * old values.
     */
    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors, boolean readOriginalData, DFEnvironmentRW env);

    /** Deletes the rows and answers the ids that were deleted. */
    List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);
}
