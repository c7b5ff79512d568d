/*
 * Backs the DBSchemaAccessor entry points by forwarding each call, with its arguments unchanged,
 * to the given DBSchemaImpl. DBRelationshipsContainer reaches a join table's TableSetInfo this
 * way.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.db.accessor.DBSchemaAccessor;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFItem;

final class DBSchemaAccessorImpl extends DBSchemaAccessor {

	@Override
	public TableSetInfo getTableSetInfo(final DBSchemaImpl dbSchema, final SchemaQualifiedName joinTable) {
		return dbSchema.getTableSetInfo(joinTable);
	}
	
	@Override
	public void handleItemAdded(final DBSchemaImpl dbSchema, final DFItem item) {
		dbSchema.handleItemAdded(item);
	}
	
	@Override
	public void handleItemRemoved(final DBSchemaImpl dbSchema, final String id) {
		dbSchema.handleItemRemoved(id);
	}
}
