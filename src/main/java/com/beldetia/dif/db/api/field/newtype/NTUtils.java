/*
 * Rates how well an existing database column suits a given field implementation, as a score from 0
 * to 1 where higher means a better match. The options are cast to DBAbstractFieldNTO to read the
 * implementation key. That key is compared against fixed strings for integer, float, boolean,
 * text, text array, date, binary and URL fields, and the column type then selects the score. An
 * unknown key, or a column type not listed for that key, yields 0.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.im.commons.db.ddl.DBColInfo;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public final class NTUtils {

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private NTUtils() {
    }
    
    /**
     * Options that are not a DBAbstractFieldNTO throw ClassCastException, but a column with a null
     * type returns 0 before the cast is reached.
     */
    public static float getPriorityForColumn(DFNewTypeWellKnownOptions.ExistingDBField options, DBColInfo ci) {
        float score = 0f;
        // Needed before the switches below, since switching on a null enum value throws
        // NullPointerException.
        if (ci.getColumnType() == null) {
            return 0.0f;
        }
        DBAbstractFieldNTO nto = (DBAbstractFieldNTO)options;
        String ntImplType = nto.getNTType();
        // Integer fields: the standard and chemical terms variants of the key share these scores.
        if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl".equals(ntImplType)
                || "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl".equals(ntImplType)) {
            switch (ci.getColumnType()) {
                case INT4:
                case INTEGER:
                case SMALLINT:
                case TINYINT:
                case BIGINT:
                case MEDIUMINT: // MySQL
                case INT:
                case INT_UNSIGNED:
                case TINYINT_UNSIGNED:
                case SMALLINT_UNSIGNED:
                case MEDIUMINT_UNSIGNED: //MySQL
                case BIGINT_UNSIGNED:
                case INT2: // PostgreSQL
                case INT8: // PostgreSQL
                case SERIAL: // PostgreSQL
                    score = 0.9f;
                    break;
                // A decimal column counts as integer-like when its scale is at most 0 and its
                // native type has a scale specified; NUMERIC with scale 0 scores 0.7, while a
                // positive scale or an unspecified scale scores 0.3.
                case NUMBER:
                case NUMERIC:
                case DECIMAL:
                case DECIMAL_UNSIGNED:
                    if (ci.getScale() <= 0 && ci.getNativeType().isScaleSpecified()) {
                        score = 0.7f;
                    } else {
                        score = 0.3f;
                    }
                    break;
            }
        } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField".equals(ntImplType)
                || "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBFloatField".equals(ntImplType)) {
            // Float fields: native floating point types score 0.9.
            switch (ci.getColumnType()) {
                case NUMBER://oracle
                case NUMERIC:
                case DECIMAL:
                case DECIMAL_UNSIGNED:
                    // A positive scale, such as DECIMAL with scale 2, scores 0.9; a scale of 0 or
                    // less scores 0.3 when the native type has a scale specified, and 0.9 when it
                    // does not.
                    if (ci.getScale() > 0) {
                        score = 0.9f;
                    } else {
                        if (ci.getNativeType().isScaleSpecified()) {
                            score = 0.3f; // lower priority than NUMERIC( without scale )
                        } else {
                            score = 0.9f;
                        }
                    }
                    break;
                case DOUBLE:
                case DOUBLE_UNSIGNED:
                case FLOAT:
                case FLOAT_UNSIGNED:
                case REAL:
                case REAL_UNSIGNED:
                case BINARY_DOUBLE:
                case BINARY_FLOAT:
                case FLOAT4:
                case FLOAT8:
                    score = 0.9f;
                    break;
            }
        } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl".equals(ntImplType)
                || "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBBooleanImpl".equals(ntImplType)) {
            // Boolean fields: BOOL and BOOLEAN columns score highest, at 1.
            switch (ci.getColumnType()) {
                case NUMBER:
                case NUMERIC:
                case DECIMAL:
                case DECIMAL_UNSIGNED:
                    // Only zero-scale decimals qualify: length 1 scores 0.9 and other lengths 0.5,
                    // while any nonzero scale leaves 0.
                    if (ci.getScale() == 0) {
                        if (ci.getLength() == 1) {
                            score = 0.9f;
                        } else {
                            score = 0.5f;
                        }
                    }
                    break;
                case INT4:
                case INTEGER:
                case SMALLINT:
                case SMALLINT_UNSIGNED:
                case TINYINT:
                case TINYINT_UNSIGNED:
                case INT:
                case INT_UNSIGNED:
                case INT2:
                case INT8:
                case BIT: //MySQL
                    score = 0.8f;
                    break;
                // Wider integer types score 0.3, below the 0.8 of the smaller ones.
                case MEDIUMINT:// MySQL
                case MEDIUMINT_UNSIGNED: // MySQL
                case BIGINT:
                case BIGINT_UNSIGNED:
                    score = 0.3f;
                    break;                    
                case BOOL:
                case BOOLEAN:
                    score = 1f;
                    break;
            }
        } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl".equals(ntImplType)
                || "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBTextImpl".equals(ntImplType)) {
            // Text fields accept most column types at falling scores: character types 0.8, binary
            // 0.6, integers 0.5, decimals 0.3 or 0.2, and date and time 0.1.
            switch (ci.getColumnType()) {
                case CHAR:
                case NCHAR:
                case VARCHAR:
                case VARCHAR2:
                case NVARCHAR:
                case NVARCHAR2:
                case LONGVARCHAR:
                case CLOB:
                case LONGTEXT: // MySQL
                case MEDIUMTEXT:// MySQL
                case TEXT:// MySQL
                case TINYTEXT: // MySQL
                case BPCHAR:
                case ROWID: //oracle
                    score = 0.8f;
                    break;
                case BLOB:
                case LONGBLOB:// MySQL
                case MEDIUMBLOB:// MySQL
                case TINYBLOB:// MySQL
                case LONGVARBINARY:
                case VARBINARY:
                case RAW: //oracle
                    score = 0.6f;
                    break;
                case DATE:
                case DATETIME:
                case TIME:
                case TIMESTAMP:
                    score = 0.1f;
                    break;
                case SMALLINT:
                case SMALLINT_UNSIGNED:
                case INT:
                case INT_UNSIGNED:
                case INTEGER:
                case BIGINT:
                case BIGINT_UNSIGNED:
                case MEDIUMINT:// MySQL
                case MEDIUMINT_UNSIGNED: // MySQL
                case TINYINT:
                case TINYINT_UNSIGNED:
                case INT2:
                case INT4:
                case INT8:
                    score = 0.5f;
                    break;
                case NUMBER:
                case NUMERIC:
                case DECIMAL:
                case DECIMAL_UNSIGNED:
                    // Same integer-like test as for integer fields: a scale of at most 0 with a
                    // specified scale scores 0.3, otherwise 0.2.
                    if (ci.getScale() <= 0 && ci.getNativeType().isScaleSpecified()) {
                        score = 0.3f;
                    } else {
                        score = 0.2f;
                    }
                    break;
            }
        } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl".equals(ntImplType)) {
            // Text array fields: character types score 0.5 and binary types 0.3.
            switch (ci.getColumnType()) {
                case CHAR:
                case NCHAR:
                case VARCHAR:
                case VARCHAR2:
                case NVARCHAR:
                case NVARCHAR2:
                case LONGVARCHAR:
                case CLOB:
                case LONGTEXT: // MySQL
                case MEDIUMTEXT:// MySQL
                case TEXT:// MySQL
                case TINYTEXT: // MySQL
                    score = 0.5f;
                    break;
                case BLOB:
                case BYTEA:
                case LONGBLOB:// MySQL
                case MEDIUMBLOB:// MySQL
                case TINYBLOB:// MySQL
                case LONGVARBINARY:
                case VARBINARY:
                    score = 0.3f;
                    break;
            }
        } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl".equals(ntImplType)) {
            // DATE is an exact match at 1; the other date and time types score 0.7.
            switch (ci.getColumnType()) {
                case DATE:
                    score = 1f;
                    break;
                case DATETIME:
                case TIME:
                case TIMESTAMP:
                    score = 0.7f;
                    break;
            }
        } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl".equals(ntImplType)) {
            // Binary fields score only the listed blob types, all at 0.8.
            switch (ci.getColumnType()) {
                case BLOB:
                case BYTEA:
                case LONGBLOB:
                case MEDIUMBLOB:
                case TINYBLOB:
                    score = 0.8f;
                    break;
            }
        } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl".equals(ntImplType)) {
            // URL fields score character and text types at 0.7.
            switch (ci.getColumnType()) {
                case CHAR:
                case NCHAR:
                case VARCHAR:
                case VARCHAR2:
                case NVARCHAR:
                case NVARCHAR2:
                case LONGVARCHAR:
                case TEXT:
                case TINYTEXT:
                case LONGTEXT:
                case MEDIUMTEXT:
                    score = 0.7f;
                    break;
            }
        }
        
        // Still 0 when the key matched but its switch listed no case for this column type.
        return score;
    }
}
