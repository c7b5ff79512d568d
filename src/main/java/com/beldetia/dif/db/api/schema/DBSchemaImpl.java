package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.db.accessor.DBSchemaAccessor;
import com.beldetia.dif.db.accessor.DataTreeAccessor;
import com.beldetia.dif.db.api.DBItemHandle;
import com.beldetia.dif.db.api.DFNewTypeChangeProcessor;
import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.datatree.DataTreesContainer;
import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldAbstractImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.item.DBSharedItemAbstractImpl;
import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.api.locking.AlwaysLockedLockable;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.relationship.DBRelationshipsContainer;
import com.beldetia.dif.db.api.script.ScriptsContainer;
import com.beldetia.dif.db.api.visibilityrestrictions.VisibilityRestrictionsContainer;
import com.beldetia.dif.db.internal.AddFieldToModelProviders;
import com.beldetia.dif.db.internal.DbConnectionScripts;
import com.beldetia.dif.db.internal.NewTypeForFieldProviders;
import com.beldetia.dif.db.spi.ddl.DFContainerAccess;
import com.beldetia.dif.db.spi.ddl.DFSchemaAccess;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.dif.db.util.DifDBUtils;
import com.beldetia.ijc.db.dao.data.generators.AutoValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.GuidValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.JChemBaseValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.NullValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.RowIdValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.SequenceValueGenerator;
import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.base.ExecutorServiceBuilder;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.AbstractInfo;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.DFSharing;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.capabilities.SchemaRefreshCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFVisibilityRestriction;
import com.im.df.api.ddl.tmp.InvocationDescriptionListener;
import com.im.df.api.ddl.tmp.InvocationDescriptions;
import com.im.df.api.ddl.tmp.ModelChangeListener;
import com.im.df.api.ddl.tmp.ModelChanges;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.friend.locks.DFLockables;
import com.im.df.api.friend.progress.DFFeedbackTasks;
import com.im.df.api.friend.server.IJCModificationServerService;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.TableManager;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemConfigInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.EdgeDto;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldPickListDto;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.dao.DataAccessException;

/**
 * Abstract with a protected constructor, so only subclasses are instantiated; the schema is its
 * own script parent, DDL access point and source of model-change and invocation-description
 * events.
 */
public abstract class DBSchemaImpl extends DBItemAbstractImpl implements
        DFSchema, DFScriptParent,
        DBSchemaCapability, DFSchemaAccess, ModelChanges, InvocationDescriptions,
        SchemaRefreshCapability {

    /**
     * Extended-attribute key holding the name of the current SchemaInfo.PerformanceMode; read by
     * getPerformanceMode, written by setPerformanceMode, and its absence means EAGER.
     */
    public static final String XATTR_SCHEMA_INIT_MODE =
            "XATTR_SCHEMA_INIT_MODE";
    /**
     * Holds the mode that was active before the last change made by setPerformanceMode;
     * getPreviousPerformanceMode also falls back to EAGER when it is missing.
     */
    public static final String XATTR_SCHEMA_PREV_INIT_MODE="XATTR_SCHEMA_PREV_INIT_MODE";
    /**
     * Stores the name of a NullPositionAfterOrdering constant; when absent,
     * getNullPositionAfterOrdering answers ORDER_NULL_BY_DB_DEFAULT.
     */
    public static final String XATTR_SCHEMA_NULL_ORDERING =
            "XATTR_SCHEMA_NULL_ORDERING";
    static {
        // Runs once when the class is loaded, so DBSchemaAccessor has its default implementation
        // before the first schema instance exists.
        DBSchemaAccessor.setDefault(new DBSchemaAccessorImpl());
    }
    private static final Logger LOG = Logger.getLogger(DBSchemaImpl.class.getName());

    /**
     * Groovy source given to the scripts container as its default script body with MIME type
     * text/ijc-groovy; it prints a greeting and interpolates the schema's name and id.
     */
    private static final String DEMO_SCRIPT =
            "println 'Hello from Groovy!'\n"
            + "println \"name=$schema.name\"\n"
            + "println \"id=$schema.id\"\n"
            + "\n";

    /**
     * Set by init, not by the constructor; getDatabasePlatform, getTableManager, close and the
     * fallback in getUsername dereference it, so they depend on init having run.
     */
    private DBSchemaManager dbManager;
    /**
     * Runs operations and change sets; the InvocationDescription it returns is what
     * applyModelChangesWithNotify replays onto the model.
     */
    private final DDLService ddlService;
    private final DBEntitiesContainer entities;
    private final DBRelationshipsContainer relationships;
    private final DataTreesContainer dataTrees;
    private final ScriptsContainer scripts;
    private final VisibilityRestrictionsContainer visibilityRestrictions;
    /**
     * Id-to-item index kept by handleItemAdded and handleItemRemoved and read by findItemById; a
     * concurrent map, so lookups need no outside lock.
     */
    private final Map<String, DFItem> allItemsInSchema = Maps.<String, DFItem>newConcurrentMap();
    /**
     * Created through the factory found in the default Lookup; its DML editor role is set by
     * setupDmlRole.
     */
    private final DBSchemaDataProviderAbstract dataProvider;
    /**
     * Not final because setupDdlRole and switchCaching replace it with an AlwaysLockedLockable;
     * getLockable, setPerformanceMode and setNullPositionAfterOrdering always read the current
     * value.
     */
    private DBLockingUtilities.LockableEx globalLockable;
    /**
     * Lockable for views, lists and queries the current user may edit; returned for a null item or
     * for items carrying a DFSharedObjectOwnerCapability.
     */
    private final DBLockingUtilities.LockableEx globalUserLockable;
    /**
     * Always-locked lockable handed out for items without an owner capability, carrying a message
     * about objects owned by other users.
     */
    private final DBLockingUtilities.LockableEx globalUserLockableForOtherUsers;
    /**
     * Both this and schemaHandle are set once by setSchemaProvider; the handle stays null when the
     * schema had no id at that moment.
     */
    private DFSchemaProvider schemaProvider;
    private DBItemHandle<DFSchema> schemaHandle;
    /**
     * Ordered array built in init from the generators the database supports, ending with the null
     * generator; handed out as is for ordinary tables.
     */
    private DFValueGenerator.Factory[] dbSpecificValueGeneratorFactories;
    /**
     * Name-to-factory registry filled by init, kept in insertion order by LinkedHashMap;
     * getValueGeneratorFactory looks names up here, so a type string must match one of the keys
     * put in init.
     */
    private final Map<String, DFValueGenerator.Factory> allValueGeneratorFactories =
            new LinkedHashMap<String, DFValueGenerator.Factory>();
    private final DBDatabaseInfo dbInfo;
    /**
     * Table names that belong to the schema itself; claimed by claimTableOwnership and added to
     * the managed set of the default DB schema.
     */
    private final Set<String> systemTables;
    /**
     * Database metadata cache (tables, views, table sets, constraints, used schemas);
     * applyModelChanges edits it through AbstractInfo.addToModel and removeFromModel.
     */
    protected final DBItemsCache dbItemsCache;
    /**
     * Copy-on-write lists, so listeners may be added or removed while applyModelChanges iterates
     * them without a ConcurrentModificationException.
     */
    private final List<ModelChangeListener> operationChangeListeners = Lists.newCopyOnWriteArrayList();
    private final List<InvocationDescriptionListener> invocationListeners = Lists.newCopyOnWriteArrayList();
    /**
     * Monitor that serializes applyModelChangesWithNotify, so synchronous calls and the executor
     * thread never apply two change sets at once.
     */
    private final Object applyModelChangesWithNotifyLock = new Object();
    private ListableBeanFactory schemaBeanFactory;
    /**
     * Single-thread executor used by applyAsyncOperations; with one thread, queued asynchronous
     * operations run one at a time in submission order. close shuts it down.
     */
    private final ExecutorService executors;
    
    /**
     * Builds containers, data provider and lockables, then registers the xattrs tracker and
     * capability providers. The systemTables set is wrapped by Collections.unmodifiableSet, not
     * copied, so it reflects the caller's set.
     */
    protected DBSchemaImpl(DBDatabaseInfo dbInfo, Set<String> systemTables, DBItemsCache dbItemsCache,
            DDLService ddlService, String id, String name, String desc) {
        super(id, name, desc);
        // Thread names carry the schema id, so executor threads of different schemas can be told
        // apart.
        this.executors = ExecutorServiceBuilder.newSingleThreadExecutor("DBSchemaImpl-" + id + "-%s");
        this.ddlService = ddlService;
        this.dbInfo = dbInfo;
        this.systemTables = Collections.unmodifiableSet(systemTables);
        this.dbItemsCache = dbItemsCache;
        this.entities = new DBEntitiesContainer(this);
        this.relationships = new DBRelationshipsContainer(this);
        this.dataTrees = new DataTreesContainer(this);
        this.visibilityRestrictions = new VisibilityRestrictionsContainer(this);
        // The scripts container receives the demo Groovy script as its default content.
        this.scripts = new ScriptsContainer(this, new ScriptXml("text/ijc-groovy", DEMO_SCRIPT));
        // Needs a DBSchemaDataProviderAbstract.Factory registered in the default Lookup;
        // Lookup.lookup returns null when none is registered, and the create call then fails.
        this.dataProvider = Lookup.getDefault().lookup(DBSchemaDataProviderAbstract.Factory.class).create(this);
        this.globalLockable = DBLockingUtilities.createLockableSupport("Schema");
        this.globalUserLockable = DBLockingUtilities.createLockableSupport("Views/Lists/Queries");
        this.globalUserLockableForOtherUsers = new AlwaysLockedLockable("Other users' objects",
                org.openide.util.NbBundle.getMessage(DBSchemaImpl.class, "MSG_LockableObjectsOwnedByOtherUser"));
        addPropertyChangeListener(xattrsTracker);   // Listener added to create IJC Logging system tables if necessary.
        addCapabilitiesFromCapabilityProviders();
    }

    /**
     * Lets the capabilities gathered by addCapabilitiesFromCapabilityProviders in the constructor
     * apply to schemas.
     */
    @Override
    public boolean isCapabilityProviderAllowed() {
    	return true;
    }
    public final ListableBeanFactory getSchemaBeanFactory() {
        return schemaBeanFactory;
    }
    /**
     * Stores the factory and, when it is a Spring application context or a configurable bean
     * factory, registers this schema as the value injected wherever a DFSchema dependency is
     * wanted.
     */
    public final void setSchemaBeanFactory(ListableBeanFactory schemaBeanFactory){
        this.schemaBeanFactory = schemaBeanFactory;

        //fix the lack of injection of schema bean
        ConfigurableListableBeanFactory f = null;
        // A GenericApplicationContext is not itself a ConfigurableListableBeanFactory, so its
        // inner factory is fetched; that inner factory is the one that accepts resolvable
        // dependencies.
        if(schemaBeanFactory instanceof GenericApplicationContext){
            f = ((ConfigurableApplicationContext) schemaBeanFactory).getBeanFactory();
        } else if(schemaBeanFactory instanceof ConfigurableListableBeanFactory){
            f = (ConfigurableListableBeanFactory) schemaBeanFactory;
        }
        
        // Other ListableBeanFactory types are stored but get no DFSchema registration.
        if(f != null){
            f.registerResolvableDependency(DFSchema.class, this);
        }
    }

    /**
     * May be called once with a non-null provider: null throws IllegalArgumentException and a
     * second call throws IllegalStateException. The handle is created only if the id is already
     * set, so a schema without an id keeps a null getHandle().
     */
    public final void setSchemaProvider(DFSchemaProvider schemaProvider) {
        if(schemaProvider == null){
            throw new IllegalArgumentException("schema provider cannot be null.");
        }
        if(this.schemaProvider != null){
            throw new IllegalStateException("wrong call of setupRoles()");
        }
        this.schemaProvider = schemaProvider;
        if(getId() != null){
            schemaHandle = DBItemHandle.create(schemaProvider, this);
        }
    }

    /**
     * Comes from the metadata cache; other lookups here use it to qualify unqualified table names
     * and to pick the schema that owns system tables.
     */
    @Override
    public String getDefaultDBSchemaName() {
        return dbItemsCache.getDefaultSchema();
    }
    public final DBItemsCache getDBItemsCache() {
        return dbItemsCache;
    }

    public DDLService getDDLService() {
        return ddlService;
    }

    public DBDatabaseInfo getDBInfo() {
        return dbInfo;
    }

    /**
     * These limits come straight from the database info and are the bounds for generated column,
     * table and index names.
     */
    public final int getMaxColumnNameLength() {
        return dbInfo.getMaxColumnNameLength();
    }
    public final int getMaxTableNameLength() {
        return dbInfo.getMaxTableNameLength();
    }
    public final int getMaxIndexNameLength() {
        return dbInfo.getMaxIndexNameLength();
    }

    public final DatabasePlatform getDatabasePlatform() {
        return dbManager.getDatabasePlatform();
    }

    /**
     * Package-private lookup by qualified name; it hands schema and table to the cache separately,
     * while the public overload builds a combined string first.
     */
    final TableSetInfo getTableSetInfo(SchemaQualifiedName joinTable) {
        return dbItemsCache.getTableSetInfo(joinTable.getSchema(), joinTable.getTable());
    }

    /**
     * Allowed only while the schema lockable is unlocked, otherwise IllegalStateException; the
     * flag itself is kept by the data provider.
     */
    public final void setupDmlRole(boolean dmlEditorRole) {
        if(globalLockable.isLocked()){
            throw new IllegalStateException("wrong call of setupRoles()");
        }
        dataProvider.setDmlEditorRole(dmlEditorRole);
    }

    /**
     * Passing false swaps in an always-locked lockable with a read-only message; passing true
     * leaves the current lockable unchanged, so this method never turns a read-only schema back to
     * editable.
     */
    public final void setupDdlRole(boolean ddlEditorRole) {
        if(!ddlEditorRole) {
            globalLockable = new AlwaysLockedLockable("Schema read-only",
                    org.openide.util.NbBundle.getMessage(DBSchemaImpl.class, "MSG_ForeverLockedDDL"));
        }
    }

    /**
     * Stores the manager, registers the schema and the persistence as capabilities, and builds
     * value-generator factories by what the database supports. The array order is sequence,
     * auto-increment, row id (Oracle only), GUID, then null. Example: a non-Oracle database
     * listing SEQUENCES as unsupported yields auto-increment, GUID, null.
     */
    public final void init(DBSchemaPersistence persistence, DBSchemaManager manager){
        this.dbManager = manager;
        addCapability(this);
        this.addCapability(persistence);

        final List<DFValueGenerator.Factory> factories = new ArrayList<DFValueGenerator.Factory>();

        // The sequence factory needs the platform from the manager, which is why the manager is
        // stored first.
        if(!dbInfo.getUnsupportedDatabaseOperations().contains(DBDatabaseInfo.DatabaseOperation.SEQUENCES)) {
            final SequenceValueGenerator.Factory factory = new SequenceValueGenerator.Factory(dbManager.getDatabasePlatform());
            factories.add(factory);
            // The sequence and auto-increment entries use fixed key strings rather than class
            // names, so lookups must use exactly these strings.
            allValueGeneratorFactories.put("OracleSequence", factory);
        }

        if(!dbInfo.getUnsupportedDatabaseOperations().contains(DBDatabaseInfo.DatabaseOperation.AUTOINCREMENT)) {
            final AutoValueGenerator.Factory factory = new AutoValueGenerator.Factory();
            factories.add(factory);
            allValueGeneratorFactories.put("AutoIncrementOrIdentity", factory);
        }

        if (dbInfo.getDBType() == DBType.ORACLE) {
            final RowIdValueGenerator.Factory factory = new RowIdValueGenerator.Factory();
            factories.add(factory);
            allValueGeneratorFactories.put(RowIdValueGenerator.class.getSimpleName(), factory);
        }

        final GuidValueGenerator.Factory factory = new GuidValueGenerator.Factory();
        factories.add(factory);
        allValueGeneratorFactories.put(GuidValueGenerator.class.getSimpleName(), factory);

        // The null factory in the array is a separate instance from the one registered under its
        // class name below.
        factories.add(new NullValueGenerator.Factory());

        this.dbSpecificValueGeneratorFactories = factories.toArray(
                new DFValueGenerator.Factory[factories.size()]);

        // These two registry entries are not part of the array, so they are reachable only by name
        // through getValueGeneratorFactory.
        allValueGeneratorFactories.put("JChemBase", new JChemBaseValueGenerator.Factory());
        allValueGeneratorFactories.put(NullValueGenerator.class.getSimpleName(),
                new NullValueGenerator.Factory());
        // Filtered-data-tree and index capabilities are added after the generators, both built
        // from this schema.
        this.addCapability(DataTreeAccessor.getDefault().createFilteredDataTreesCapability(this));
        this.addCapability(new DBIndexImpl(this));
    }

    public final TableManager getTableManager() {
        return dbManager.getTableManager();
    }
    /**
     * Null when setSchemaProvider ran while the schema had no id, or has not run at all.
     */
    @Override
    public final DFItem.Handle<DFSchema> getHandle() {
        return schemaHandle;
    }
    /**
     * The schema accepts any name; no validation rule applies at this level.
     */
    @Override
    public final DBNameUtils.Validator getNameValidator(){
        return DBNameUtils.VALIDATOR_ACCEPTING_ALL;
    }

    /**
     * Registers with DbConnectionScripts before activating the item tree; invalidate removes that
     * registration.
     */
    public final void activate() {
        DbConnectionScripts.registerSchema(this);
        activateItem();
}

    @Override
    public final void invalidate() {
        super.invalidate();
        DbConnectionScripts.unregisterSchema(this);
    }

    @Override
    protected final void invalidateSubitems() {
        List<DFItem> items = Lists.newArrayList();
        items.addAll(dataTrees.getItems());
        items.addAll(relationships.getItems());
        items.addAll(entities.getItems());
        for(DFItem item : items) {
            item.invalidate();
        }
    }
    /**
     * shutdown stops new submissions while letting already queued tasks run; the manager is then
     * closed and the schema invalidated.
     */
    public final void close() {
        executors.shutdown();
        dbManager.close();
        invalidate();
    }

    public final DBSchemaManager getDBSchemaManager(){
        return dbManager;
    }

    @Override
    public final void activateItem() {
        super.activateItem();
        List<DFItem> ens= new ArrayList<DFItem>();
        ens.addAll(getEntities().getItems());
        ens.addAll(getDataTrees().getItems());
        ens.addAll(getRelationships().getItems());
        ens.addAll(getScripts().getItems()); //activate scripts (event-listeners)

        for(DFItem en : ens){
            if(en instanceof DBItemAbstractImpl){
                ((DBItemAbstractImpl)en).activateItem();
            }
        }
    }

    /**
     * Names come back schema-qualified across all schemas known to the cache.
     */
    public String[] getAllTableNames() {
        return dbItemsCache.getAllSchemaPlusTableNames(true);
    }
    @Override
    public String[] getAllTableNames(String dbSchemaName) {
        return dbItemsCache.getAllTableNames(dbSchemaName, true);
    }
    public final String[] getAllViewNames() {
        return dbItemsCache.getAllViewNames(getDefaultDBSchemaName(), true);
    }
    public final String[] getAllViewNames(String dbSchemaName) {
        return dbItemsCache.getAllViewNames(dbSchemaName, true);
    }
    /**
     * The name is qualified with the default DB schema through
     * SchemaQualifiedName.addSchemaToTableIfMissing before the cache lookup.
     */
    public final DBTableInfo getTableInfo(String schemaPlusTable) {
        String spt = SchemaQualifiedName.addSchemaToTableIfMissing(getDefaultDBSchemaName(), schemaPlusTable);
        return dbItemsCache.getTableInfo(spt);
    }
    @Override
    public final DBTableInfo getTableInfo(SchemaQualifiedName schemaPlusTable) {
        return getTableInfo(schemaPlusTable.getSchema(), schemaPlusTable.getTable());
    }

    public final DBTableInfo getTableInfo(String dbSchemaName, String tableName) {
        return dbItemsCache.getTableInfo(dbSchemaName, tableName);
    }

    @Override
    public final DFContainer<DFEntity> getEntities() {
        return entities;
    }
    @Override
    public final DFContainer<DFRelationship> getRelationships() {
        return relationships;
    }
    @Override
    public final DFContainer<DFDataTree> getDataTrees() {
        return dataTrees;
    }
    public final DFContainer<DFVisibilityRestriction> getVisibilityRestrictions(){
        return visibilityRestrictions;
    }
    /**
     * Indexes by id; a second item with the same id replaces the first in the map.
     */
    final void handleItemAdded(DFItem item) {
        allItemsInSchema.put(item.getId(), item);
    }
    /**
     * Removing an id that is not indexed leaves the map unchanged.
     */
    final void handleItemRemoved(String id) {
        allItemsInSchema.remove(id);
    }
    /**
     * Returns null both for an unknown id and for an item of another type; isInstance is false for
     * null, so a missing id never reaches the cast.
     */
    @SuppressWarnings("unchecked")
    public final <E extends DFItem> E findItemById(String id, Class<E> type) {
        DFItem item = allItemsInSchema.get(id);
        if(type.isInstance(item)) {
            return (E) item;
        } else {
            return null;
        }
    }

    public final DBLockingUtilities.LockableEx getGlobalLockable() {
        return globalLockable;
    }
    public final DBLockingUtilities.LockableEx getGlobalUserLockable() {
        return globalUserLockable;
    }
    /**
     * A null item or one with an owner capability gets the editable user lockable; any item
     * without that capability gets the always-locked lockable for other users' objects.
     */
    public DBLockingUtilities.LockableEx getGlobalUserLockable(
            DFItem item) {
        if(item == null){
            return globalUserLockable;
        }
        DFSharedObjectOwnerCapability ownerCap =
                DIFUtilities.findCapability(
                item, DFSharedObjectOwnerCapability.class);
        return ownerCap == null ? globalUserLockableForOtherUsers : globalUserLockable;
    }

    /**
     * Prefers the name from DIFUtilities.getIJCUsername and falls back to the manager's
     * authenticated user only when that is null.
     */
    public final String getUsername() {
        String user = DIFUtilities.getIJCUsername(this);
        if(user == null){
            user = getDBSchemaManager().getAuthenticatedUsername();
        }
        return user;
    }

    @Override
    public final DFSchemaDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * A table is owned when it is a system table with no schema or the default schema, or when it
     * is the join table of a many-to-many relationship. Example: with system table X and default
     * schema S, both S.X and unqualified X are claimed, while OTHER.X is claimed only as a join
     * table.
     */
    public boolean claimTableOwnership(SchemaQualifiedName tableName) {
        if(tableName.getSchema() == null
                || tableName.getSchema().equalsIgnoreCase(getDefaultDBSchemaName())) {
            boolean claimed = systemTables.contains(tableName.getTable());
            if(claimed) {
                return true;
            }
        }
        final List<DFRelationship> rels = getRelationships().getItems();
        for (DFRelationship r : rels) {
            // Only many-to-many relationships have a join table to compare.
            if(r.getForward().getType() != DFRelationship.Type.MANY_TO_MANY) {
                continue;
            }
            // The join table is matched by schema and name through
            // SchemaQualifiedName.equals(schema, table).
            final DBRelationshipMtoN cap = DIFUtilities.findCapability(r, DBRelationshipMtoN.class);
            if(tableName.equals(cap.getJoinTableSchema(), cap.getJoinTableName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getType() {
        return "IJC_Default_Implementation_v1_DBSchema";
    }

    public final DBType getDatabaseType(){
        return getDBInfo().getDBType();
    }

    @Override
    public final DFContainerAccess<DFDataTree> getDataTreeAccess() {
        return dataTrees;
    }

    @Override
    public final DFContainerAccess<DFVisibilityRestriction> getVisibilityRestrictionsAccess() {
        return visibilityRestrictions;
    }

    @Override
    public final DFContainerAccess<DFRelationship> getRelationshipAccess() {
        return relationships;
    }

    /**
     * Relies on the entity's field container also implementing DFContainerAccess; the cast is
     * unchecked.
     */
    @Override
    public final DFContainerAccess<DFField> getFieldAccess(DFEntity entity) {
        return (DFContainerAccess<DFField>) entity.getFields();
    }

    @Override
    public final DFContainerAccess<DFEntity> getEntityAccess() {
        return entities;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final DFContainerAccess<DFView> getViewAccess(DFDataTree tree) {
        return (DFContainerAccess<DFView>) tree.getViews();
    }

    @Override
    public final DFContainerAccess<DFList> getListAccess(DFEntity entity) {
        return (DFContainerAccess<DFList>) entity.getLists();
    }

    @Override
    public final DFContainer<DFScript> getScripts() {
        return scripts;
    }

    public final DFContainerAccess<DFScript> getScriptAccess() {
        return scripts;
    }

    @Override
    public final DFSchema getSchema() {
        return this;
    }

    /**
     * A table the schema claims is never standard even if its table set is a StandardTableSetInfo;
     * otherwise the answer is the class of the cached table set.
     */
    public boolean isStandardTable(String dbSchemaName, String name) {
        if (claimTableOwnership(new SchemaQualifiedName(dbSchemaName, name))){
            return false;
        }
        return getTableSetInfo(dbSchemaName, name) instanceof StandardTableSetInfo;
    }

    /**
     * The cache is keyed by the combined string from SchemaQualifiedName.schemaPlusTable.
     */
    public final TableSetInfo getTableSetInfo(String dbSchemaName, String name) {
        String spt = SchemaQualifiedName.schemaPlusTable(dbSchemaName, name);
        return dbItemsCache.getTableSetInfo(spt);
    }

    public final Set<DBDatabaseInfo.DatabaseOperation> getUnsupportedDatabaseOperations() {
        return dbInfo.getUnsupportedDatabaseOperations();
    }

    public final Set<String> getSystemTables() {
        return systemTables;
    }

    /**
     * Returns used DB schemas other than the default. The list is copied before removal, so the
     * cache's list is unchanged; List.remove drops only the first entry equal case-sensitively.
     * Example: used [S, A, B] with default S gives [A, B]; with no default, all used schemas come
     * back.
     */
    @Override
    public final String[] getExtraSchemas(){
        String defaultSchema = getDefaultDBSchemaName();
        if (defaultSchema != null) {
            List<String> usedSchemas = new ArrayList<String>(getDBItemsCache().getUsedSchemas());
            usedSchemas.remove(defaultSchema);
            return usedSchemas.toArray(new String[usedSchemas.size()]);
        }
        List<? extends String> usedSchemas = getDBItemsCache().getUsedSchemas();
        return usedSchemas.toArray(new String[usedSchemas.size()]);
    }
    public final String[] getAllSchemas(){
        List<? extends String> allSchemas = getDBItemsCache().getAllSchemas();
        return allSchemas.toArray(new String[allSchemas.size()]);
    }
    public final Set<String> getManagedTables() {
        return getManagedTables(getDefaultDBSchemaName());
    }
    /**
     * Collects cached infos of managed tables, default schema first, then each used schema, into a
     * HashSet, so duplicates collapse by DBTableInfo equality; tables absent from the cache are
     * logged at FINE and skipped.
     */
    @Override
    public final Set<DBTableInfo> getAllManagedTableInfos() {
        Set<DBTableInfo> tables = new HashSet<DBTableInfo>();
        for (String tableName : getManagedTables(getDefaultDBSchemaName())) {
            DBTableInfo tableInfo = dbItemsCache.getTableInfo(getDefaultDBSchemaName(), tableName);
            if (tableInfo == null) {
                LOG.log(Level.FINE, "Cannot find table info for :{0}",
                        SchemaQualifiedName.schemaPlusTable(getDefaultDBSchemaName(), tableName));
                continue;
            }
            tables.add(tableInfo);
        }
        for (String schema : dbItemsCache.getUsedSchemas()) {
            for (String tableName : getManagedTables(schema)) {
                DBTableInfo tableInfo = dbItemsCache.getTableInfo(schema, tableName);
                if (tableInfo == null) {
                    LOG.log(Level.FINE, "Cannot find table info for :{0}",
                            SchemaQualifiedName.schemaPlusTable(schema, tableName));
                    continue;
                }
                tables.add(tableInfo);
            }
        }
        return tables;
    }
    /**
     * Builds a case-insensitive set of table names the model owns in one DB schema: entity tables,
     * many-to-many join tables and, for the default schema or null, the system tables.
     */
    public Set<String> getManagedTables(String dbSchemaName) {
        CaseInsensitiveSet set = new CaseInsensitiveSet();

        //ezek definiálják a példányosított táblákat:
        for(DFEntity dfe: getEntities().getItems()) {
            DBEntityCapability dbe =
                    DIFUtilities.findCapability(dfe, DBEntityCapability.class);
            // Entities without a DBEntityCapability add no tables.
            if(dbe != null){
                for (DBTableInfo table : dbe.getTableInfos()) {
                    String tableSchema = table.getSchema();
                    // A table without a schema counts for every schema name asked, so an
                    // unqualified table A is listed for S1 and S2 alike.
                    if(tableSchema == null || tableSchema.equalsIgnoreCase(dbSchemaName)){
                        set.add(table.getName());
                    }
                }
            }
        }

        //ezek definiálják a belső kapcsolótáblákat (N-M esetek)
        for(DFRelationship rel: getRelationships().getItems()){
            DBRelationshipMtoN mnrel =
                    DIFUtilities.findCapability(rel, DBRelationshipMtoN.class);
            // Relationships without the many-to-many capability add nothing; a join table with no
            // schema counts for every schema asked, as with entity tables.
            if(mnrel != null){
                if(mnrel.getJoinTableSchema() == null || mnrel.getJoinTableSchema().equalsIgnoreCase(dbSchemaName)){
                    set.add(mnrel.getJoinTableName());
                }
            }
        }

        //if dbSchemaName is null or equals to the default DBSchemaName add the
        //system tables as well (these can only be from the default DBSchemaName)
        if(dbSchemaName == null || dbSchemaName.equalsIgnoreCase(getDefaultDBSchemaName())){
            set.addAll(getSystemTables());
        }
        return set;
    }

    /**
     * Lists every cached table, not only managed ones, default schema first then each used schema;
     * unlike getAllManagedTableInfos it throws IllegalStateException when the cache names a table
     * it has no info for.
     */
    @Override
    public final DBTableInfo[] getAllTableInfos() {
        List<DBTableInfo> tables = new ArrayList<DBTableInfo>();
        for(String table: dbItemsCache.getAllTableNames(getDefaultDBSchemaName(), true)) {
            DBTableInfo tableInfo = dbItemsCache.getTableInfo(getDefaultDBSchemaName(), table);
            if(tableInfo == null) {
                throw new IllegalStateException("Missing table info for "
                        + getDefaultDBSchemaName() + "." + table);
            }
            tables.add(tableInfo);
        }
        for(String schema: dbItemsCache.getUsedSchemas()){
            for(String table: dbItemsCache.getAllTableNames(schema, true)) {
                DBTableInfo tableInfo = dbItemsCache.getTableInfo(schema, table);
                if(tableInfo == null) {
                    throw new IllegalStateException("Missing table info for "
                            + schema + "." + table);
                }
                tables.add(tableInfo);
            }
        }
        return tables.toArray(new DBTableInfo[tables.size()]);
    }

    /**
     * Same walk as getAllTableInfos but over view names, default schema first, then each used
     * schema.
     */
    @Override
    public final DBTableInfo[] getAllViewInfos() {
        List<DBTableInfo> views = new ArrayList<DBTableInfo>();
        for(String view: dbItemsCache.getAllViewNames(getDefaultDBSchemaName(), true)) {
            views.add(dbItemsCache.getTableInfo(getDefaultDBSchemaName(), view));
        }
        for(String schema: dbItemsCache.getUsedSchemas()){
            for(String view: dbItemsCache.getAllViewNames(schema, true)) {
                views.add(dbItemsCache.getTableInfo(schema, view));
            }
        }
        return views.toArray(new DBTableInfo[views.size()]);
    }
    public final DFLockable getLockable() {
        return getGlobalLockable();
    }

    public final DFLockable getUserLockable() {
        return getGlobalUserLockable();
    }

    /**
     * Delegates to getGlobalUserLockable(DFItem), so the item's ownership decides which lockable
     * it gets.
     */
    public final DFLockable getUserLockable(DFUserItem item) {
        return getGlobalUserLockable(item);
    }

    public final DFSchemaProvider getSchemaProvider() {
        return schemaProvider;
    }

    public final SchemaQualifiedName[] getConstraintNames(){
        return dbItemsCache.getConstraintNames();
    }

    /**
     * Does nothing when the parent data tree is not found; otherwise removes the view by id from
     * that tree's view container.
     */
    private void removeViewInfoFromModel(ViewConfigInfo viewInfo, String parentID,
            DFEnvironmentRW env) {
        DFDataTree dataTree = dataTrees.findItemById(parentID);
        if(dataTree != null){
            ((DFContainerAbstractImpl)dataTree.getViews())
                .removeFromContainer(viewInfo.getId());
        }
    }

    /**
     * Hands the new DTO to the data tree found by the old DTO's id.
     */
    private void updateDataTreeInfoFromModel(DataTreeInfo old, DataTreeInfo nue) {
        DBItemAbstractImpl dt = (DBItemAbstractImpl) dataTrees.findItemById(old.getId());
        dt.handleChanges(nue);
    }

    /**
     * The assertion fires only with assertions enabled; the view is then updated through the
     * shared helper inside the parent tree's view container.
     */
    final void updateViewInfoFromModel(ViewConfigInfo old, ViewConfigInfo nue,
            String dataTreeId, DFEnvironmentRW env) {
        DFDataTree dataTree = dataTrees.findItemById(dataTreeId);
        assert dataTree != null : "Can't find '" + dataTreeId + "' datatree when updating views info: old=[" + old + "], nue=[" + nue + "]";
        updateCustomItemInfoFromModel(old.getId(), ((DFContainerAbstractImpl) dataTree.getViews()), nue, env);
    }
    private void updateQueryInfoFromModel(QueryInfo old, QueryInfo nue,
            String dataTreeId, DFEnvironmentRW env) {
        DFDataTree dataTree = dataTrees.findItemById(dataTreeId);
        assert dataTree != null;
        updateCustomItemInfoFromModel(old.getId(), ((DFContainerAbstractImpl) dataTree.getQueries()), nue, env);
    }
    /**
     * A script's parent is the schema itself when parentId equals the schema id, otherwise a data
     * tree; both expose scripts through DFScriptParent.
     */
    private void updateScriptInfoFromModel(ScriptInfo old, ScriptInfo nue,
            String parentId, DFEnvironmentRW env) {
        Object schema;

        if(parentId.equals(getSchema().getId())) {
            schema = getSchema();
        } else {
            schema = dataTrees.findItemById(parentId);
        }
        assert(schema != null);
        updateCustomItemInfoFromModel(
                old.getId(),
                ((DFContainerAbstractImpl) ((DFScriptParent) schema).getScripts()),
                nue,
                env);
    }
    /**
     * The list is looked up inside the entity named by entityId, which comes from the change's
     * parent id.
     */
    private void updateListInfoFromModel(ListInfo old, ListInfo nue,
            String entityId, DFEnvironmentRW env) {
        DFEntity entity = entities.findItemById(entityId);
        assert entity != null;
        updateCustomItemInfoFromModel(old.getId(), ((DFContainerAbstractImpl) entity.getLists()), nue, env);
    }
    /**
     * Shared by views, queries, scripts and lists: hands the new DTO to the item and, if the item
     * reports itself invalid afterwards, removes it from its container. Unknown item ids are
     * ignored.
     */
    private <T extends AbstractItemConfigInfo> void updateCustomItemInfoFromModel(
            String itemId, DFContainerAbstractImpl<? extends DFUserItem> parentContainer,
            T nue, DFEnvironmentRW env) {
        @SuppressWarnings("unchecked")//just because it's generic
        DBSharedItemAbstractImpl<T> item = (DBSharedItemAbstractImpl<T>)
                parentContainer.findItemById(itemId);
        if(item != null) {
            item.handleChanges(nue, env);
            if(!item.isValid()) {
                parentContainer.removeFromContainer(itemId);
            }
        }
    }
    /**
     * Update schema-level properties in the data model.
     */
    private void updateSchemaInfoFromModel(
            SchemaInfo old, SchemaInfo nue, DFEnvironmentRW env) {
        // The cache is told the new DB schema list, with the platform from the manager, only when
        // the list differs; the rest of the DTO reaches handleChanges either way.
        if (!old.getDbSchemas().equals(nue.getDbSchemas())) {
            dbItemsCache.setUsedSchemas(getDatabasePlatform(), nue.getDbSchemas());
        }
        handleChanges(nue);
    }
    /**
    * Tracks entity changes from backend
    */
    private void updateEntityInfoFromModel(
            AbstractEntityInfo<?, ?> old, AbstractEntityInfo<?, ?> nue) {
        DBItemAbstractImpl ent = (DBItemAbstractImpl) entities.findItemById(old.getId());
        // An entity id that is no longer in the container is ignored here.
        if(ent != null){
            ent.handleChanges(nue);
        }
    }
    /**
     * A missing entity or field is logged at WARNING and skipped instead of throwing, so the
     * remaining changes still apply.
     */
    private void updateFieldInfoFromModel(
            AbstractFieldInfo<?> old, AbstractFieldInfo<?> nue, String entityId) {
        DFEntity ent = entities.findItemById(entityId);
        if(ent == null){
            LOG.log(Level.WARNING,
                    "Failed to find entity with ID={0} as owner of field ID={1}",
                    new Object[]{entityId, old.getId()});
            return;
        }
        DBItemAbstractImpl fld = (DBItemAbstractImpl)
                ent.getFields().findItemById(old.getId());
        if(fld == null){
            LOG.log(Level.WARNING, "Failed to find field with ID={0} = cannot update", old.getId());
            return;
        }
        fld.handleChanges(nue);
    }
    /**
     * Copies nothing from the DTO; it only clears the cache of the addressed field's pick list
     * when that field uses one, logging a warning otherwise.
     */
    private void updateFieldPickListFromModel(FieldPickListDto fieldDto) {
        final String entityId = fieldDto.getEntityId();
        final String fieldId = fieldDto.getFieldId();
        final DFEntity ent = entities.findItemById(entityId);
        if(ent == null){
            LOG.log(Level.WARNING,
                    "Failed to find entity with ID={0} as owner of field ID={1}",
                    new Object[]{entityId, fieldId});
            return;
        }
        final DBItemAbstractImpl field = (DBItemAbstractImpl) ent.getFields().findItemById(fieldId);
        if (field != null) {
            final DFFieldPickListCapability pickListCap = DFFieldPickListCapability.getPickListIfUsed((DFField) field);
            if(pickListCap != null) {
                pickListCap.clearCache(true);
            } else {
                LOG.log(Level.WARNING, "Failed to get pick list from {0} - cannot update", field);
            }
        } else {
            LOG.log(Level.WARNING, "Failed to find field with ID={0} = cannot update", fieldId);
        }
    }
    /**
     * Hands the new DTO to the relationship found by the old DTO's id.
     */
    private void updateRelationshipInfoFromModel(RelationshipInfo old, RelationshipInfo nue) {
        DBItemAbstractImpl rel = (DBItemAbstractImpl) relationships.findItemById(old.getId());
        rel.handleChanges(nue);
    }

    /**
     * Defaults to EAGER when the attribute is absent; valueOf throws IllegalArgumentException if
     * the stored name is not a constant.
     */
    public final SchemaInfo.PerformanceMode getPerformanceMode(){
        SchemaInfo.PerformanceMode performanceMode = SchemaInfo.PerformanceMode.EAGER;
        String xattribute = getXAttributesImpl().getXAttribute(XATTR_SCHEMA_INIT_MODE);
        if(xattribute != null){
            performanceMode = SchemaInfo.PerformanceMode.valueOf(xattribute);
        }
        return performanceMode;
    }
    public final SchemaInfo.PerformanceMode getPreviousPerformanceMode(){
        SchemaInfo.PerformanceMode performanceMode = SchemaInfo.PerformanceMode.EAGER;
        String xattribute = getXAttributesImpl().getXAttribute(XATTR_SCHEMA_PREV_INIT_MODE);
        if(xattribute != null){
            performanceMode = SchemaInfo.PerformanceMode.valueOf(xattribute);
        }
        return performanceMode;
    }
    /**
     * The caller's lock must pass the schema lockable's check. On a real change both attributes
     * are written before caching is switched. Example: LAZY to CACHING stores CACHING and LAZY,
     * then switchCaching(true); CACHING to EAGER calls switchCaching(false); EAGER to LAZY only
     * writes the attributes.
     */
    public final void setPerformanceMode(
            SchemaInfo.PerformanceMode newMode, DFEnvironmentRW env) {
        globalLockable.checkLock(env.getLock());
        SchemaInfo.PerformanceMode oldMode = getPerformanceMode();
        if(oldMode != newMode){
            getXAttributesImpl().putXAttribute(XATTR_SCHEMA_INIT_MODE,
                    newMode.name(), env);
            getXAttributesImpl().putXAttribute(XATTR_SCHEMA_PREV_INIT_MODE,
                    oldMode.name(), env);

            if(oldMode == SchemaInfo.PerformanceMode.CACHING){
                //was set to cached mode, let's bring it back
                switchCaching(false, env);
            } else if(newMode == SchemaInfo.PerformanceMode.CACHING){
                //if was in LAZY or EAGER mode, we need to set to cached mode
                switchCaching(true, env);
            }
        }
    }
    /**
     * Builds one update-entity operation per entity whose DTO is an EntityInfo, with caching
     * toggled, and applies them all in one call; other entity DTO types are left out.
     */
    private void switchCaching(boolean caching, DFEnvironmentRW env) {
        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
        for (DFEntity entity : getEntities().getItems()) {
            AbstractEntityInfo aei = ((DBEntityAbstractImpl)entity).getXmlBean();
            if (aei instanceof EntityInfo) {
                EntityInfo oldInfo = (EntityInfo) aei;
                // When caching is turned on, the old DTO's lazy table infos are updated before the
                // cached copy of the DTO is made.
                if(caching){//lazy loading first if we switch from lazy or eager
                    oldInfo.getTableSet().updateLazyTableInfos();
                }
                EntityInfo newInfo = oldInfo.updateCaching(caching);
                ops.add(OperationDefinitionFactory.updateEntity(getSchema().getId(),
                        oldInfo, newInfo));
            }
        }
        // An empty operation list is not sent to the DDL service.
        if (!ops.isEmpty()) {
            applyOperations(ops, env);
        }
        // After enabling caching the schema lockable becomes always locked, so further DDL through
        // this schema is refused; switching caching off leaves whatever lockable is current.
        if(caching){
            LOG.log(Level.INFO, "Performance mode was set to caching. Locking schema to prevent DDL changes.");
            globalLockable = new AlwaysLockedLockable("Schema read-only (Caching ON)",
                    org.openide.util.NbBundle.getMessage(DBSchemaImpl.class, "MSG_ForeverLockedDDL_Caching"));
        }
    }

    /**
     * Fires a supplementalTables property change with null old and new values; the property name
     * alone is the signal.
     */
    public final void notifySupplementalTablesChanged() {
        firePropertyChange("supplementalTables", null, null);
    }

    /**
     * Adds the schema provider to the base class's comma-separated toString properties.
     */
    @Override
    protected final void addCommaSeparatedPropsForToString(StringBuilder buf) {
        super.addCommaSeparatedPropsForToString(buf);
        buf.append(",provider=");
        buf.append(schemaProvider);
    }

    /**
     * Reacts only to xAttributes changes: when the new map's XATTR_SCHEMA_LOG value reads as true
     * ignoring case, creates the logging tables for the current platform. A null map or missing
     * key gives the string null, which reads false.
     */
    private final PropertyChangeListener xattrsTracker = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            final String name = evt.getPropertyName();
            if ("xAttributes".equals(name)) {
                final Map<?, ?> xattrs = (Map<?, ?>) evt.getNewValue();
                final Object xattrSchemaLogging = xattrs == null ? null : xattrs.get("XATTR_SCHEMA_LOG");
                final boolean turnLoggingOn = Boolean.valueOf(String.valueOf(xattrSchemaLogging));
                if (turnLoggingOn) {
                    // getDatabasePlatform goes through the manager, so this path depends on init
                    // having stored it.
                    final IjcLoggingDao dao = IjcSchemaDaoFactory.getInstance().createIjcLoggingDao(getDatabasePlatform());
                    try {
                        dao.createTables();
                    } catch (RuntimeException r) {
                        // A runtime failure is rethrown with a localized message attached, so the
                        // property change that triggered it fails.
                        throw Exceptions.<RuntimeException>attachLocalizedMessage(r,
                            org.openide.util.NbBundle.getMessage(DBSchemaImpl.class, "MSG_CannotCreateLoggingTables"));
                    }
                }
            }
        }
    };

    /**
     * TABLE returns the array built in init itself, not a copy, so callers must not change it;
     * VIEW gets only the registered null factory; any other type gets an empty array.
     */
    public DFValueGenerator.Factory[] getStandardValueGeneratorFactories(DBTableInfo.Type tableType) {
        switch (tableType) {
            case TABLE:
                return dbSpecificValueGeneratorFactories;
            case VIEW:
                return new DFValueGenerator.Factory[]{allValueGeneratorFactories.get(NullValueGenerator.class.getSimpleName())};
            default:
                //other table types have no standard value generator factories
                return new DFValueGenerator.Factory[0];
        }
    }

    /**
     * A plain map read that returns null for a name not registered in init.
     */
    public final DFValueGenerator.Factory getValueGeneratorFactory(final String type) throws DataAccessException {
        return allValueGeneratorFactories.get(type);
    }

    /**
     * The factory builds its options from params before creating the instance; createArtifacts and
     * env are passed through. The type must be registered, because the looked-up factory is
     * dereferenced directly.
     */
    public final DFValueGenerator createValueGenerator(
            final String type, final Properties params,
            boolean createArtifacts, final DFEnvironmentRW env) throws DataAccessException {
        final DFValueGenerator.Factory f = getValueGeneratorFactory(type);
        return f.createInstance(f.createOptions(params), createArtifacts, env);
    }

    /**
     * Wraps the single operation in a one-element list and takes the same path as applyOperations.
     */
    public Map<String, DFItem> applyOperation(OperationDefinition op, DFEnvironmentRW env) {
        return applyOperations(Collections.singletonList(op), env);
    }
    /**
     * Synchronous: the DDL service runs the operations with the env's feedback, then the returned
     * description is replayed into the model under the apply monitor. The result maps ids of newly
     * created items to the items.
     */
    public final Map<String, DFItem> applyOperations(
            List<OperationDefinition> ops, DFEnvironmentRW env) {
        InvocationDescription desc = getDDLService().performOperations(ops, env.getFeedback());
        return applyModelChangesWithNotify(desc, env);
    }

    /**
     * Same path for an already described change set; the description is replaced by what the DDL
     * service returns before it is applied.
     */
    public Map<String, DFItem> applyChanges(
            InvocationDescription desc, DFEnvironmentRW env){
        desc = getDDLService().performChanges(desc, env.getFeedback());
        return applyModelChangesWithNotify(desc, env);
    }

    public final void applyAsyncOperation(OperationDefinition op, DFEnvironmentRW env){
        applyAsyncOperations(Collections.singletonList(op), env);
    }
    /**
     * Queues the operations on the schema's single executor thread and returns at once; the future
     * is registered with DFFeedbackTasks against the caller's feedback.
     */
    public final void applyAsyncOperations(
            final List<OperationDefinition> ops, final DFEnvironmentRW env){
        final DFFeedback feedback = env.getFeedback();
        final DFLock originalLock = env.getLock();
        final Future<?> task = executors.submit(new Runnable(){
            @Override
            public void run() {
                // The DDL call runs before any lock is taken, so a lock is held only while the
                // model is updated.
                InvocationDescription desc = DBSchemaImpl.this.getDDLService().performOperations(ops, feedback);
                DFLock lock = null;
                // The caller's lock may have been released by the time the task runs; then the
                // task blocks for a fresh schema lock tied to the feedback id. If it is still
                // valid, no new lock is taken.
                if(!originalLock.isValid()) {
                    try {
                        lock = DFLockables.obtainLockBlocking(getLockable(), feedback.getId());
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag and gives up the model update; DDL work
                        // already done is not replayed into the model.
                        Thread.currentThread().interrupt();
                        LOG.log(Level.SEVERE, "Cannot obtain schema lock. Thread interrupted.", ex);
                        return;//we give up
                    }
                }

                try {
                    // The read-write environment wraps env with the new lock, which is null when
                    // the caller's lock was still valid.
                    DFEnvironmentRW envRw = EnvUtils.createRWFromRO(env, lock);
                    applyModelChangesWithNotify(desc, envRw);
                } finally {
                    // Only a lock obtained inside this task is released here.
                    if (lock != null) {
                        lock.release();
                    }
                }
            }
        });

        //to have feedback to task
        DFFeedbackTasks.getInstance().registerTask(feedback, task);
    }

    //applies model changes and, if schema refresh is configured, refreshes the schema on the server
    private Map<String, DFItem> applyModelChangesWithNotify(InvocationDescription desc,
            DFEnvironmentRW env) {

        Map<String, DFItem> retVal;
        // Holding one monitor across both the model update and the server refresh makes each
        // change set finish completely before the next one starts.
        synchronized (applyModelChangesWithNotifyLock) {
                retVal = applyModelChanges(desc, env);
                //schema controlled schema refresh
                SchemaRefreshProperties refreshProps =
                        DIFUtilities.findCapability(this, SchemaRefreshProperties.class);
                // Refresh runs only when a SchemaRefreshProperties capability is present; the two
                // server-service capabilities are passed as found, possibly null.
                if (refreshProps != null) {
                    IJCModificationServerService ijcModificationServerService =
                            DIFUtilities.findCapability(this, IJCModificationServerService.class);
                    IJCServerService ijcServerService =
                            DIFUtilities.findCapability(this, IJCServerService.class);
                    PlexusConnectSchemaRefresh schemaRefresh =
                            new PlexusConnectSchemaRefresh(refreshProps, ijcModificationServerService, ijcServerService);
                    schemaRefresh.refreshSchema(desc);
                }
        }
        return retVal;
    }

    /**
     * Update the in-memory data model in response to an operation (mainly DDL
     * changes).
     */
    private Map<String, DFItem> applyModelChanges(InvocationDescription desc, DFEnvironmentRW env) {
        // A LinkedHashMap keeps created items in the order their changes were applied.
        Map<String, DFItem> instances = new LinkedHashMap<String, DFItem>();
        // Each results list is applied change by change in order; invocation listeners get the
        // whole description once, after every list.
        for(List<ModelChangeDescription> changes : desc.getResults().values()) {
            for (ModelChangeDescription change : changes) {
                LOG.log(Level.INFO, "Applying change for {0}\n", change);
                String parentID = change.getParentID();
                Object old = change.getOldItem();
                Object nue = change.getNewItem();
                // CREATE dispatches on the new object's class and DELETE on the old one's; the
                // first matching instanceof branch wins, so branch order decides for classes that
                // fit several.
                switch(change.getChangeType()) {
                    case CREATE:
                        // Metadata objects (AbstractInfo) go straight into dbItemsCache; model
                        // DTOs go to the add helpers, which record created items in instances.
                        if(nue instanceof AbstractInfo) {
                            ((AbstractInfo)nue).addToModel(parentID, dbItemsCache);
                        } else if(nue instanceof AbstractEntityInfo<?, ?>) {
                            addEntityInfoToModel((AbstractEntityInfo<?, ?>)nue, instances, env);
                        } else if(nue instanceof DataTreeInfo) {
                            addDataTreeInfoToModel((DataTreeInfo) nue, instances, env);
                        } else if(nue instanceof QueryInfo) {
                            addQueryInfoToModel((QueryInfo) nue, instances, env);
                        } else if(nue instanceof ScriptInfo) {
                            addScriptInfoToModel((ScriptInfo) nue, instances, env);
                        } else if(nue instanceof ListInfo) {
                            addListInfoToModel((ListInfo) nue, instances, env);
                        } else if(nue instanceof ViewConfigInfo) {
                            addViewInfoToModel((ViewConfigInfo) nue, instances, env);
                        } else if(nue instanceof AbstractFieldInfo<?>) {
                            addFieldInfoToModel((AbstractFieldInfo<?>)nue, parentID, instances, env);
                        } else if(nue instanceof RelationshipInfo) {
                            addRelationshipToModel((RelationshipInfo)nue, instances, env);
                        } else if(nue instanceof DBSequenceInfo){
                            // nothing to do for sequences
                        } else if(nue instanceof EdgeDto) {
                            // Edges are attached to a vertex of the parent data tree and get no
                            // entry in instances.
                            addEdgeToModel((EdgeDto)nue, parentID, env);
                        } else {
                            // Unsupported types are logged rather than thrown, so the rest of the
                            // list is still applied.
                            LOG.log(Level.WARNING, "Change type currently unsupported for create operation: {0}", nue);
                        }
                        break;
                    case DELETE:
                        if(old instanceof AbstractInfo) {
                            ((AbstractInfo)old).removeFromModel(parentID, dbItemsCache);
                        } else if(old instanceof AbstractEntityInfo<?, ?>) {
                            removeEntityInfoFromModel((AbstractEntityInfo<?, ?>)old);
                        } else if(old instanceof AbstractFieldInfo<?>) {
                            removeFieldInfoFromModel((AbstractFieldInfo<?>)old, parentID, env);
                        } else if(old instanceof DataTreeInfo) {
                            // Data trees and relationships are removed from their containers
                            // directly by id.
                            dataTrees.removeFromContainer(((ItemPersistentInfo) old).getId());
                        } else if(old instanceof ViewConfigInfo) {
                            removeViewInfoFromModel((ViewConfigInfo) old, parentID, env);
                        } else if(old instanceof QueryInfo) {
                            removeQueryInfoFromModel((QueryInfo) old, parentID, env);
                        } else if(old instanceof ScriptInfo) {
                            removeScriptInfoFromModel((ScriptInfo) old, parentID, env);
                        } else if(old instanceof RelationshipInfo) {
                            relationships.removeFromContainer(((ItemPersistentInfo) old).getId());
                        } else if(old instanceof ListInfo) {
                            removeListInfoFromModel((ListInfo) old, parentID, env);
                        } else if(old instanceof EdgeDto) {
                            removeEdgeFromModel((EdgeDto)old, parentID, env);
                        } else{
                            LOG.log(Level.WARNING, "Change type currently unsupported for delete operation: {0}", old);
                        }
                        break;
                    case UPDATE:
                        // Metadata updates are remove-then-add in the cache; table-set and column
                        // updates are afterwards pushed to the entities and fields that use them.
                        if(old instanceof AbstractInfo){
                            AbstractInfo oldInfo = (AbstractInfo) old;
                            oldInfo.removeFromModel(parentID, dbItemsCache);
                            AbstractInfo nueInfo = (AbstractInfo) nue;
                            nueInfo.addToModel(parentID, dbItemsCache);

                            if(old instanceof TableSetInfo) {
                                updateTableSetInfoForEntities((TableSetInfo) old, (TableSetInfo) nue);
                            } else if(old instanceof DBColInfo) {
                                updateColumnInfoForFields((DBColInfo) old, (DBColInfo) nue);
                            }
                        } else if(old instanceof SchemaInfo) {
                            updateSchemaInfoFromModel((SchemaInfo) old, (SchemaInfo) nue, env);
                        } else if(old instanceof AbstractEntityInfo<?, ?>) {
                            updateEntityInfoFromModel((AbstractEntityInfo<?, ?>) old, (AbstractEntityInfo<?, ?>) nue);
                        } else if(old instanceof AbstractFieldInfo<?>){
                            updateFieldInfoFromModel((AbstractFieldInfo<?>)old, (AbstractFieldInfo<?>)nue, parentID);
                        }else if(old instanceof DataTreeInfo) {
                            updateDataTreeInfoFromModel((DataTreeInfo) old, (DataTreeInfo)nue);
                        } else if(old instanceof ViewConfigInfo) {
                            updateViewInfoFromModel((ViewConfigInfo) old, (ViewConfigInfo) nue,
                                    parentID, env);
                        } else if(old instanceof QueryInfo) {
                            updateQueryInfoFromModel((QueryInfo) old, (QueryInfo) nue,
                                    parentID, env);
                        } else if(old instanceof ScriptInfo) {
                            updateScriptInfoFromModel((ScriptInfo) old, (ScriptInfo) nue,
                                    parentID, env);
                        } else if(old instanceof ListInfo) {
                            updateListInfoFromModel((ListInfo) old, (ListInfo) nue,
                                    parentID, env);
                        } else if(old instanceof RelationshipInfo) {
                            updateRelationshipInfoFromModel((RelationshipInfo) old, (RelationshipInfo)nue);
                        } else if(nue instanceof DFSharing) {
                            LOG.log(Level.FINE, "Sharing of {0} updated to {1}.", new Object[]{parentID, nue});
                        } else if(nue instanceof FieldPickListDto) {
                            updateFieldPickListFromModel((FieldPickListDto) nue);
                        } else if(nue instanceof PythonScriptInfo) {
                            LOG.log(Level.FINE,
                                    "Updated Python script {0}.", ((PythonScriptInfo) nue).getId());
                        } else{
                            LOG.log(Level.WARNING, "Change type currently unsupported for update operation: {0}", nue);
                        }
                        break;
                }
            }
            // Model-change listeners are called once per list of changes, after it is applied.
            for (ModelChangeListener listener : operationChangeListeners) {
                listener.operationChange(changes);
            }
        }
        LOG.log(Level.FINE, "Sending : {0} to the listener", desc.toString());
        for(InvocationDescriptionListener listener : invocationListeners){
            listener.invocationDescription(desc);
        }
        return instances;
    }

    /**
     * Matches entities whose schema-qualified name equals the first table name of the old table
     * set and passes both sets to them.
     */
    private void updateTableSetInfoForEntities(TableSetInfo old, TableSetInfo nue) {
        for (DFEntity ety : entities.getItems()) {
            if(ety instanceof DBEntityAbstractImpl){
                DBEntityAbstractImpl impl = (DBEntityAbstractImpl)ety;
                if(impl.getSchemaQualifiedName().equals(old.getTableNames()[0])) {
                    impl.handleUpdateTableSetInfo(old, nue);
                }
            }
        }
    }

    /**
     * Compares column names ignoring case across every field of every entity, table not included.
     * index is the column's position within its field: a field with columns [A, B] updated for B
     * gets index 1.
     */
    private void updateColumnInfoForFields(DBColInfo old, DBColInfo nue) {
        for(DFEntity ety : entities.getItems()) {
            for(DFField fld : ety.getFields().getItems()) {
                if(fld instanceof DBFieldAbstractImpl) {
                    DBFieldAbstractImpl impl = (DBFieldAbstractImpl)fld;
                    int index = 0;
                    for(DBFieldCapability.DBColumn col : impl.getColumns()) {
                        if(col.getColumnName().equalsIgnoreCase(old.getColumnName())) {
                            impl.handleUpdateColInfo(index, old, nue);
                        }
                        ++index;
                    }
                }
            }
        }
    }

    /**
     * Finds the new type with the flag false matching the DTO's impl type and lets its change
     * processor build the relationship; a new type without that interface is logged and skipped.
     */
    private void addRelationshipToModel(
            RelationshipInfo relationshipInfo, Map<String, DFItem> instances, DFEnvironmentRW env) {
        DFNewType<?> nt = DIFUtilities.findAppropriateNewType(getRelationships().getNewTypes(), false,
                relationshipInfo.getImplType());
        if(nt instanceof DFNewTypeChangeProcessor<?, ?>){
            @SuppressWarnings("unchecked")
            DFNewTypeChangeProcessor<DFRelationship, RelationshipInfo> cp =
                    (DFNewTypeChangeProcessor<DFRelationship, RelationshipInfo>)nt;
            DFRelationship rty = cp.applyChangeToModel(relationshipInfo, env);
            instances.put(relationshipInfo.getId(), rty);
        } else {
            LOG.warning("NewType does not implement DFNewTypeChangeProcessor - cannot apply changes to model");
        }
    }

    /**
     * Adds the edge described by the DTO to its data tree.
     */
    private void addEdgeToModel(EdgeDto newEdgeDto, String dataTreeId, DFEnvironmentRW env) {
        DFDataTree dataTree = dataTrees.findItemById(dataTreeId);
        DFEntity entity = entities.findItemById(newEdgeDto.getEntityId());
        DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), entity);
        DFRelationship relationship = getRelationships().findItemById(newEdgeDto.getRelationshipId());
        DFRelationship.Direction direction = DIFUtilities.findDirectionFromOrigin(relationship, entity);
        DataTreeImpl.V v = (DataTreeImpl.V) vertex;
        v.addEdgeInternal(direction, true, env);
    }
    
    /**
     * Resolves vertex and direction as addEdgeToModel does, then removes the first edge of that
     * vertex with the matching direction.
     */
    private void removeEdgeFromModel(EdgeDto edgeDto, String dataTreeId,
            DFEnvironmentRW env) {
        DFDataTree dataTree = dataTrees.findItemById(dataTreeId);
        DFEntity entity = entities.findItemById(edgeDto.getEntityId());
        DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(), entity);
        DFRelationship relationship = getRelationships().findItemById(edgeDto.getRelationshipId());
        DFRelationship.Direction direction = DIFUtilities.findDirectionFromOrigin(relationship, entity);
        DataTreeImpl.V v = (DataTreeImpl.V) vertex;
        DFDataTree.Edge edge = findEdge(vertex, direction);
        v.removeEdgeInternal(edge, env);
    }
    
    /**
     * Returns the first edge whose relationship direction is the same object as dir; throws
     * IllegalStateException when the vertex has none.
     */
    private DFDataTree.Edge findEdge(DFDataTree.Vertex vertex, DFRelationship.Direction dir){
        for (DFDataTree.Edge e : vertex.getEdges()) {
            if(e.getRelationshipDir() == dir){
                return e;
            }
        }
        throw new IllegalStateException("Edge " + dir + " was not found");
    }
    
    /**
     * Tries new types with the flag true first and falls back to false when none matches; the
     * built entity is put in instances under the DTO id.
     */
    private void addEntityInfoToModel(AbstractEntityInfo<?, ?> aei,
            Map<String, DFItem> instances, DFEnvironmentRW env) {
        final String type = aei.getImplType();
        final List<DFNewType<DFEntity>> newTypes = getEntities().getNewTypes();
        DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(newTypes, true, type);
        if(nt == null){//maybe non-shared type
            nt = DIFUtilities.findAppropriateNewType(newTypes, false, type);
        }
        if(nt instanceof DFNewTypeChangeProcessor<?, ?>){
            DFNewTypeChangeProcessor<DFEntity,AbstractEntityInfo<?, ?>> cp =
                    (DFNewTypeChangeProcessor<DFEntity, AbstractEntityInfo<?, ?>>) nt;
            DFEntity entity = cp.applyChangeToModel(aei, env);
            instances.put(aei.getId(), entity);
        } else {
            LOG.warning("NewType does not implement DFNewTypeChangeProcessor - cannot apply changes to model");
        }

    }

    /**
     * Data-tree new types come from the schema's data-tree container and are matched with the flag
     * false.
     */
    private void addDataTreeInfoToModel(DataTreeInfo dtInfo,
            Map<String, DFItem> instances, DFEnvironmentRW env) {
        String dtType = dtInfo.getImplType();
        DFNewType<?> nt = DIFUtilities.findAppropriateNewType(
                getDataTrees().getNewTypes(), false, dtType);
        if(nt instanceof DFNewTypeChangeProcessor<?, ?>){
            @SuppressWarnings("unchecked")
            DFNewTypeChangeProcessor<DFDataTree, DataTreeInfo> cp =
                    (DFNewTypeChangeProcessor<DFDataTree, DataTreeInfo>)nt;
            DFDataTree dty = cp.applyChangeToModel(dtInfo, env);
            instances.put(dtInfo.getId(), dty);
        } else {
            LOG.warning("NewType does not implement DFNewTypeChangeProcessor - cannot apply changes to model");
        }

    }

    /**
     * Query new types come from the parent data tree's query container; a null result from the
     * processor is logged instead of recorded.
     */
    private void addQueryInfoToModel(QueryInfo queryInfo, Map<String, DFItem> instances,
            DFEnvironmentRW env) {
        String dtType = queryInfo.getImplType();
        DFDataTree dt = getDataTrees().findItemById(queryInfo.getParentItemId());
        DFNewType<?> nt = DIFUtilities.findAppropriateNewType(dt.getQueries().getNewTypes(),
                false, dtType);
        if(nt instanceof DFNewTypeChangeProcessor<?, ?>){
            @SuppressWarnings("unchecked")
            DFNewTypeChangeProcessor<DFQuery, QueryInfo> cp =
                    (DFNewTypeChangeProcessor<DFQuery, QueryInfo>)nt;
            DFQuery q = cp.applyChangeToModel(queryInfo, env);
            if(q != null) {
                instances.put(queryInfo.getId(), q);
            } else {
                LOG.log(Level.WARNING, "Failed to add query {0} to model", queryInfo.getName());
            }
        } else {
            LOG.warning("NewType does not implement DFNewTypeChangeProcessor - cannot apply changes to model");
        }
    }

    /**
     * The parent is the schema when the parent id equals the schema id, otherwise a data tree; new
     * types come from that parent's script container.
     */
    private void addScriptInfoToModel(ScriptInfo scriptInfo, Map<String, DFItem> instances,
            DFEnvironmentRW env) {
        String dtType = scriptInfo.getImplType();

        String scriptParentId = scriptInfo.getParentItemId();
        final Object schema;

        if(scriptParentId.equals(getSchema().getId())) {
            schema = getSchema();
        } else {
            schema = (DFScriptParent) getDataTrees().findItemById(scriptInfo.getParentItemId());
        }
            DFNewType<?> nt = DIFUtilities.findAppropriateNewType(
                ((DFScriptParent) schema).getScripts().getNewTypes(),
                false, dtType);
        if(nt instanceof DFNewTypeChangeProcessor<?, ?>){
            @SuppressWarnings("unchecked")
            DFNewTypeChangeProcessor<DFScript, ScriptInfo> cp =
                    (DFNewTypeChangeProcessor<DFScript, ScriptInfo>)nt;
            DFScript q = cp.applyChangeToModel(scriptInfo, env);
            if(q != null) {
                instances.put(scriptInfo.getId(), q);
            } else {
                LOG.log(Level.WARNING, "Failed to add script {0} to model", scriptInfo.getName());
            }
        } else {
           LOG.warning("NewType does not implement DFNewTypeChangeProcessor - cannot apply changes to model");
        }
    }

    /**
     * Removes the query by id from the query container of the data tree named by the change's
     * parent id.
     */
    private void removeQueryInfoFromModel(QueryInfo queryInfo, String dataTreeID,
            DFEnvironmentRW env) {
        DFDataTree dt = dataTrees.findItemById(dataTreeID);
        ((DFContainerAbstractImpl) dt.getQueries()).removeFromContainer(queryInfo.getId());
    }

    /**
     * Resolves the parent as the schema or a data tree, as updateScriptInfoFromModel does, and
     * removes the script from its container.
     */
    private void removeScriptInfoFromModel(ScriptInfo scriptInfo, String parentId,
            DFEnvironmentRW env) {
        Object schema;
        if(parentId.equals(getSchema().getId())) {
            schema = getSchema();
        } else {
            schema = dataTrees.findItemById(parentId);
        }
        ((DFContainerAbstractImpl) ((DFScriptParent) schema).getScripts()).removeFromContainer(scriptInfo.getId());
    }

    /**
     * View new types come from the parent data tree's view container; the built view is recorded
     * under the DTO id.
     */
    private void addViewInfoToModel(ViewConfigInfo viewInfo, Map<String, DFItem> newInstances,
            DFEnvironmentRW env) {
        String dtType = viewInfo.getImplType();
        DFDataTree dt = getDataTrees().findItemById(
                viewInfo.getParentItemId());
        DFNewType<DFView> nt =
                DIFUtilities.findAppropriateNewType(dt.getViews().getNewTypes(), false, dtType);
        if(nt instanceof DFNewTypeChangeProcessor<?, ?>){
            @SuppressWarnings("unchecked")
            DFNewTypeChangeProcessor<DFView, ViewConfigInfo> cp =
                    (DFNewTypeChangeProcessor<DFView, ViewConfigInfo>)nt;
            DFView dty = cp.applyChangeToModel(viewInfo, env);
            newInstances.put(viewInfo.getId(), dty);
        } else {
            LOG.warning("NewType does not implement DFNewTypeChangeProcessor - cannot apply changes to model");
        }
    }

    /**
     * The list's parent id is a field id; the owning entity is found by searching entities for
     * that field, and IllegalStateException is thrown when none has it.
     */
    private void addListInfoToModel(ListInfo listInfo, Map<String, DFItem> instances, DFEnvironmentRW env) {
        String dtType = listInfo.getImplType();
        String fieldID = listInfo.getParentItemId();
        DFEntity ety = DIFUtilities.findEntityByFieldID(getEntities(), fieldID);
        if(ety == null){
            throw new IllegalStateException("Cannot find entity or field "
                    + fieldID + " to which query " + listInfo.getName()
                    + " is to be added");
        }

        DFNewType<?> nt =
                DIFUtilities.findAppropriateNewType(ety.getLists().getNewTypes(),
                false, dtType);
        if(nt instanceof DFNewTypeChangeProcessor<?, ?>){
            @SuppressWarnings("unchecked")
            DFNewTypeChangeProcessor<DFList, ListInfo> cp =
                    (DFNewTypeChangeProcessor<DFList, ListInfo>)nt;
            DFList dty = cp.applyChangeToModel(listInfo, env);
            instances.put(listInfo.getId(), dty);
        } else {
            LOG.warning("NewType does not implement DFNewTypeChangeProcessor - cannot apply changes to model");
        }

    }

    /**
     * Removes the list by id from the lists of the entity named by the change's parent id.
     */
    private void removeListInfoFromModel(ListInfo listInfo, String entityID,
            DFEnvironmentRW env) {
        final DFEntity e = entities.findItemById(entityID);
        ((DFContainerAbstractImpl) e.getLists()).removeFromContainer(listInfo.getId());
    }

    /**
     * Throws when the entity is missing; finding the new type and adding the field are left to
     * NewTypeForFieldProviders and AddFieldToModelProviders, which receive instances to record the
     * field.
     */
    private void addFieldInfoToModel(AbstractFieldInfo<?> fInfo, String entityID,
            Map<String, DFItem> instances, DFEnvironmentRW env) {
        String type = fInfo.getImplType();
        DFEntity ety = getEntities().findItemById(entityID);
        if(ety == null){
            throw new IllegalStateException("Cannot find entity "
                    + entityID + " to which field " + fInfo.getName()
                    + " is to be added");
        }
        DFNewType<?> nt = NewTypeForFieldProviders.findNewType(type, ety);
        AddFieldToModelProviders.register(type, nt, fInfo, ety, instances, env);
    }

    /**
     * Removes the field by id from the field container of the entity named by the change's parent
     * id.
     */
    private void removeFieldInfoFromModel(AbstractFieldInfo<?> fInfo, String entityID,
            DFEnvironmentRW env) {
        DFEntity ety = getEntities().findItemById(entityID);
        ((DFContainerAbstractImpl) ety.getFields()).removeFromContainer(fInfo.getId());
    }

    /**
     * Removes the identified entity from the model.
     */
    private void removeEntityInfoFromModel(AbstractEntityInfo<?, ?> aei) {
        entities.removeFromContainer(aei.getId());
    }

    /**
     * Duplicates are allowed; a listener added twice is called twice, and each remove drops one
     * occurrence.
     */
    public final void addOperationChangeListener(ModelChangeListener listener) {
        LOG.log(Level.INFO, "Adding ModelChangeListener: {0}", listener);
        operationChangeListeners.add(listener);
    }
    public final void removeOperationChangeListener(ModelChangeListener listener) {
        LOG.log(Level.INFO, "Removing ModelChangeListener: {0}", listener);
        operationChangeListeners.remove(listener);
    }
    public final void addInvocationDescriptionListener(InvocationDescriptionListener listener) {
        LOG.log(Level.FINE, "Adding InvocationDescriptionListener: {0}", listener);
        invocationListeners.add(listener);
    }
    public final void removeInvocationDescriptionListener(InvocationDescriptionListener listener) {
        LOG.log(Level.FINE, "Removing InvocationDescriptionListener: {0}", listener);
        invocationListeners.remove(listener);
    }

    /**
     * Builds a fresh SchemaInfo on each call from id, name, type, description, extra schemas and
     * extended attributes turned into properties; SUpdater compares against it.
     */
    @Override
    public final SchemaInfo getXmlBean(){
        SchemaInfo info = new SchemaInfo(getId(), getName(), getType(), getDescription());
        return info.updateDbSchemas(Arrays.asList(getExtraSchemas()))
                .updateXAttributes(InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));
    }

    /**
     * Does nothing when the new list equals the current extra schemas, compared null-safely
     * element by element; otherwise the change is sent through an updater as a schema operation.
     */
    public final void setExtraSchemas(List<String> dbSchemas, DFEnvironmentRW env) {
        //we perform a null-safe comparison
        if(!DIFUtilities.safeEqualsLists(dbSchemas, Arrays.asList(getExtraSchemas()))){
            SUpdater updater = (SUpdater) createUpdater();
            updater.setExtraSchemas(dbSchemas);
            updater.execute(env);
        }
    }

    public final boolean isSupportingDBSchemas(){
        return dbInfo.isSupportsSchemas();
    }

    /**
     * Replays an already performed description directly, without the apply monitor, the DDL
     * service or a server refresh.
     */
    public void schemaChanged(InvocationDescription schemaChange,  DFEnvironmentRW env) {
        applyModelChanges(schemaChange, env);
    }

    /**
     * Collects pending changes in the base updater's fields and turns them into update-schema
     * operations when execute runs.
     */
    private final class SUpdater extends DBItemAbstractImpl.AbstractUpdater{

        private List<String> extraSchemas;
        private SUpdater(){
            super();
        }

        @Override
        public final void execute(DFEnvironmentRW env) {
            // A lock is required before any operation is built.
            if(env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }
            List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
            SchemaInfo oldDto = getXmlBean();
            SchemaInfo newDto = oldDto;

            if(updatedProps.contains("name")){
                newDto = newDto.updateName(newName);
            }
            if(updatedProps.contains("description")){
                newDto = newDto.updateDescription(newDescription);
            }
            if(updatedProps.contains("extraSchemas")){
                newDto = newDto.updateDbSchemas(extraSchemas);
            }

            // Compared by reference, so the operation is added only when one of the branches above
            // replaced newDto with a different object.
            if(newDto != oldDto){
                ops.add(OperationDefinitionFactory.updateSchema(getId(), oldDto, newDto));
            }

            // Extended-attribute changes form a second operation from a fresh getXmlBean, so
            // setting both a name and an attribute issues two update-schema operations in one
            // batch.
            if(updatedProps.contains("xAttributes")){
                SchemaInfo oldBean = getXmlBean();
                SchemaInfo newBean = new SchemaInfo(oldBean);

                // An attribute is added or updated only when both name and value are set.
                if(newXAttrName != null
                        //if add/update property, then newXAttrValue must be set
                        && newXAttrValue != null){
                    List<PropInfo> props = PropInfo.addOrUpdateProperty(
                            newBean.getXAttributes(), newXAttrName, newXAttrValue);
                    newBean = newBean.updateXAttributes(props);
                }
                // Deletion runs after the add, so an attribute both set and deleted by name ends
                // up removed.
                if(deletedXAttrName != null){
                    List<PropInfo> props = PropInfo.removeProperty(
                            newBean.getXAttributes(), deletedXAttrName);
                    newBean = newBean.updateXAttributes(props);
                }
                ops.add(OperationDefinitionFactory.updateSchema(getId(), oldBean, newBean));
            }

            // All collected operations are applied in one batch through the schema.
            if(ops.size() > 0) {
                getSchemaImpl().applyOperations(ops, env);
            }
        }

        /**
         * Marks extraSchemas as updated so execute includes it.
         */
        public final void setExtraSchemas(List<String> dbSchemas) {
            this.extraSchemas = dbSchemas;
            updatedProps.add("extraSchemas");
        }
    }

    /**
     * Needs a lock and refuses tables used by an entity. Drops every imported foreign key of the
     * table set's tables in one batch, then re-reads the table set, since applying that batch may
     * have changed the cached info, and drops the set in a second batch.
     */
    public final void removeTable(final String dbSchemaName, final String tableName,
            final DFEnvironmentRW env) {
        if(env.getLock() == null) {
            throw new IllegalStateException("No lock provided.");
        }
        DFEntity entity = DifDBUtils.entityForTable(this, dbSchemaName, tableName, false);
        if(entity != null) {
            // Entity for this table exists. We can't remove table.
            throw new IllegalStateException("Can't drop table '" + dbSchemaName + "'.'" + tableName
                    + "', because it is used by entity '" + entity.getName() + "'");
        }
        TableSetInfo tsi = getTableSetInfo(dbSchemaName, tableName);

        /*
         * Drop the foreign keys of the table set first.
         * */

        List<OperationDefinition> ops2 = new LinkedList<OperationDefinition>();
        for (DBTableInfo dbti : tsi.getTableInfos()) {
            for (DBForeignKeyInfo dbfki : dbti.getImportedFKInfo()) {
                OperationDefinition opd = OperationDefinitionFactory.dropForeignKey(dbfki);
                ops2.add(opd);
            }
        }
        applyOperations(ops2, env);

        /*
         * Lets drop the tables.
         * */
        tsi = getTableSetInfo(dbSchemaName, tableName);

        List<OperationDefinition> ops = new LinkedList<OperationDefinition>();

        OperationDefinition opd = OperationDefinitionFactory.dropTableSet(tsi);
        ops.add(opd);

        applyOperations(ops, env);
    }

    /**
     * Each call returns a new, empty SUpdater.
     */
    @Override
    public final DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new SUpdater();
    }

    /**
     * Defaults to ORDER_NULL_BY_DB_DEFAULT; valueOf throws IllegalArgumentException for a stored
     * name that is not a constant.
     */
    public NullPositionAfterOrdering getNullPositionAfterOrdering() {
        NullPositionAfterOrdering nullPositionAfterOrdering = NullPositionAfterOrdering.ORDER_NULL_BY_DB_DEFAULT;

        String xattribute = getXAttributesImpl().getXAttribute(XATTR_SCHEMA_NULL_ORDERING);
        if (xattribute != null) {
            nullPositionAfterOrdering = NullPositionAfterOrdering.valueOf(xattribute);
        }
        return nullPositionAfterOrdering;
    }

    /**
     * The caller's lock must pass the schema lockable's check; the attribute is written only when
     * the value changes.
     */
    public final void setNullPositionAfterOrdering(NullPositionAfterOrdering nullPositionAfterOrdering, DFEnvironmentRW env) {
        globalLockable.checkLock(env.getLock());

        final NullPositionAfterOrdering oldPositioning = getNullPositionAfterOrdering();
        if (oldPositioning != nullPositionAfterOrdering) {
            getXAttributesImpl().putXAttribute(XATTR_SCHEMA_NULL_ORDERING, nullPositionAfterOrdering.name(), env);
        }
    }
}
