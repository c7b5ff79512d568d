package com.beldetia.dif.query.spi;

import com.im.df.api.ddl.DFCapability;

import java.util.List;

/**
 * Defines capability types (Java classes) which are supported for search by the implementing object
 */
public interface QueryableFieldTypeProvider {

	/**
	 * Returns queryable field types
	 * @return list of supported capability types
	 */
	public List<Class<? extends DFCapability>> getQueryableFieldTypes();
}
