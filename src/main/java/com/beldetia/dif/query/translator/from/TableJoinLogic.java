/*
 * Contract for building a select's FROM part. Logical expressions are fed in first, then
 * appendFrom adds tables and joins.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.google.common.collect.ImmutableSet;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;

interface TableJoinLogic {
 
    void visitLogicalExpression(DFTermExpression expr);
    
    /**
     * The field sets classify queried fields, and join and jmc produce the joins appended to
     * select.
     */
    void appendFrom(
            DFField targetField, 
            ImmutableSet<DFField> fields, ImmutableSet<DFField> sortFields, 
            ImmutableSet<DFField> voidFields, 
            ImmutableSet<DFField> nullFields, ImmutableSet<DFField> notNullFields, 
            SQLSelectStatement select, Join join, JoinMatchCreator jmc);
    
}
