/*
 * Creates saved queries under a data tree and rebuilds them from their stored QueryInfo.
 * createInfo fills the common item fields and stores the options' expression as XML in the
 * payload. applyChangeToModel loads the expression back from that payload with the schema in the
 * lookup, builds a QueryImpl, sets its extra attributes and registers it in the container. In both
 * directions an IOException is rethrown as UncheckedIOException.
 */
package com.beldetia.dif.db.api.query;

import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.item.newtype.StoredItemNT;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.QueryInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

/**
 * The new type of a saved query of a data tree, owned by the schema's user; the expression is
 * stored with {@link XMLUtils#saveBean}. It also builds the stored queries.
 */
public final class QueryNT extends StoredItemNT<DFQuery, QueryInfo, QueryNT.Options> {

    /**
     * This id is also the key under which StoredItemNT.getName looks up the display name.
     */
    public static final String TYPE = "IJC_Default_Implementation_v1_Query";

    private final QueriesContainer container;

    public QueryNT(QueriesContainer container) {
        // The schema comes from the data tree, and the QUERY physical type makes create check the
        // user lock for adding new items rather than the DDL lock.
        super(container.getDataTreeImpl().getSchemaImpl(), TYPE, ModelChangeDescription.PhysicalType.QUERY);
        this.container = container;
    }

    @Override
    protected Options createOptions() {
        return new Options(container);
    }

    @Override
    protected DFItem getParent() {
        return container.getDataTreeImpl();
    }

    @Override
    protected QueryInfo createInfo(String id, Options options) {
        try {
            // The XML writer gets the schema through a fixed lookup, matching what
            // applyChangeToModel passes when loading.
            return fill(QueryInfo.builder(), id, options).setPayload(XMLUtils.saveBean(options.getExpression(), Lookups.fixed(getSchemaImpl()))).build();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public DFQuery applyChangeToModel(QueryInfo info, DFEnvironmentRW env) {
        DFTermExpression expression;
        try {
            // Stored classes resolve through this class's loader, and a payload holding anything
            // but a DFTermExpression fails the cast with ClassCastException.
            expression = (DFTermExpression) XMLUtils.loadBean(info.getPayload(), QueryNT.class.getClassLoader(),
                    Lookups.fixed(getSchemaImpl()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        String username = getSchemaImpl().getUsername();
        QueryImpl query = QueryImpl.create(container.getDataTreeImpl(), info.getId(), info.getName(),
                info.getDescription(), expression, info.getSharing(), info.getOwner(), Objects.equals(username, info.getOwner()));
        // Extra attributes are set after creation and before registration.
        query.initXAttributes(InfoUtils.propsToMap(info.getXAttributes()));
        container.registerItem(query, true, env);
        return query;
    }

    /** Options of a new query: its name and expression. */
    public static final class Options extends SingleDFItemNTO<DFQuery> {

        /**
         * Null until setExpression is called.
         */
        private DFTermExpression expression;

        Options(QueriesContainer container) {
            super(container, DBNameUtils.VType.QUERY, NbBundle.getMessage(QueryNT.class, "QueryNT.defaultName"));
        }

        public DFTermExpression getExpression() {
            return expression;
        }

        public void setExpression(DFTermExpression expression) {
            this.expression = expression;
        }
    }
}
