/*
 * Serves row data and ids for one schema. getEntityDataProvider hands out one cached provider per
 * entity, keyed by entity id. Its id queries and getDefaultResultSet both go through queryForIds,
 * which builds a query definition for a data tree and runs it on the schema's query service. Row
 * values and counts come from the entity's DAO instead. All per-entity providers share the
 * schema-wide lockable, which setDmlEditorRole swaps, and each fans row events out to its own
 * listeners.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.db.api.datatree.DataTreeFactoryImpl;
import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.AlwaysLockedLockable;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.query.api.QueryDefinitionBuilder;
import com.beldetia.dif.query.builders.QueryDefinitionBuilders;
import com.beldetia.ijc.commons.datarequest.api.DataTree;
import com.beldetia.ijc.commons.datarequest.api.Entity;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFDeleteDescription;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SortDirective;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openide.util.lookup.ServiceProvider;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The data provider of a database backed schema: reads rows through each entity's DAO and
 * queries ids through the schema's query service.
 */
final class DBSchemaDataProviderImpl extends DBSchemaDataProviderAbstract {

    private final DBSchemaImpl schema;
    /**
     * One provider per entity id for the life of this object; the concurrent map lets lookups from
     * several threads share a single instance.
     */
    private final Map<String, EntityDataProvider> providers = new ConcurrentHashMap<String, EntityDataProvider>();
    /**
     * Volatile and read afresh by each entity provider's getLockable, so a role change also
     * applies to providers already handed out.
     */
    private volatile DFLockable dataLockable = DBLockingUtilities.createLockableSupport("Data");

    private DBSchemaDataProviderImpl(DBSchemaImpl schema) {
        this.schema = schema;
    }

    @Override
    public void setDmlEditorRole(boolean active) {
        // The inactive role swaps in a lockable that is always locked, with a read-only message.
        // Activating builds a new data lockable rather than restoring the earlier one.
        dataLockable = active ? DBLockingUtilities.createLockableSupport("Data")
                : new AlwaysLockedLockable("Data read-only", "The data of this schema are read-only: {0}");
    }

    @Override
    public void deleteData(DFDeleteDescription description, DFEnvironmentRO environment) {
        throw new UnsupportedOperationException("Deleting by description is not supported by this schema");
    }

    @Override
    protected PlatformTransactionManager getTransactionManager() {
        return schema.getDBSchemaManager().getPlatformTransactionManager();
    }

    @Override
    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        // computeIfAbsent creates the provider at most once per id. On creation the entity must be
        // a DBEntityAbstractImpl, or the cast throws ClassCastException.
        return providers.computeIfAbsent(entity.getId(), id -> new EntityDataProvider((DBEntityAbstractImpl) entity));
    }

    @Override
    public DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean showAll, DFEnvironmentRO env) {
        DFEntity root = dataTree.getRootVertex().getEntity();
        // The root entity's initial sort is used only for DataTreeImpl trees; other trees pass a
        // null sort.
        SortDirective sort = dataTree instanceof DataTreeImpl
                ? ((DataTreeImpl) dataTree).getInitialSortDirective(root.getId()) : null;
        // Ids are fetched here, once, so the returned result set is a fixed snapshot of the
        // matching root ids at call time.
        List<? extends Comparable<?>> ids = queryForIds(dataTree, root.getIdField(), DFTermExpression.ALL_DATA, sort, env);
        return new DFResultSet() {
            @Override
            public DFDataTree getDataTree() {
                return dataTree;
            }

            @Override
            public List<? extends Comparable<?>> getIds() {
                return ids;
            }
        };
    }

    /** The values of the result field in the rows that the expression matches in the data tree, sorted. */
    private List<? extends Comparable<?>> queryForIds(DFDataTree tree, DFField resultField, DFTermExpression expr,
            SortDirective sort, DFEnvironmentRO env) {
        // The builder is made from the schema's database info. Its preferred fetch size and the
        // environment's feedback are passed on to the query service's find.
        QueryDefinitionBuilder builder = QueryDefinitionBuilders.create(schema.getDBInfo());
        builder.setDataTree(tree);
        builder.setResultField(resultField);
        builder.setExpression(expr);
        builder.setSort(sort);
        builder.setEnvironment(env);
        List<?> ids = schema.getDBSchemaManager().getQueryService().find(builder.build(),
                builder.getPreferredFetchSize(), 0, null, env.getFeedback());
        List<Comparable<?>> result = new ArrayList<Comparable<?>>();
        // Each returned value is cast to Comparable while being copied into a new list; a value
        // that is not Comparable would throw ClassCastException here.
        for (Object id : ids) {
            result.add((Comparable<?>) id);
        }
        return result;
    }

    /** Also told by the entity's DAO of the rows it writes, and tells its listeners in turn. */
    private final class EntityDataProvider implements DFEntityDataProvider, DFEntityDataListener {

        private final DBEntityAbstractImpl entity;
        /**
         * Copy-on-write, so events can be fired while listeners are added or removed; each firing
         * iterates a snapshot of the list in registration order.
         */
        private final List<DFEntityDataListener> listeners = new CopyOnWriteArrayList<DFEntityDataListener>();

        EntityDataProvider(DBEntityAbstractImpl entity) {
            this.entity = entity;
        }

        @Override
        public DFLockable getLockable() {
            return dataLockable;
        }

        @Override
        public List<? extends Comparable<?>> queryForIds(DFTermExpression expr, SortDirective sort, DFEnvironmentRO env) {
            // Runs the query on a data tree rooted at this entity and returns the values of the
            // entity's id field.
            return DBSchemaDataProviderImpl.this.queryForIds(findDataTree(), entity.getIdField(), expr, sort, env);
        }

        /** A data tree of the schema rooted at the entity, or a new one of that entity alone. */
        private DFDataTree findDataTree() {
            // The root entity is matched by identity and the first matching tree wins. If none
            // matches, a one-vertex tree of this entity is built again on every call.
            for (DFDataTree tree : schema.getDataTrees().getItems()) {
                if (tree.getRootVertex().getEntity() == entity) {
                    return tree;
                }
            }
            return new DataTreeFactoryImpl().createDataTree(schema,
                    new DataTree(null, entity.getName(), null, new DataTree.Vertex(new Entity(entity.getId()))));
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<DFField> fields,
                DFEnvironmentRO env) {
            // The field set is copied into a list because the DAO takes a list.
            return entity.getDao().getData(ids, new ArrayList<DFField>(fields));
        }

        @Override
        public int getRowCount(DFEnvironmentRO env) {
            return entity.getDao().getRowCount(env);
        }

        @Override
        public void reloadData() {
            // A reload is reported to the listeners as a rowsUpdated event whose source is this
            // provider.
            rowsUpdated(new DFEntityDataEvent(this));
        }

        @Override
        public void rowsAdded(DFEntityDataEvent event) {
            listeners.forEach(listener -> listener.rowsAdded(event));
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent event) {
            listeners.forEach(listener -> listener.rowsUpdated(event));
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent event) {
            listeners.forEach(listener -> listener.rowsDeleted(event));
        }

        @Override
        public void addDFEntityDataListener(DFEntityDataListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeDFEntityDataListener(DFEntityDataListener listener) {
            listeners.remove(listener);
        }
    }

    /** Creates the data provider of each database backed schema. */
    @ServiceProvider(service = DBSchemaDataProviderAbstract.Factory.class)
    public static final class Factory implements DBSchemaDataProviderAbstract.Factory {

        /**
         * Registered in the lookup; each call creates a separate provider for the given schema,
         * with its own entity-provider cache.
         */
        @Override
        public DBSchemaDataProviderAbstract create(DBSchemaImpl schemaImpl) {
            return new DBSchemaDataProviderImpl(schemaImpl);
        }
    }
}
