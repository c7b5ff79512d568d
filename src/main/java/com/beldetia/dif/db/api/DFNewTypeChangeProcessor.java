package com.beldetia.dif.db.api;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;

public interface DFNewTypeChangeProcessor<N extends DFItem, T extends ItemPersistentInfo> {

	/**
	 * Convert the persistent-only data to the new api.
	 */
	N applyChangeToModel(T item, DFEnvironmentRW env);


}
