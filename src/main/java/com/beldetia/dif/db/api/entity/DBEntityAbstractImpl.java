/*
 * Base class for database-backed entities. The constructors check the primary-key id field, the
 * table set and the DDL lock held by the environment, then build the field and list containers and
 * register the edit capability and the entity itself as capabilities. The entity's tables come
 * from a TableSetInfo that getTableSetInfo replaces with the schema cache's instance whenever the
 * two differ, and most table lookups (name, read-only state, generator factories, XML export) read
 * the first table info from it. The DAO and the value generator are created lazily on first
 * request. Table set changes arrive through handleUpdateTableSetInfo, which either adopts a
 * renamed instance or forwards column changes to the fields, while setName also renames matching
 * data trees.
 */
package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.accessor.DBEntityAccessor;
import com.beldetia.dif.db.api.field.DBFieldAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.FieldAbstract;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.list.ListsContainer;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.internal.DataEditCapabilityImpl;
import com.beldetia.dif.db.spi.ddl.DFContainerAccess;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.ijc.db.dao.data.generators.AutoValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.NullValueGenerator;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.PropertiesEditingConfigurable;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoFactory;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;

/**
 * Common DB entity functions.
 *
 */
abstract public class DBEntityAbstractImpl extends DBItemAbstractImpl implements
        DFEntity, DBEntityCapability, DFValueGenerator.Provider, PropertiesEditingConfigurable.Extra {

    private static final Logger LOG = Logger.getLogger(DBEntityAbstractImpl.class.getName());
    static {
        // Installs the accessor once, when the class loads, so code outside this package can reach
        // the protected fieldRegistered hook.
        DBEntityAccessor.setDefault(new DBEntityAccessorImpl());
    }
    /**
     * Created in the constructor with this entity's extended attributes; initXAttributes later
     * initialises it with an environment.
     */
    private final DataEditCapabilityImpl dataEditCapability;
    private final DBSchemaImpl schema;
    private final DBFieldsContainer fields;
    private final ListsContainer lists;
    /**
     * Built on the first getDao call and then reused.
     */
    @GuardedBy("lock")
    private DFDao dao;
    private final Object lock = new Object();
    /**
     * Value generator definition from the DTO; may be null, and then createDefaultValueGenerator
     * falls back to an AutoValueGenerator.
     */
    private final EntityInfo.ValueGeneratorDTO valueGeneratorDef;
    private final String idFieldId;
    /**
     * Not final: getTableSetInfo swaps in the cached instance, and handleUpdateTableSetInfo swaps
     * in the new instance on a table rename.
     */
    private TableSetInfo tableSetInfo;
    /**
     * Filled lazily by getValueGenerator.
     */
    private DFValueGenerator valueGenerator;

    /**
     * A non-null tsi takes precedence over the DTO's own table set; if both are null,
     * checkTableSetInfo throws.
     */
    protected DBEntityAbstractImpl(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tsi,
                                   final DFEnvironmentRW env) {
        this(dto.getId(), dto.getName(), dto.getDescription(), schema,
                dto.getSchemaName(), dto.getValueGenerator(),
                tsi != null ? tsi : dto.getTableSet(), dto.getTableName(), dto.getTableType(),
                dto.getPrimaryKeyColumn(), env);
    }

    private DBEntityAbstractImpl(String id, String name, String description,
            DBSchemaImpl schema, String schemaName, EntityInfo.ValueGeneratorDTO valueGeneratorDef,
            TableSetInfo tableDesc, String tableName,
            String tableType, AbstractEntityInfo.PrimaryKeyColumnDTO pkc, DFEnvironmentRW env) {

        // The common constructor runs first and installs a default view table set; the supplied
        // table set replaces it only after passing the null check.
        this(id, name, description, pkc, valueGeneratorDef, schema, env);
        checkTableSetInfo(tableDesc, id, name, schemaName, tableName, tableType);
        this.tableSetInfo = tableDesc;
    }

    protected DBEntityAbstractImpl(String id, String name, String description,
            AbstractEntityInfo.PrimaryKeyColumnDTO pkc, EntityInfo.ValueGeneratorDTO valueGeneratorDef,
            DBSchemaImpl schema, DFEnvironmentRW env) {

        super(id, name, description);
        // Resolved before the schema null check, so a missing primary key column or id fails
        // first, with a localised RuntimeException.
        idFieldId = checkIdField(pkc);
        this.valueGeneratorDef = valueGeneratorDef;

        Preconditions.checkNotNull(schema, "schema");
        // Construction needs a non-null environment whose lock is valid and passes
        // DBLockingUtilities.testDDLLock for this schema; otherwise an exception ends it.
        checkLock(env, schema);

        this.schema = schema;
        this.fields = new DBFieldsContainer(this);
        this.lists = new ListsContainer(this);

        // Registering the edit capability and the entity itself lets DIFUtilities.findCapability
        // locate both; getFirstTableInfo relies on the DBEntityCapability lookup.
        dataEditCapability = new DBEntityEditCapability(this, getXAttributesImpl());
        addCapability(dataEditCapability);
        addCapability(this);

        // Builds a default single-table, view-type table set, so tableSetInfo is non-null from
        // here on; the DTO constructor overwrites it with the checked table set.
        DBTableInfo ti = DBTableInfoImpl.create(
                schema.getDatabasePlatform(), "SCHEMA", "VIEW",
                DBTableInfo.Type.VIEW, Collections.<String>emptyList(), Collections.singletonList(""), null);

        this.tableSetInfo = TableSetInfoFactory.createStandardTableSetInfo(ti);
    }

    /**
     * Returns the id field id of the primary key column; a null column DTO and a null id each
     * raise a RuntimeException with a bundle message.
     */
    private static String checkIdField(AbstractEntityInfo.PrimaryKeyColumnDTO pkc) throws RuntimeException {
        if (pkc == null) {
            final String msg = NbBundle.getMessage(DBEntityAbstractImpl.class, "MSG_PKnotDefined");
            throw new RuntimeException(msg);
        }
        final String idFieldId = pkc.getIdFieldId();
        if (idFieldId == null) {
            final String msg = NbBundle.getMessage(DBEntityAbstractImpl.class, "MSG_IdFieldsIdNotDefined");
            throw new RuntimeException(msg);
        }
        return idFieldId;
    }

    /**
     * Throws only when tableDesc is null; the other arguments just fill in the message.
     */
    private static void checkTableSetInfo(TableSetInfo tableDesc, String id,
            String name, String schemaName, String tableName, String tableType)
            throws RuntimeException {

        if (tableDesc == null) {
            final String msg = NbBundle.getMessage(DBEntityAbstractImpl.class, "MSG_TableSetInfoNotFound",
                    id, name, schemaName, tableType, tableName);
            throw new RuntimeException(msg);
        }
    }

    private static void checkLock(DFEnvironmentRW env, DBSchemaImpl schema) {
        Preconditions.checkNotNull(env);
        Preconditions.checkArgument(env.getLock().isValid());

        DBLockingUtilities.testDDLLock(schema, env);
    }

    /**
     * Initialize editing flags of extended attributes.
     *
     * @param map ID -- edit flag map.
     * @param env environment.
     */
    public final void initXAttributes(Map<String, String> map, DFEnvironmentRW env) {
        // The extended attributes are stored before init runs, so the capability is initialised
        // against the new map.
        getXAttributesImpl().setXAttributes(map);
        dataEditCapability.init(env);
    }

    /**
     * @see DFEntityDataProviders#find(DFEntity)
     */
    public final DFDao getDao() {
        // Creation happens under the lock, so at most one DAO is built; later calls return the
        // cached one.
        synchronized (lock) {
            if (dao == null) {
                dao = createDao();
            }
        }
        return dao;
    }

    /**
     * Overridable factory; by default it builds a DAO for the database platform of the schema
     * manager.
     */
    protected DFDao createDao() {
        return DFDaoFactory.createDao(schema.getDBSchemaManager().getDatabasePlatform(), this);
    }

    /***
     * Initialize type DB information.
     *
     * @param env environment.
     */
    public final void initTypeDB(final DFEnvironmentRW env) {

        final List<DFField> flds = getFields().getItems();

        for (DFField fld : flds) {
            // Every field is cast to DBFieldAbstractImpl, so a field of any other type here raises
            // ClassCastException.
            DBFieldAbstractImpl fldImpl = (DBFieldAbstractImpl) fld;
            fldImpl.initTypeDB(env);
        }
    }

    /**
     * Update TableSetInfo instance and propagate change to dependent
     * subcomponents.
     *
     * @param old old TableSetInfo instance
     * @param nue new TableSetInfo instance
     */
    public void handleUpdateTableSetInfo(TableSetInfo old, TableSetInfo nue) {
        // Both instances must be non-null and distinct objects.
        Preconditions.checkNotNull(old, "old");
        Preconditions.checkNotNull(nue, "nue");
        Preconditions.checkArgument(old != nue,
                "Expecting old != nue, but got old = %s, new = %s",
                old, nue);

        // Only the first table names are compared: a difference counts as a rename, and equality
        // counts as a column change.
        final SchemaQualifiedName oldTableName = old.getTableNames()[0];
        final SchemaQualifiedName newTableName = nue.getTableNames()[0];
        if (!Objects.equal(oldTableName, newTableName)) {
            // table name changed

            final TableSetInfo current = getTableSetInfo();
            // A rename is accepted only while the entity still refers to old; it then adopts nue
            // and fires tableName with the plain table names, e.g. ORDERS to SALES.
            Preconditions.checkArgument(current == old,
                    "Won't update foreign TableSetInfo: current = %s, old = %s",
                    current, old);

            tableSetInfo = nue;
            firePropertyChange("tableName", oldTableName.getTable(), newTableName.getTable());

        } else {
            // some columns changed

            /**
             * Note: to update columns of fields we have to ensure that fields
             * refer to the *current* TableSetInfo instance, otherwise only
             * half of the reference columns would be updated and the other
             * half would refer to an obsolete instance.
             */

            final TableSetInfo current = getTableSetInfo();
            // For column changes the entity must already refer to nue, which getTableSetInfo can
            // pick up from the cache; then each column gets its column info, looked up by name in
            // the first table.
            Preconditions.checkArgument(current == nue,
                    "Won't update foreign TableSetInfo: current = %s, nue = %s",
                    current, nue);

            // do propagate

            for (DFField field : getFields().getItems()) {
                final DFFieldDataTypeCapability fdtc
                        = DIFUtilities.findCapability(field, DFFieldDataTypeCapability.class);
                // Fields whose data type capability is not DB-backed have no columns and are
                // skipped.
                if (fdtc instanceof DBFieldDataTypeAbstractImpl dbfdt) {
                    for (DBFieldCapability.DBColumn dbc : dbfdt.getColumns()) {
                        final DBColInfo currentCi = current.getTableInfos()[0].getColumn(dbc.getColumnName());
                        final DBColInfo newCi = nue.getTableInfos()[0].getColumn(dbc.getColumnName());
                        dbc.handleUpdateColInfo(currentCi, newCi);
                    }
                }
            }
        }
    }

    protected abstract String getTableManagerTableType();

    /**
     * Looks up the cache by the first table name of the current instance and adopts the cached
     * object when it is a different one; without a cache entry the current instance stays.
     */
    public final TableSetInfo getTableSetInfo() {
        // first check in cache
        final TableSetInfo fromCache = getSchemaImpl().getDBItemsCache()
                .getTableSetInfo(tableSetInfo.getTableNames()[0]);
        if (fromCache != null && fromCache != tableSetInfo) {
            // fall back to cached instance if neccessary
            tableSetInfo = fromCache;
        }
        return tableSetInfo;
    }

    @Override
    public void activateItem() {
        // Activates the entity first, then each field and list that is a DBItemAbstractImpl; other
        // implementations are left alone.
        super.activateItem();

        // propagate to subitems

        for (DFField en : getFields().getItems()) {
            if (en instanceof DBItemAbstractImpl) {
                ((DBItemAbstractImpl) en).activateItem();
            }
        }

        for (DFList list : getLists().getItems()) {
            if (list instanceof DBItemAbstractImpl) {
                ((DBItemAbstractImpl) list).activateItem();
            }
        }
    }

    @Override
    public final DBNameUtils.Validator getNameValidator() {
        // Checks entity names against the other entities of the schema, passing the current name
        // to the validator.
        return new DBNameUtils.DefaultValidator(
                DBNameUtils.VType.ENTITY, schema.getEntities(), getName());
    }

    public final EntityInfo.ValueGeneratorDTO getValueGeneratorDef() {
        return valueGeneratorDef;
    }

    public final DFValueGenerator getValueGenerator() {
        // Created on first call and then kept; the assert checks for non-null only when assertions
        // are enabled.
        if (valueGenerator == null) {
            valueGenerator = createDefaultValueGenerator();
            assert valueGenerator != null : "Expecting some value generator";
        }
        return valueGenerator;
    }

    protected DFValueGenerator createDefaultValueGenerator() {
        // With a definition, the generator is built from it with no environment; without one, the
        // entity gets an AutoValueGenerator.
        if (valueGeneratorDef != null) {
            // The database schema of the first table is passed in the schemaName slot and ends up
            // as the SCHEMA_NAME_OPTION parameter.
            return createValueGenerator(schema, valueGeneratorDef, getTableInfos()[0].getSchema(), null);
        }
        return new AutoValueGenerator();
    }

    private static DFValueGenerator createValueGenerator(DBSchemaImpl schema,
                                                         EntityInfo.ValueGeneratorDTO vgDto,
                                                         String schemaName, DFEnvironmentRW env) {
        final String vgType = vgDto.getType();

        final List<PropInfo> props = vgDto.getParams();

        final Properties params = new Properties();
        // Parameters are copied only when the DTO has a parameter list, and SCHEMA_NAME_OPTION is
        // added only in that case, so a null list gives empty Properties.
        if (props != null) {
            for (PropInfo prop : props) {
                final String n = prop.getName();
                final String v = prop.getValue();
                params.put(n, v);
            }

            if (schemaName != null) {
                params.put("SCHEMA_NAME_OPTION", schemaName);
            }
        }

        // An unknown type falls back to the NullValueGenerator factory; the object is cast to
        // DFValueGenerator.Factory, so any other type fails with ClassCastException.
        Object valueGeneratorFactory = schema.getValueGeneratorFactory(vgType);
        if (valueGeneratorFactory == null) {
            valueGeneratorFactory = new NullValueGenerator.Factory();
        }
        DFValueGenerator.Options opts = ((DFValueGenerator.Factory) valueGeneratorFactory).createOptions(params);
        return ((DFValueGenerator.Factory) valueGeneratorFactory).createInstance(opts, false, env);
    }

    public final String getIdFieldId() {
        return idFieldId;
    }

    @Override
    public final DBTableInfo[] getTableInfos() {
        return getTableSetInfo().getTableInfos();
    }

    public final SchemaQualifiedName getSchemaQualifiedName() {
        return getTableSetInfo().getTableNames()[0];
    }

    @Override
    public final void setName(String newName, DFEnvironmentRW env) {
        String oldName = getName();
        // Equal names, including both null, return early, so neither the entity nor any data tree
        // is renamed.
        if (Objects.equal(newName, oldName)) {
            return;
        }
        super.setName(newName, env);
        // update data trees:
        List<DFDataTree> dataTrees = getSchema().getDataTrees().getItems();
        for (DFDataTree dataTree : dataTrees) {
            if (dataTree.getRootVertex().getEntity().equals(this)) {
                // Only trees rooted at this entity whose name contains the old name are renamed,
                // with every occurrence replaced: renaming Orders to Sales turns "Orders tree"
                // into "Sales tree", which the tree's own validator normalises when it has one.
                if (dataTree.getName().indexOf(oldName) != -1) {
                    String newDataTreeName = dataTree.getName().replace(oldName, newName);
                    if (dataTree instanceof DBItemAbstractImpl dbi) {
                        DBNameUtils.Validator nameValidator = dbi.getNameValidator();
                        newDataTreeName = nameValidator.normalizeName(newDataTreeName);
                    }
                    dataTree.setName(newDataTreeName, env);
                }
            }
        }
    }

    /**
     * Invalidate all subitems.
     */
    @Override
    protected final void invalidateSubitems() {
        // Invalidates each field in the field container.
        List<DFField> items = fields.getItems();
        for (DFField field : items) {
            field.invalidate();
        }
    }

    @Override
    public final DFSchema getSchema() {
        return schema;
    }

    @Override
    public final DBSchemaImpl getSchemaImpl() {
        return schema;
    }

    @Override
    public final DFItem.Handle<DFEntity> getHandle() {
        return doGetHandle();
    }

    @Override
    public final DFContainer<DFField> getFields() {
        return fields;
    }

    @Override
    public final DFContainer<DFList> getLists() {
        return lists;
    }

    public final DFContainerAccess<DFField> getFieldAccess() {
        return fields;
    }

    public final DFContainerAccess<DFList> getListAccess() {
        return lists;
    }

    @Override
    public final DFField getIdField() {
        // Looks up the field whose id equals the primary key id fixed at construction.
        return fields.findItemById(idFieldId);
    }

    public boolean isMandatoryField(DFField field) {
        // The id field is always mandatory; any other field is mandatory while at least one usage
        // of it exists.
        return field.getId().equals(idFieldId) || !DIFUtilities.findUsages(field).isEmpty();
    }

    // field has been added to entity --
    // field is not always in fields container: if it's a deserialized item
    // it has not been added to entity's field container
    protected void fieldRegistered(final DFField fld, final DFEnvironmentRW env) {
        fixFieldEditing(fld, env);
    }

    protected void fixFieldEditing(final DFField f, final DFEnvironmentRW env) {
        // Only fields that support per-property editing are adjusted: the id field gets required
        // and defaultValue locked, then the field's own edit capability reapplies its flags.
        if (f instanceof PropertiesEditingConfigurable.Extra e) {
            if (f.getId().equals(getIdFieldId())) {
                e.setPropertyEditable("required", false, env);
                e.setPropertyEditable("defaultValue", false, env);
            }

            fixEditingFlags(f, e, env);
        }
    }

    protected final void fixEditingFlags(final DFField f, final PropertiesEditingConfigurable.Extra e,
                                         final DFEnvironmentRW env) {

        final DFDataEditCapability dec = DIFUtilities.findCapability(f, DFDataEditCapability.class);
        // Only the DataEditCapabilityImpl implementation has its flags fixed; other capabilities
        // are ignored.
        if (dec instanceof DataEditCapabilityImpl decImpl) {
            decImpl.fixEditingFlags(e, env);
        }
    }

    public final String getTableName() {
        // The entity's table name is the name of its first table.
        return getTableInfos()[0].getName();
    }

    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        // The factories offered depend on the type of the first table.
        return getSchemaImpl().getStandardValueGeneratorFactories(getTableInfos()[0].getType());
    }

    @Override
    public final DBTableInfo claimTableOwnership(String dbSchemaName, String tableName) {
        // claim tables that this entity owns
        TableSetInfo tsi = getTableSetInfo();
        // Returns the first table info whose name matches ignoring case and whose schema equals
        // dbSchemaName, where a null dbSchemaName matches any schema; e.g. (null, "orders") claims
        // ORDERS in any schema, while ("app", "orders") needs the schema to be exactly "app".
        // Returns null when nothing matches.
        if (tsi != null) {
            for (DBTableInfo ti : tsi.getTableInfos()) {
                if (ti.getName().equalsIgnoreCase(tableName)) {
                    if (dbSchemaName == null || dbSchemaName.equals(ti.getSchema())) {
                        return ti;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find field for column name.
     *
     * @param colName column name.
     * @return field with matching column name, or <code>null</code>.
     */
    protected final DFField findFieldForColumn(String colName) {
        final Iterator<DFField> it = getFields().getItems().iterator();
        while (it.hasNext()) {
            final DFField fld = it.next();
            // Each field's first column name is compared ignoring case, and the first matching
            // field in container order wins.
            final String[] colNames = DifDaoUtils.columnNamesForField(fld);
            // for the time being support just one column
            if (colName.equalsIgnoreCase(colNames[0])) {
                return fld;
            }
        }

        return null;
    }

    public DBTableInfo getFirstTableInfo() {
        final DBEntityCapability dbCap = DIFUtilities.findCapability(this, DBEntityCapability.class);
        // Goes through the DBEntityCapability lookup and returns the first of that capability's
        // table infos.
        return dbCap.getTableInfos()[0];
    }

    public DBNameUtils.Validator createColumnNameValidator() {
        // column names of the first table only
        final String[] colNames = DBNameUtils.getColumnNamesFor(getFirstTableInfo(), new String[0]);
        // Besides uniqueness among existing column names, the validator enforces the database's
        // maximum column name length.
        final int maxLen = getSchemaImpl().getDBInfo().getMaxColumnNameLength();
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, colNames,
                maxLen);
    }

    @Override
    protected final void addCommaSeparatedPropsForToString(final StringBuilder buf) {
        super.addCommaSeparatedPropsForToString(buf);

        // Extended attributes are appended, after a comma, only when present.
        if (getXAttributesImpl() != null) {
            buf.append(",");
            getXAttributesImpl().dump(buf);
        }
    }

    @Override
    public AbstractEntityInfo getXmlBean() {
        LOG.fine("Generated Entity XML:");
        // generate Entity related XML infos
        DBTableInfo ti = getTableInfos()[0];
        String etyId = getId();
        String etyName = getName();
        String etyType = getType();
        String tableName = ti.getName();
        String schemaName = ti.getSchema();

        String desc = getDescription();
        assert etyId != null && etyId.length() > 0;
        assert etyName != null && etyName.length() > 0;
        assert etyType != null && etyType.length() > 0;

        AbstractEntityInfo.PrimaryKeyColumnDTO pkCol = null;
        // idFieldId cannot be null after construction, since checkIdField throws on null, so a
        // primary key DTO is always written.
        if (getIdFieldId() != null) {
            pkCol = new AbstractEntityInfo.PrimaryKeyColumnDTO(getIdFieldId(), null, null, null);
        }

        EntityInfo.ValueGeneratorDTO vg = null;
        // This call creates the generator if needed; its definition properties become name/value
        // PropInfo entries next to its type.
        if (getValueGenerator() != null) {
            final List<PropInfo> propsList = new ArrayList<>();
            final DFValueGenerator dfi = getValueGenerator();
            Properties props = dfi.getDefinition();
            for (Object n : props.keySet()) {
                final String propName = n.toString();
                propsList.add(new PropInfo(propName, props.getProperty(propName)));
            }
            vg = new EntityInfo.ValueGeneratorDTO(propsList, dfi.getType());
        }

        // generate Field related XML infos
        List<FieldInfo> fieldInfos = new ArrayList<>();
        for (DFField field : fields.getItems()) {
            // Only fields extending FieldAbstract are exported, and their beans are cast to
            // FieldInfo.
            if (field instanceof FieldAbstract) {
                FieldInfo fi = (FieldInfo) ((FieldAbstract) field).getXmlBean();
                fieldInfos.add(fi);
            }
        }
        // Table name, schema and SQL come from the first table, and the current table set info is
        // passed along.
        EntityInfo etyXml = new EntityInfo(etyId, etyName, etyType, schemaName,
                tableName, pkCol, vg, buildPropInfos(),
                desc, null, null, null, ti.getSQL(), fieldInfos, null, getTableSetInfo());

        return etyXml;
    }

    protected List<PropInfo> buildPropInfos() {
        return InfoUtils.mapToProps(getXAttributesImpl().getXAttributes());
    }

    public final boolean canDrop() {
        DBTableInfo[] tableInfos = getTableInfos();
        // An entity can be dropped exactly when its first table is not read-only; isReadOnly gives
        // the inverse.
        return !tableInfos[0].isReadOnly();
    }

    public boolean isReadOnly() {
        return getTableInfos()[0].isReadOnly();
    }

    public SQLJoin[] getJoins() {
        // Joins come from the current, possibly cache-swapped, table set.
        return getTableSetInfo().getJoins();
    }
}
