/*
 * Bridges schema objects and database metadata with two stateless helpers. One looks up the table
 * info for a schema-qualified table and turns it into an entity through the DAO utilities. The
 * other builds, for each requested column type, the native types the schema's database offers,
 * sized and scaled to the given defaults clamped into each type's allowed range.
 */
package com.beldetia.dif.db.util;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.ddl.DFEntity;
import com.im.df.impl.db.dao.DifDaoUtils;

import java.util.ArrayList;
import java.util.List;

public final class DifDBUtils {

    private DifDBUtils() {
    }
    
    public static DFEntity entityForTable(DBSchemaImpl schema, String dbSchemaName, String tableName, boolean onlyPrimary) {
        // If the schema has no table info for this table, the result is null and the DAO helper is
        // never called.
        DBTableInfo ti = schema.getTableInfo(dbSchemaName, tableName);
        TableDefinition tableDef = ti == null ? null : new TableDefinition(ti);
        return tableDef == null ? null : DifDaoUtils.entityForTable(schema, tableDef, onlyPrimary);
    }
    
    public static List<DBDatabaseInfo.NativeType[]> findNativeTypesForColumns(DBFieldsContainer fields,
                                                                              String[] columnTypes,
                                                                              Integer defaultLength,
                                                                              Integer defaultScale) {
        DBDatabaseInfo dbInfo = fields.getEntityImpl().getSchemaImpl().getDBInfo();
        List<DBDatabaseInfo.NativeType[]> list = new ArrayList();
        for (String columnType : columnTypes) {
            DBDatabaseInfo.NativeType[] nts = dbInfo.availableNativeTypesForColumnType(columnType);
            for (int j = 0; j < nts.length; j++) {
                DBDatabaseInfo.NativeType nt = nts[j];
                // The max bound is checked before the min bound, so with a defaultLength of 300
                // and a max of 255 this calls reSize(255), and with a default of 0 and a min of 1
                // it calls reSize(1).
                if (defaultLength != null && nt.hasLength()) {
                    int specified = defaultLength;
                    Integer min = nt.getMinAllowedLength();
                    Integer max = nt.getMaxAllowedLength();
                    if (max != null && specified > max) {
                        specified =  max;
                    } else if (min != null && specified < min) {
                        specified =  min;
                    }
                    nts[j] = nt.reSize(specified);
                }
                if (defaultScale != null && nt.hasScale()) {
                    int specified = defaultScale;
                    Integer min = nt.getMinAllowedScale();
                    Integer max = nt.getMaxAllowedScale();
                    if (max != null && specified > max) {
                        specified =  max;
                    } else if (min != null && specified < min) {
                        specified = min;
                    }
                    // Rescale the already resized entry from the array rather than the original
                    // nt, so a length change made above is kept.
                    nt = nts[j];
                    nts[j] = nt.reScale(specified);
                }
            }
            // Entries of the array are replaced in place, and the list holds one array per column
            // type, in the order of columnTypes.
            list.add(nts);
        }
        return list;
    }
}
