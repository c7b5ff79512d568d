/*
 * Renders an inner join as "INNER JOIN <right table> ON <condition>", writing the right table with
 * the statement's encoder and taking the condition text from DefaultJoin.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SymbolProvider;

public class InnerJoin extends DefaultJoin {
    
    @Override
    public void appendStatement(SQLSelectStatement stmt) {
        // Runs DefaultJoin's state check before registering the join with the statement.
        checkState();
        stmt.addJoin(this);
    }
    
    @Override
    public String createFragment(SymbolProvider stmt) {
        final StringBuilder sb = new StringBuilder();
        sb.append("INNER JOIN ");
        getRightTable().appendTo(sb, stmt.getEncoder());
        sb.append(" ON ");
        sb.append(super.createFragment(stmt));
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return getLeftTable() + " INNER JOIN " + getRightTable() + " ON ...";
    }
}
