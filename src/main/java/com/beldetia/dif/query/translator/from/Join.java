/*
 * Adds joins to a select statement. One method follows a relationship direction and the other
 * joins a field's table to its entity's primary table; both return lists of join matches.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

import java.util.List;

interface Join {

    List<SelectAppender.JoinMatch> addJoinStep(SQLSelectStatement select, DFRelationship.Direction dir, JoinType joinType, JoinMatchCreator jmc);

    List<SelectAppender.JoinMatch> addJoinToPrimaryTable(SQLSelectStatement select, DFField field, JoinType joinType, JoinMatchCreator jmc);
}
