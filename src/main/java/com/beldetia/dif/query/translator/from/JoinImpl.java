/*
 * Turns relationship steps and field-to-primary-table join paths into join matches and appends
 * them to a select statement. addJoinStep builds one match for a direct relationship, or two
 * through the join table for many-to-many. addJoinToPrimaryTable builds one match from the join
 * path held by the field's DB capability. Every match goes through appendJoin. appendJoin records
 * the match in the joins map under the select's current last where clause, and appends it only
 * when it is new there. The map lives as long as the instance, so repeats are also caught across
 * calls on the same instance.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DBTableUtils;

import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class JoinImpl implements Join {

    public static JoinImpl create() {
        return new JoinImpl();
    }
    
    /**
     * Builds a single-column-to-single-column match of the given type, using the creator for the
     * concrete match object.
     */
    @VisibleForTesting
    static SelectAppender.JoinMatch createJoinMatch(
            JoinType type,
            JoinMatchCreator jc,
            TableColumn src,
            TableColumn dest) {
        final SelectAppender.JoinMatch jm = jc.create(type);
        jm.setColumns(Collections.singletonList(src), Collections.singletonList(dest));
        return jm;
    }
    
    /**
     * Returns null for any direction that is not many-to-many. Otherwise it names a join-table
     * column from the relationship's capability, with SQL type Types.OTHER. src=true picks the
     * column paired with the direction's source side, and false picks the destination side.
     */
    @VisibleForTesting
    static TableColumn getColumnForJoinTable(DFRelationship.Direction dir, boolean src) {
        if (dir.getType() != DFRelationship.Type.MANY_TO_MANY) {
            return null;
        }
        final DBRelationshipMtoN cap = DIFUtilities.findCapability(dir.getOwner(), DBRelationshipMtoN.class);
        SchemaQualifiedName joinTable = new SchemaQualifiedName(cap.getJoinTableSchema(), cap.getJoinTableName());
        String joinCol = src
                ? getJoinTableSrcCols(dir.isForward(), cap)
                : getJoinTableDestCols(dir.isForward(), cap);
        return new TableColumn(new TableDefinition(joinTable), joinCol, Types.OTHER);
    }
    
    /**
     * For a reversed direction, the capability's destination columns play the source role. Exactly
     * one column is required, or checkState throws IllegalStateException.
     */
    @VisibleForTesting
    static String getJoinTableSrcCols(boolean forward, DBRelationshipMtoN cap) {
        final List<String> srcJoinCols = forward ? cap.getSrcColumnNames() : cap.getDestColumnNames();
        Preconditions.checkState(srcJoinCols.size() == 1, "Expecting srcJoinCols.size == 1, but got: %s", srcJoinCols);
        return srcJoinCols.get(0);
    }
    
    /**
     * Mirror of getJoinTableSrcCols: a forward direction reads the destination columns, a reversed
     * one reads the source columns, and there must be exactly one.
     */
    @VisibleForTesting
    static String getJoinTableDestCols(boolean forward, DBRelationshipMtoN cap) {
        final List<String> destJoinCols = forward ? cap.getDestColumnNames() : cap.getSrcColumnNames();
        Preconditions.checkState(destJoinCols.size() == 1, "Expecting destJoinCols.size == 1, but got: %s", destJoinCols);
        return destJoinCols.get(0);
    }

    /**
     * Gives an empty list when the field has no DB capability or the capability has no join.
     * Callers treat that as "no join to the primary table needed".
     */
    @SuppressWarnings("unchecked")
    private static List<? extends SQLJoin.Path> getJoinPathToPrimaryTable(DFField field) {
        final DBFieldCapability dbfc = DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (dbfc != null) {
            final SQLJoin join = dbfc.getJoin();
            if (join != null) {
                return join.getPaths();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Matches already appended, grouped by the where clause that was last when each was added.
     * Whether two matches count as the same follows their equals/hashCode.
     */
    private final Map<FragmentSource.Composite, Set<SelectAppender.JoinMatch>> joins = Maps.newHashMap();

    private JoinImpl() {}
    
    /**
     * Returns jm after appending it, or null when an equal match was already recorded for this
     * where clause. Result lists built from this call can therefore hold nulls.
     */
    @VisibleForTesting SelectAppender.JoinMatch appendJoin(SQLSelectStatement select, SelectAppender.JoinMatch jm) {
        final FragmentSource.Composite whereClause = select.getLastWhereClause();
        if (appendJoinsMap(whereClause, jm)) {
            jm.appendStatement(select);
            return jm;
        }
        return null;
    }

    /**
     * Creates the set for a where clause on first use. Set.add returns true only the first time an
     * equal match is stored.
     */
    @VisibleForTesting boolean appendJoinsMap(FragmentSource.Composite whereClause, SelectAppender.JoinMatch jm) {
        Set<SelectAppender.JoinMatch> currentJoins = joins.get(whereClause);
        if (currentJoins == null) {
            currentJoins = Sets.newHashSet();
            joins.put(whereClause, currentJoins);
        }
        return currentJoins.add(jm);
    }

    /**
     * A direct relationship yields one match, from the source field's column to the destination
     * field's column. Many-to-many yields two, appended in order: source column to join-table
     * source column, then join-table destination column to destination column. The list has one or
     * two entries, and any of them may be null as a repeat. Each tableColumnForField(...).get()
     * fails if the field has no column.
     */
    @Override
    public List<SelectAppender.JoinMatch> addJoinStep(
            SQLSelectStatement select, DFRelationship.Direction dir,
            JoinType type,
            JoinMatchCreator jc) {
        final List<SelectAppender.JoinMatch> result = Lists.newArrayList();
        if (dir.getType() != DFRelationship.Type.MANY_TO_MANY) {
            final SelectAppender.JoinMatch jm = createJoinMatch(
                    type,
                    jc,
                    DBTableUtils.tableColumnForField(dir.getSrcField()).get(),
                    DBTableUtils.tableColumnForField(dir.getDestField()).get());
            result.add(appendJoin(select, jm));
        } else {
            final SelectAppender.JoinMatch jm1 = createJoinMatch(
                    type,
                    jc,
                    DBTableUtils.tableColumnForField(dir.getSrcField()).get(),
                    getColumnForJoinTable(dir, true));
            result.add(appendJoin(select, jm1));
            final SelectAppender.JoinMatch jm2 = createJoinMatch(
                    type,
                    jc,
                    getColumnForJoinTable(dir, false),
                    DBTableUtils.tableColumnForField(dir.getDestField()).get());
            result.add(appendJoin(select, jm2));
        }
        return result;
    }

    /**
     * Only the first path of the field's join is used, matching its table1 columns against its
     * table2 columns. The result is empty or holds one entry, which is null when it was already
     * added.
     */
    @Override
    public List<SelectAppender.JoinMatch> addJoinToPrimaryTable(SQLSelectStatement select, DFField field, JoinType type, JoinMatchCreator jc) {
        if (!isJoinToPrimaryTableNeeded(field)) {
            return Collections.emptyList();
        }
        final List<SelectAppender.JoinMatch> result = Lists.newArrayList();
        final List<? extends SQLJoin.Path> paths = getJoinPathToPrimaryTable(field);
        if (!paths.isEmpty()) {
            final SelectAppender.JoinMatch jm = jc.create(type);
            final SQLJoin.Path path = paths.get(0);
            jm.setColumns(path.getTable1Columns(), path.getTable2Columns());
            result.add(appendJoin(select, jm));
        }
        return result;
    }

    private boolean isJoinToPrimaryTableNeeded(DFField field) {
        return !getJoinPathToPrimaryTable(field).isEmpty();
    }

}
