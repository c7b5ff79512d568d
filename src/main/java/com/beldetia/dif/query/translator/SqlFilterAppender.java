/*
 * Adds SQL text from SqlFilterProviders to an AND composite, for the target entity and for each
 * relationship in the data tree below the master vertex. Each non-empty filter becomes a static
 * SQL fragment that further restricts the rows.
 */
package com.beldetia.dif.query.translator;

import com.beldetia.dif.query.hack.api.SqlFilterProviders;
import com.beldetia.dif.query.impl.FragmentImpl;
import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.translator.utils.Visitors;
import com.google.common.base.Strings;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;

import java.util.logging.Level;
import java.util.logging.Logger;

final class SqlFilterAppender {

    private SqlFilterAppender() {
    }
    private static final Logger LOG = Logger.getLogger(SqlFilterAppender.class.getName());

    static SqlFilterAppender create() {
        return new SqlFilterAppender();
    }

    /**
     * A null item, or a null or empty filter, adds nothing. Otherwise the filter text is inserted
     * verbatim and logged at INFO.
     */
    private void appendSqlFilter(DFItem item, FragmentSource.Composite andComposite) {
        if (item == null) {
            return;
        }
        String filter = SqlFilterProviders.getSqlFilter(item);
        if (!Strings.isNullOrEmpty(filter)) {
            FragmentImpl.StaticSQL filtFrag = new FragmentImpl.StaticSQL(filter);
            andComposite.addComponent(filtFrag);
            LOG.log(Level.INFO, "Added SQL filter to {0}: {1}", new Object[]{item.getName(), filter});
        }
    }

    void applyEntityFilter(DFEntity targetEntity, FragmentSource.Composite andComposite) {
        appendSqlFilter(targetEntity, andComposite);
    }

    /**
     * A null master vertex adds no filters. The subtree is walked depth-first, and each vertex
     * contributes the relationship owning its incoming edge; a vertex with no incoming edge
     * contributes nothing.
     */
    void applyRelationshipFilter(DFDataTree.Vertex masterVertex, final FragmentSource.Composite andComposite) {
        if (masterVertex == null) {
            return;
        }
        Visitors.visitSubtree(masterVertex, new Visitors.VertexVisitor<Void>() {
            @Override
            public Void visit(DFDataTree.Vertex vertex) {
                DFDataTree.Edge incomingEdge = vertex.getIncomingEdge();
                DFRelationship rel = incomingEdge == null
                                     ? null
                                     : incomingEdge.getRelationshipDir().getOwner();
                appendSqlFilter(rel, andComposite);
                return null;
            }
        }, Visitors.Strategy.DEPTH_FIRST);
    }
}
