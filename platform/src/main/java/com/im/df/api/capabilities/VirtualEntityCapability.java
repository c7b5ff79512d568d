package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFTermExpression;

/**
 * An entity whose rows are not in a plain table: it turns query terms on it or through its
 * relationships into terms (usually id lists) that can be run; null when it cannot.
 */
public interface VirtualEntityCapability extends DFCapability {

    /**
     * A term selecting every row of the entity; null when it cannot be resolved.
     */
    DFTermExpression resolveAllData(DFEnvironmentRO env);

    /** Rewrites a condition on entity from into one on this entity. */
    DFTermExpression resolveIncomingRelationship(DFTermExpression expr, DFEntity from, DFEnvironmentRO env);

    /** Rewrites a condition on this entity into one on entity to. */
    DFTermExpression resolveOutgoingRelationship(DFTermExpression expr, DFEntity to, DFEnvironmentRO env);

    /** Resolves a condition on the count of related rows. */
    DFTermExpression resolveCountStar(DFTermExpression expr, DFEnvironmentRO env);
}
