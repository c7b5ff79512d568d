/*
 * Runs model operations for one schema against its database, each batch inside one Spring
 * transaction. An operation either executes DDL through the platform's JdbcTemplate and reports
 * the affected tables or columns as they are afterwards, or writes an item's XML to the metadata
 * tables through the DAO and reports a schema item change. Stored items are read back into the DTO
 * class that DTO_CLASSES gives for their type, or into a class that an ImplTypeInfoProvider names
 * for their implementation type. Column renames are recorded in renamedColumns during a batch so
 * that later field updates in the same batch store the new names. Sharings live in separate items
 * whose id is the item's id plus SHARING_SUFFIX.
 */
package com.im.ijcs.impl.ddl;

import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.DATA_TREE;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.ENTITY;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.EXPORT_TEMPLATE;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.FIELD;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.LIST;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.PYTHON_SCRIPT;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.QUERY;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.RELATIONSHIP;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.SCHEMA;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.SCRIPT;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.SHARING;
import static com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType.VIEW;

import com.beldetia.ijc.db.dao.data.generators.GuidValueGenerator;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.im.commons.Pair;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfoFactory;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.FieldInfoUpdater;
import com.im.ijcs.api.ddl.ImplTypeInfoProvider;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemConfigInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemInfo;
import com.im.ijcs.api.ddl.dto.AbstractItemPayloadInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.EdgeDto;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.ImplTypeInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.ChangeType;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.MetaDataType;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType;
import com.im.ijcs.api.ddl.dto.OwnablePersistentInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The DDL service of one schema whose items are stored in the metadata tables of its database.
 * It runs the operations on stored items and on the tables, columns and sequences of entities;
 * the other operations are refused.
 */
public final class DDLServiceImpl implements DDLService {

    private static final Logger LOG = Logger.getLogger(DDLServiceImpl.class.getName());

    /** The DTO class of each kind of stored item; the kinds after the schema load in this order. */
    private static final ImmutableMap<PhysicalType, Class<? extends ImplTypeInfo>> DTO_CLASSES =
            ImmutableMap.<PhysicalType, Class<? extends ImplTypeInfo>>builder()
            .put(SCHEMA, SchemaInfo.class).put(ENTITY, EntityInfo.class).put(FIELD, FieldInfo.class)
            .put(LIST, ListInfo.class).put(RELATIONSHIP, RelationshipInfo.class).put(DATA_TREE, DataTreeInfo.class)
            .put(VIEW, ViewConfigInfo.class).put(QUERY, QueryInfo.class).put(SCRIPT, ScriptInfo.class)
            .put(PYTHON_SCRIPT, PythonScriptInfo.class).put(EXPORT_TEMPLATE, ExportTemplateInfo.class).build();
    /** The kinds of user items that a user sees only when owning them or granted READ on them. */
    private static final ImmutableSet<PhysicalType> USER_ITEMS = ImmutableSet.of(VIEW, LIST, QUERY, SCRIPT);
    /** Added to an item's id to give the id of its stored sharing. */
    private static final String SHARING_SUFFIX = "#SHARING";

    private final DatabasePlatform platform;
    /**
     * Quotes the identifiers and table references that are put into the generated DDL.
     */
    private final TermEncoder encoder;
    private final String schemaId;
    /**
     * Unlike platform and schemaId it is not checked for null; it becomes the user of each
     * description from performOperations and the audit user of every stamped item.
     */
    private final String userName;
    private final IjcMetadataDao dao;
    /**
     * Wraps performOperations and performChanges, so a runtime exception from any step rolls back
     * the metadata writes of the whole call, as far as the database lets DDL take part in a
     * transaction.
     */
    private final TransactionTemplate transaction;
    /** The columns renamed by the running batch, old and new name, by the id of the rename operation. */
    private final Map<String, Pair<String, String>> renamedColumns = new HashMap<>();

    /**
     * Fails at once on a null platform or schemaId; the DAO comes from the IjcSchemaDaoFactory
     * instance for this platform.
     */
    public DDLServiceImpl(DatabasePlatform platform, String schemaId, String userName) {
        this.platform = Preconditions.checkNotNull(platform, "platform");
        this.encoder = new TermEncoder(platform.getDBInfo());
        this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
        this.userName = userName;
        this.dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
        this.transaction = new TransactionTemplate(new DataSourceTransactionManager(platform.getDataSource()));
    }

    /** The stored form of the schema: id, name, description, extra database schemas, xattrs. */
    public SchemaInfo getSchemaInfo() {
        // Throws IllegalStateException through stored when the schema's own item is missing.
        return (SchemaInfo) read(stored(schemaId));
    }

    /**
     * Every stored item of the schema that the model holds but the schema itself, as CREATE changes
     * with their parent ids: by kind (entities and fields together, then lists, relationships, data
     * trees, then the user items), each kind in its stored order, so that an entity comes after the
     * entities it is built from, with their fields, and before its own fields. Field DTOs pass the
     * {@link FieldInfoUpdater}s with their entity's DTO. User items come only where the user may
     * read them.
     */
    public InvocationDescription loadSchemaItems(DFUser user) {
        List<IjcSchemaDto> items = new ArrayList<>();
        for (IjcSchemaDto item : dao.getIJCSchemaItems(schemaId)) {
            // Leaves out the schema item, any kind without a DTO class (sharings, for example) and
            // the kinds the model does not hold; a type string that is not a PhysicalType makes
            // kind throw.
            if (!SCHEMA.name().equals(item.getType()) && DTO_CLASSES.containsKey(kind(item)) && inModel(kind(item))) {
                items.add(item);
            }
        }
        // The key set of an ImmutableMap keeps insertion order, which is therefore the load order.
        List<PhysicalType> kinds = DTO_CLASSES.keySet().asList();
        // Ranks fields as entities and sorts by rank; List.sort is stable, so items of equal rank
        // keep the DAO's order. Example: stored [field F1 of E1, list L, entity E1] sorts to [F1,
        // E1, L], and the loop below turns it into [E1, F1, L].
        items.sort(Comparator.comparingInt(item -> kinds.indexOf(kind(item) == FIELD ? ENTITY : kind(item))));
        // a field stored before its entity (entities reordered) waits for it
        List<IjcSchemaDto> ordered = new ArrayList<>();
        Map<String, List<IjcSchemaDto>> waiting = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (IjcSchemaDto item : items) {
            // A field whose entity has not been emitted yet is held back under the entity's id; a
            // field whose parent never comes stays in waiting and is not loaded.
            if (kind(item) == FIELD && !seen.contains(item.getParentId())) {
                waiting.computeIfAbsent(item.getParentId(), id -> new ArrayList<>()).add(item);
                continue;
            }
            seen.add(item.getId());
            ordered.add(item);
            // Emits the held-back fields of this item directly after it, in the order they were
            // stored.
            ordered.addAll(waiting.getOrDefault(item.getId(), Collections.<IjcSchemaDto>emptyList()));
        }
        InvocationDescription desc = new InvocationDescription(userName);
        Map<String, Object> infos = new HashMap<>();
        for (IjcSchemaDto item : ordered) {
            Object info = read(item);
            // The item is unmarshalled before the check because granted needs its owner; a user
            // item the user neither owns nor may READ is dropped and never enters infos.
            if (USER_ITEMS.contains(kind(item)) && !granted(item, (OwnablePersistentInfo) info, user, SharingPrivilege.READ)) {
                continue;
            }
            infos.put(item.getId(), info);
            // Runs the updaters only when the parent entity was read earlier in this pass, which
            // the ordering above arranges; the field DTO goes into the change as the updaters
            // leave it.
            if (info instanceof AbstractFieldInfo<?> field
                    && infos.get(item.getParentId()) instanceof AbstractEntityInfo<?, ?> entity) {
                updateFieldInfo(field, entity);
            }
            // Each item becomes its own result under its id: a CREATE with no old item and the
            // stored parent id.
            desc.addOperationResults(item.getId(), ImmutableList.of(
                    change(item.getId(), ChangeType.CREATE, kind(item), item.getParentId(), null, info)));
        }
        return desc;
    }

    @Override
    public InvocationDescription performOperations(List<OperationDefinition> operations, DFFeedback feedback) {
        // An exception from any operation leaves execute and rolls back the writes of the
        // operations before it.
        return transaction.execute(status -> {
            InvocationDescription desc = new InvocationDescription(userName);
            // Renames count only within one batch; clearing first keeps ids from an earlier call
            // from matching the columnOperationIds of this one.
            renamedColumns.clear();
            for (OperationDefinition op : operations) {
                // The whole batch goes along so that addTable can find the ADD_ENTITY operation
                // over its table.
                desc.addOperationResults(op.getID(), perform(op, operations));
            }
            return desc;
        });
    }

    @Override
    public InvocationDescription performChanges(InvocationDescription changes, DFFeedback feedback) {
        return transaction.execute(status -> {
            // The result keeps the incoming user, although stamping still records this service's
            // user.
            InvocationDescription desc = new InvocationDescription(changes.getUserName());
            for (Map.Entry<String, List<ModelChangeDescription>> e : changes.getResults().entrySet()) {
                List<ModelChangeDescription> stored = new ArrayList<>();
                for (ModelChangeDescription c : e.getValue()) {
                    // Database item changes pass through unchanged; schema item changes are
                    // written and come back with their stamped new item.
                    stored.add(store(c));
                }
                desc.addOperationResults(e.getKey(), stored);
            }
            return desc;
        });
    }

    @Override
    public ListInfo getFullList(ListInfo list) {
        return (ListInfo) read(stored(list.getId()));
    }

    @Override
    public DFSharing getCustomItemSharing(String itemId) {
        // A sharing item written by setSharing takes precedence over the simple code kept in the
        // item itself.
        IjcSchemaDto sharing = dao.getIJCSchemaItem(itemId + SHARING_SUFFIX);
        if (sharing != null) {
            return InfoUtils.unmarshall(sharing.getData(), SharingXml.class).toSharing();
        }
        Object info = read(stored(itemId));
        // Without a sharing item only the DTO's own code counts: the SHARED code maps to
        // DFSharing.SHARED, and any other code, or a DTO that has none, maps to
        // PRIVATE_AND_HIDDEN; a missing item makes stored throw.
        int code = info instanceof AbstractItemInfo item ? item.getSharing()
                : info instanceof AbstractFieldInfo<?> field ? field.getSharing() : DFSharing.PRIVATE_AND_HIDDEN.getCode();
        return code == DFSharing.SHARED.getCode() ? DFSharing.SHARED : DFSharing.PRIVATE_AND_HIDDEN;
    }

    /** The python scripts of the data tree that the user owns or that are shared to one of the user's roles. */
    @Override
    public List<PythonScriptInfo> getPythonScriptsForUser(String dataTreeId, DFUser user, SharingPrivilege privilege) {
        List<PythonScriptInfo> scripts = new ArrayList<>();
        for (IjcSchemaDto item : dao.getIJCSchemaItems(schemaId)) {
            // Reads every stored item of the schema and filters by type and parent in memory; each
            // match is unmarshalled and checked, and granted may read its sharing item as well.
            if (PYTHON_SCRIPT.name().equals(item.getType()) && dataTreeId.equals(item.getParentId())) {
                PythonScriptInfo script = (PythonScriptInfo) read(item);
                if (granted(item, script, user, privilege)) {
                    scripts.add(script);
                }
            }
        }
        return scripts;
    }

    /** True when the user owns the item or the privilege on it is granted to one of the user's roles. */
    private boolean granted(IjcSchemaDto item, OwnablePersistentInfo info, DFUser user, SharingPrivilege privilege) {
        // The owner test short-circuits the sharing lookup; otherwise a grant counts only when its
        // privilege is exactly the one asked for and its role is one the user holds, so a grant of
        // another privilege does not stand in for it.
        return user.getUsername().equals(info.getOwner()) || getCustomItemSharing(item.getId()).getPrivileges()
                .stream().anyMatch(g -> g.getPrivilege() == privilege && user.getRoles().contains(g.getRole()));
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /** True when the stored schema's xattr XATTR_SCHEMA_LOG is "true". */
    @Override
    public boolean isLoggingEnabled() {
        // Reads the schema item on every call; Boolean.parseBoolean gives false for a missing
        // value and true only for true in any letter case.
        return Boolean.parseBoolean(InfoUtils.propsToMap(getSchemaInfo().getXAttributes()).get("XATTR_SCHEMA_LOG"));
    }

    private List<ModelChangeDescription> perform(OperationDefinition op, List<OperationDefinition> batch) {
        // An operation kind with no branch here reaches default and throws, which rolls back the
        // whole batch in performOperations.
        return switch (op.getKind()) {
            case ADD_TABLE_SET_STD -> addTable(op, batch);
            // Example: columnName NOTE, definition VARCHAR(20), no defaultValue and no notNull
            // give ADD COLUMN, the quoted NOTE, VARCHAR(20) and DEFAULT NULL; the definition text
            // is used exactly as given, and NOT NULL is added only for Boolean.TRUE.
            case ADD_COLUMN -> alterTable(op, "ADD COLUMN " + encoder.encodeIdentifier(op.getArgument("columnName"))
                    + " " + op.getArgument("definition") + defaultClause(op.getArgument("defaultValue"))
                    + (Boolean.TRUE.equals(op.getArgument("notNull")) ? " NOT NULL" : ""));
            case DROP_COLUMN -> alterTable(op, "DROP COLUMN " + column(op));
            case DROP_TABLE_SET -> dropTableSet(op);
            case DROP_SEQUENCE -> dropSequence(op);
            case UPDATE_COLUMN_NAME -> renameColumn(op);
            case UPDATE_COLUMN_DEFINITION -> alterColumn(op, "SET DATA TYPE " + op.getArgument("definition"));
            case UPDATE_COLUMN_NOT_NULL -> alterColumn(op, Boolean.TRUE.equals(op.getArgument("notNull")) ? "NOT NULL" : "NULL");
            // defaultClause starts with a space, which is trimmed here, so a default of 5 gives
            // ALTER COLUMN x DEFAULT 5 and a null default gives DEFAULT NULL.
            case UPDATE_COLUMN_DEFAULT -> alterColumn(op, defaultClause(op.getArgument("defaultValue")).trim());
            // Entities are stored directly under the schema item.
            case ADD_ENTITY -> add(op, ENTITY, schemaId, op.getArgument("info"));
            case PROMOTE_FIELD -> promoteField(op);
            case ADD_ITEM -> addItem(op);
            case ADD_INDEX -> addIndex(op);
            // The statement names only the index; the qualified table handed to afterDdl is what
            // gets read before and after and is reported.
            case DROP_INDEX -> afterDdl(op, "DROP INDEX " + encoder.encodeTableRef(new SchemaQualifiedName(
                    op.<DBIndexInfo>getArgument("index").getIndexSchema(), op.<DBIndexInfo>getArgument("index").getIndexName())),
                    new SchemaQualifiedName(op.<DBIndexInfo>getArgument("index").getSchemaName(), op.<DBIndexInfo>getArgument("index").getTableName()));
            case REBUILD_INDEX -> rebuildIndex(op);
            case ADD_RELATIONSHIP -> addRelationship(op);
            case DROP_FOREIGN_KEY -> dropForeignKey(op);
            // Nothing is written here; the change carries the edge for the data tree named by
            // dataTreeId.
            case ADD_EDGE -> ImmutableList.of(change(op.getID(), ChangeType.CREATE, PhysicalType.EDGE,
                    op.getArgument("dataTreeId"), null, new EdgeDto(op.getArgument("entityId"), op.getArgument("relationshipId"))));
            case REMOVE_EDGE -> ImmutableList.of(change(op.getID(), ChangeType.DELETE, PhysicalType.EDGE,
                    op.getArgument("dataTreeId"), new EdgeDto(op.getArgument("entityId"), op.getArgument("relationshipId")), null));
            case UPDATE_SCHEMA -> updateSchema(op);
            case UPDATE_ENTITY -> update(op, ENTITY);
            case UPDATE_FIELD -> update(op, FIELD);
            case UPDATE_RELATIONSHIP -> update(op, RELATIONSHIP);
            case UPDATE_DATA_TREE -> update(op, DATA_TREE);
            case UPDATE_VIEW -> update(op, VIEW);
            case UPDATE_QUERY -> update(op, QUERY);
            case UPDATE_LIST -> update(op, LIST);
            case UPDATE_SCRIPT -> update(op, SCRIPT);
            case UPDATE_PYTHON_SCRIPT -> update(op, PYTHON_SCRIPT);
            case UPDATE_EXPORT_TEMPLATE -> update(op, EXPORT_TEMPLATE);
            case DELETE_ENTITY -> deleteEntity(op);
            case DELETE_FIELD -> delete(op, FIELD);
            case DELETE_RELATIONSHIP -> delete(op, RELATIONSHIP);
            case DELETE_DATA_TREE -> delete(op, DATA_TREE);
            case DELETE_VIEW -> delete(op, VIEW);
            case DELETE_QUERY -> delete(op, QUERY);
            case DELETE_LIST -> delete(op, LIST);
            case DELETE_SCRIPT -> delete(op, SCRIPT);
            case DELETE_PYTHON_SCRIPT -> delete(op, PYTHON_SCRIPT);
            case UPDATE_ITEMS_ORDER -> updateItemsOrder(op);
            case SET_SHARING -> setSharing(op);
            case ADD_TABLE_SET_JCHEM -> addJChemTable(op);
            default -> throw new IllegalStateException("The DDL service cannot run " + op.getKind() + " operations yet");
        };
    }

    /**
     * Applies to the stored schema what differs between the operation's old and new info, so that
     * several updates built from the same old info in one batch all take effect.
     */
    private List<ModelChangeDescription> updateSchema(OperationDefinition op) {
        SchemaInfo oldInfo = op.getArgument("oldInfo");
        SchemaInfo newInfo = op.getArgument("newInfo");
        // Starts from what is stored rather than from oldInfo, so the edits of an earlier update
        // in the batch remain unless this one changes the same property.
        SchemaInfo stored = getSchemaInfo();
        SchemaInfo updated = stored;
        // A value is overwritten only when old and new differ, so an update that leaves the name
        // alone keeps whatever name is stored now.
        if (!Objects.equals(oldInfo.getName(), newInfo.getName())) {
            updated = updated.updateName(newInfo.getName());
        }
        if (!Objects.equals(oldInfo.getDescription(), newInfo.getDescription())) {
            updated = updated.updateDescription(newInfo.getDescription());
        }
        if (!oldInfo.getDbSchemas().equals(newInfo.getDbSchemas())) {
            updated = updated.updateDbSchemas(newInfo.getDbSchemas());
        }
        Map<String, String> oldProps = InfoUtils.propsToMap(oldInfo.getXAttributes());
        Map<String, String> newProps = InfoUtils.propsToMap(newInfo.getXAttributes());
        Map<String, String> props = InfoUtils.propsToMap(stored.getXAttributes());
        // Removes the stored xattrs this update deleted (present in old, absent in new) and keeps
        // every other one, including xattrs added by earlier updates.
        props.keySet().removeIf(name -> oldProps.containsKey(name) && !newProps.containsKey(name));
        // Example: stored {A=1, B=2}, old {A=1} and new {A=3, C=4} give {A=3, B=2, C=4}: A
        // changed, C added, B untouched.
        newProps.forEach((name, value) -> {
            if (!Objects.equals(oldProps.get(name), value)) {
                props.put(name, value);
            }
        });
        updated = updated.updateXAttributes(InfoUtils.mapToProps(props));
        // Writes the schema item even when nothing differs; the change reports the item as it was
        // stored before this operation, not oldInfo.
        store(SCHEMA, updated);
        return ImmutableList.of(change(op.getID(), ChangeType.UPDATE, SCHEMA, null, stored, updated));
    }

    /**
     * Creates a standard table with a primary key id column: text for a GUID generated id, an
     * identity column for a database generated one, else an integer, as the entity that the batch
     * adds over the table asks. The catalogue gets the new table set.
     */
    private List<ModelChangeDescription> addTable(OperationDefinition op, List<OperationDefinition> batch) {
        SchemaQualifiedName table = new SchemaQualifiedName(op.getArgument("dbSchema"), op.getArgument("table"));
        // Scans the whole batch, wherever the entity stands in it; the last ADD_ENTITY over this
        // table that has a value generator decides the id type.
        String generator = null;
        for (OperationDefinition other : batch) {
            if (other.getKind() == OperationDefinition.Kind.ADD_ENTITY
                    && other.getArgument("info") instanceof EntityInfo info && info.getValueGenerator() != null
                    && table.equals(new SchemaQualifiedName(info.getSchemaName(), info.getTableName()))) {
                generator = info.getValueGenerator().getType();
            }
        }
        // The GUID generator's simple class name gives VARCHAR(36), AutoIncrementOrIdentity gives
        // an identity column, and any other generator, or none, gives INTEGER.
        String idType = GuidValueGenerator.class.getSimpleName().equals(generator) ? "VARCHAR(36)"
                : "AutoIncrementOrIdentity".equals(generator) ? "INTEGER GENERATED BY DEFAULT AS IDENTITY" : "INTEGER";
        // Raw SQL column definitions placed after the id column exactly as given.
        String extra = op.getArgument("extraColumns");
        execute("CREATE TABLE " + encoder.encodeTableRef(table) + " (" + encoder.encodeIdentifier(op.getArgument("idColumn"))
                + " " + idType + " NOT NULL PRIMARY KEY" + (extra == null ? "" : ", " + extra) + ")");
        // Reads the new table back from the database, so the reported set matches what the
        // database created.
        TableSetInfo created = TableSetInfoFactory.createStandardTableSetInfo(readTable(table));
        return ImmutableList.of(dbChange(op, ChangeType.CREATE, PhysicalType.TABLE, null, null, created));
    }

    /** Runs "ALTER TABLE ... clause" on table tableIndex of the set; the catalogue gets the table set as it is now. */
    private List<ModelChangeDescription> alterTable(OperationDefinition op, String clause) {
        TableSetInfo old = op.getArgument("tableSet");
        int tableIndex = op.getArgument("tableIndex");
        // tableIndex selects the member table of the set that the clause applies to.
        SchemaQualifiedName table = old.getTableNames()[tableIndex];
        execute("ALTER TABLE " + encoder.encodeTableRef(table) + " " + clause);
        DBTableInfo[] tables = old.getTableInfos();
        tables[tableIndex] = readTable(table);
        Preconditions.checkState(tables.length == 1, "Only single table sets can be changed, not %s", old);
        // Rebuilds the set from the table as read after the statement, so its columns, keys and
        // indexes match the database.
        TableSetInfo nue = TableSetInfoFactory.createStandardTableSetInfo(tables[0]);
        return ImmutableList.of(dbChange(op, ChangeType.UPDATE, PhysicalType.TABLE, null, old, nue));
    }

    /** Runs "ALTER TABLE ... ALTER COLUMN column clause"; the catalogue gets the column as it is now. */
    private List<ModelChangeDescription> alterColumn(OperationDefinition op, String clause) {
        return columnChanged(op, "ALTER TABLE %s ALTER COLUMN " + column(op) + " " + clause, null);
    }

    private List<ModelChangeDescription> renameColumn(OperationDefinition op) {
        DBColInfo column = op.getArgument("column");
        String newName = op.getArgument("newName");
        // Recorded under this operation's id, so a later UPDATE_FIELD that lists this id in
        // columnOperationIds stores the new name.
        renamedColumns.put(op.getID(), Pair.of(column.getColumnName(), newName));
        // Example: renaming column A of table S.T to B gives RENAME COLUMN, the quoted S.T, a dot
        // and the quoted A, then TO and the quoted B.
        return columnChanged(op, "RENAME COLUMN %s." + column(op) + " TO " + encoder.encodeIdentifier(newName), newName);
    }

    private List<ModelChangeDescription> columnChanged(OperationDefinition op, String sql, String newName) {
        TableSetInfo tableSet = op.getArgument("tableSet");
        DBColInfo old = op.getArgument("column");
        SchemaQualifiedName table = tableSet.getTableNames()[op.<Integer>getArgument("tableIndex")];
        // Each caller puts exactly one %s, where the table goes, before any other text; it is
        // replaced by position, so percent signs elsewhere, as in a default literal, are left as
        // they are.
        int at = sql.indexOf("%s");
        execute(sql.substring(0, at) + encoder.encodeTableRef(table) + sql.substring(at + 2));
        // Rereads the table and finds the column under its new name after a rename, else under its
        // old name; the change's parent id is the table's qualified name.
        DBColInfo nue = readTable(table).getColumn(newName == null ? old.getColumnName() : newName);
        return ImmutableList.of(dbChange(op, ChangeType.UPDATE, PhysicalType.COLUMN, table.toString(), old, nue));
    }

    private List<ModelChangeDescription> dropTableSet(OperationDefinition op) {
        TableSetInfo tableSet = op.getArgument("tableSet");
        SchemaQualifiedName[] tables = tableSet.getTableNames();
        // Drops the member tables from last to first, each as a VIEW or a TABLE according to its
        // catalog type.
        for (int i = tables.length - 1; i >= 0; i--) {
            execute("DROP " + (tableSet.getTableInfos()[i].getType() == DBTableInfo.Type.VIEW ? "VIEW " : "TABLE ")
                    + encoder.encodeTableRef(tables[i]));
        }
        return ImmutableList.of(dbChange(op, ChangeType.DELETE, PhysicalType.TABLE, null, tableSet, null));
    }

    private List<ModelChangeDescription> dropSequence(OperationDefinition op) {
        // RESTRICT makes the drop fail while other objects depend on the sequence; nothing is
        // reported to the model.
        execute("DROP SEQUENCE " + encoder.encodeTableRef(op.getArgument("sequence")) + " RESTRICT");
        return ImmutableList.of();
    }

    /** Stores a new item under its parent; the model adds it. */
    private List<ModelChangeDescription> add(OperationDefinition op, PhysicalType type, String parentId, Object info) {
        // Stamped as created now by this service's user before marshalling, so the stored XML and
        // the reported DTO carry the same audit data.
        Object stored = stamp(info, true);
        // The implementation type is stored beside the XML so that read can later pick the DTO
        // class.
        dao.addIJCSchemaItem(idOf(stored), parentId, schemaId, type.name(), ((ImplTypeInfo) stored).getImplType(),
                InfoUtils.marshall(stored));
        // The item is stored whatever its kind, but python scripts and export templates produce no
        // change.
        return forModel(type, ImmutableList.of(change(op.getID(), ChangeType.CREATE, type, parentId, null, stored)));
    }

    /**
     * Stores a field of the entity over columns of its table, as the catalogue has them now (so
     * also columns that the batch created).
     */
    private List<ModelChangeDescription> promoteField(OperationDefinition op) {
        String entityId = op.getArgument("entityId");
        int tableIndex = op.getArgument("tableIndex");
        AbstractEntityInfo<?, ?> entity = (AbstractEntityInfo<?, ?>) read(stored(entityId));
        // An entity that is not over a table fails here, before any write.
        Preconditions.checkState(entity instanceof EntityInfo, "Entity %s is not over a table", entityId);
        DBTableInfo table = readTable(new SchemaQualifiedName(((EntityInfo) entity).getSchemaName(), ((EntityInfo) entity).getTableName()));
        List<String> names = op.getArgument("columnNames");
        List<String> defaults = op.getArgument("columnDefaults");
        List<Boolean> oracleTexts = op.getArgument("oracleTextIndexes");
        List<FieldInfo.ColumnInfo> columns = new ArrayList<>();
        // The three lists run in parallel, so columnDefaults and oracleTextIndexes must be at
        // least as long as columnNames; a name missing from the table fails the check.
        for (int i = 0; i < names.size(); i++) {
            DBColInfo col = table.getColumn(names.get(i));
            Preconditions.checkState(col != null, "No column %s in %s", names.get(i), table.schemaPlusTable());
            // Name and JDBC type come from the catalog column, not from the requested name.
            columns.add(new FieldInfo.ColumnInfo(col.getColumnName(), col.getJdbcType(), defaults.get(i), oracleTexts.get(i)));
        }
        Map<String, String> xAttributes = op.getArgument("xAttributes");
        // A tableIndex of 0 is stored as null, any other index as given.
        FieldInfo field = new FieldInfo(op.getArgument("fieldId"), op.getArgument("fieldName"), op.getArgument("fieldType"),
                op.getArgument("required"), columns, null, InfoUtils.mapToProps(xAttributes), null, null,
                tableIndex == 0 ? null : tableIndex, null);
        return add(op, FIELD, entityId, field);
    }

    private List<ModelChangeDescription> addIndex(OperationDefinition op) {
        SchemaQualifiedName table = SchemaQualifiedName.valueOf(op.getArgument("table"));
        List<String> columns = op.getArgument("columns");
        List<Boolean> ascending = op.getArgument("ascending");
        List<String> sorted = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            // A null ascending list makes every column ASC. Example: columns [A, B] with ascending
            // [true, false] give the quoted A ASC and the quoted B DESC.
            sorted.add(encoder.encodeIdentifier(columns.get(i)) + (ascending == null || ascending.get(i) ? " ASC" : " DESC"));
        }
        return afterDdl(op, "CREATE INDEX " + encoder.encodeTableRef(SchemaQualifiedName.valueOf(op.getArgument("index")))
                + " ON " + encoder.encodeTableRef(table) + " (" + String.join(", ", sorted) + ")", table);
    }

    /** Derby rebuilds the indexes of a table by compressing it. */
    private List<ModelChangeDescription> rebuildIndex(OperationDefinition op) {
        DBIndexInfo index = op.getArgument("index");
        // Works only on Derby; on any other database the operation fails and the batch rolls back.
        Preconditions.checkState(platform.getDBInfo().getDBType() == DBType.DERBY, "Cannot rebuild indexes on %s",
                platform.getDBInfo().getDBType());
        // A null index schema falls back to the platform's default schema; the third argument asks
        // Derby to compress sequentially.
        platform.getJdbcTemplate().update("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 1)",
                index.getSchemaName() == null ? platform.getDefaultSchemaName() : index.getSchemaName(), index.getTableName());
        return ImmutableList.of();
    }

    /** Stores a new item under its parent. */
    private List<ModelChangeDescription> addItem(OperationDefinition op) {
        PhysicalType type = op.getArgument("type");
        return add(op, type, op.getArgument("parentId"), op.getArgument("info"));
    }

    /** Python scripts and export templates are not held by the model: it reads them from this service. */
    private static boolean inModel(PhysicalType type) {
        return type != PYTHON_SCRIPT && type != EXPORT_TEMPLATE;
    }

    /** The changes, or none for an item that the model does not hold. */
    private static List<ModelChangeDescription> forModel(PhysicalType type, List<ModelChangeDescription> changes) {
        return inModel(type) ? changes : ImmutableList.<ModelChangeDescription>of();
    }

    /**
     * Stores a relationship. One with a foreign key name gets the key on the source table (its
     * field's column referencing the destination field's column); one with a join table gets the
     * table, a column of each end's type and a key to each end. Relationships with neither (not
     * over tables) change no table.
     */
    private List<ModelChangeDescription> addRelationship(OperationDefinition op) {
        RelationshipInfo info = op.getArgument("info");
        RelationshipInfo.JoinTableDTO joinTable = info.getJoinTable();
        List<ModelChangeDescription> changes = new ArrayList<>();
        if (info.getFkName() != null || joinTable != null) {
            SchemaQualifiedName src = entityTable(info.getSrcEntityId());
            SchemaQualifiedName dst = entityTable(info.getDstEntityId());
            // Only the first column of each field takes part in the key.
            String srcColumn = fieldColumn(info.getSrcFieldId());
            String dstColumn = fieldColumn(info.getDstFieldId());
            if (joinTable == null) {
                // The action is inserted verbatim after ON DELETE, CASCADE for example; without it
                // the database's default action applies.
                String onDelete = op.getArgument("onDeleteAction");
                // The source table, which gains the key, and the destination table, which is now
                // referenced, are both reported as updated.
                changes.addAll(afterDdl(op, "ALTER TABLE " + encoder.encodeTableRef(src) + " ADD "
                        + foreignKey(new SchemaQualifiedName(info.getFkSchema(), info.getFkName()), srcColumn, dst, dstColumn)
                        + (onDelete == null ? "" : " ON DELETE " + onDelete), src, dst));
            } else {
                SchemaQualifiedName table = new SchemaQualifiedName(joinTable.getSchema(), joinTable.getTable());
                // Only the first source and the first destination column of the join table are
                // created and keyed.
                String joinSrc = joinTable.getSrcColumns().get(0);
                String joinDst = joinTable.getDstColumns().get(0);
                // Each join column copies the definition of the column it references, so the keys
                // match in type; the pair is the primary key, and each key cascades deletes from
                // its end table. afterDdl reports src and dst, and the change below reports the
                // new join table.
                changes.addAll(afterDdl(op, "CREATE TABLE " + encoder.encodeTableRef(table) + " ("
                        + encoder.encodeIdentifier(joinSrc) + " " + readTable(src).getColumn(srcColumn).getColumnDefinition() + " NOT NULL, "
                        + encoder.encodeIdentifier(joinDst) + " " + readTable(dst).getColumn(dstColumn).getColumnDefinition() + " NOT NULL, "
                        + "PRIMARY KEY (" + encoder.encodeIdentifier(joinSrc) + ", " + encoder.encodeIdentifier(joinDst) + "), "
                        + foreignKey(new SchemaQualifiedName(joinTable.getFkSchema(), joinTable.getFkName()), joinSrc, src, srcColumn)
                        + " ON DELETE CASCADE, "
                        + foreignKey(new SchemaQualifiedName(joinTable.getReverseFkSchema(), joinTable.getReverseFkName()),
                                joinDst, dst, dstColumn) + " ON DELETE CASCADE)", src, dst));
                changes.add(dbChange(op, ChangeType.CREATE, PhysicalType.TABLE, null, null,
                        TableSetInfoFactory.createStandardTableSetInfo(readTable(table))));
            }
        }
        // The relationship item is stored after any DDL, under the schema, so its CREATE change
        // comes last.
        changes.addAll(add(op, RELATIONSHIP, schemaId, info));
        return changes;
    }

    private String foreignKey(SchemaQualifiedName name, String column, SchemaQualifiedName refTable, String refColumn) {
        // Only the table part of the name is written: a key named S.FK becomes CONSTRAINT with the
        // quoted FK, without S.
        return "CONSTRAINT " + encoder.encodeIdentifier(name.getTable()) + " FOREIGN KEY (" + encoder.encodeIdentifier(column)
                + ") REFERENCES " + encoder.encodeTableRef(refTable) + " (" + encoder.encodeIdentifier(refColumn) + ")";
    }

    private List<ModelChangeDescription> dropForeignKey(OperationDefinition op) {
        DBForeignKeyInfo fk = op.getArgument("foreignKey");
        SchemaQualifiedName table = new SchemaQualifiedName(fk.getSchemaName(), fk.getTableName());
        return afterDdl(op, "ALTER TABLE " + encoder.encodeTableRef(table) + " DROP CONSTRAINT "
                + encoder.encodeIdentifier(fk.getFkName()), table, new SchemaQualifiedName(fk.getPkSchemaName(), fk.getPkTableName()));
    }

    /** Runs the statement; the catalogue gets the tables (their keys changed) as they are now. */
    private List<ModelChangeDescription> afterDdl(OperationDefinition op, String sql, SchemaQualifiedName... tables) {
        // Tables are read before and after the statement, giving one UPDATE change per table, in
        // argument order.
        List<TableSetInfo> old = new ArrayList<>();
        for (SchemaQualifiedName table : tables) {
            old.add(TableSetInfoFactory.createStandardTableSetInfo(readTable(table)));
        }
        execute(sql);
        List<ModelChangeDescription> changes = new ArrayList<>();
        for (int i = 0; i < tables.length; i++) {
            changes.add(dbChange(op, ChangeType.UPDATE, PhysicalType.TABLE, null, old.get(i),
                    TableSetInfoFactory.createStandardTableSetInfo(readTable(tables[i]))));
        }
        return changes;
    }

    private SchemaQualifiedName entityTable(String entityId) {
        // The cast fails for a stored entity whose DTO is not an EntityInfo.
        EntityInfo entity = (EntityInfo) read(stored(entityId));
        return new SchemaQualifiedName(entity.getSchemaName(), entity.getTableName());
    }

    private String fieldColumn(String fieldId) {
        return ((FieldInfo) read(stored(fieldId))).getDbcolumns().get(0).getName();
    }

    /** Deletes the stored entity with its fields and lists. */
    private List<ModelChangeDescription> deleteEntity(OperationDefinition op) {
        String entityId = idOf(op.getArgument("info"));
        // Deletes every stored item whose parent is the entity, whatever its kind, one level deep,
        // and then the entity through delete.
        for (IjcSchemaDto item : dao.getIJCSchemaItems(schemaId)) {
            if (entityId.equals(item.getParentId())) {
                dao.deleteIJCSchemaItem(item.getId());
            }
        }
        return delete(op, ENTITY);
    }

    private DBTableInfo readTable(SchemaQualifiedName table) {
        // A null schema means the platform's default schema; a table that cannot be read fails the
        // check.
        DBTableInfo ti = DBTableInfoImpl.read(platform, table.getSchema() == null ? platform.getDefaultSchemaName()
                : table.getSchema(), table.getTable());
        Preconditions.checkState(ti != null, "No table %s", table);
        return ti;
    }

    private String column(OperationDefinition op) {
        return encoder.encodeIdentifier(op.<DBColInfo>getArgument("column").getColumnName());
    }

    private static String defaultClause(String literal) {
        // The literal goes into the SQL as it is, so a string default must arrive already quoted,
        // for example 'x'.
        return literal == null ? " DEFAULT NULL" : " DEFAULT " + literal;
    }

    private void execute(String sql) {
        // Each statement is logged at FINE before it runs.
        LOG.log(Level.FINE, sql);
        platform.getJdbcTemplate().execute(sql);
    }

    private static ModelChangeDescription dbChange(OperationDefinition op, ChangeType changeType, PhysicalType type,
            String parentId, Object oldItem, Object newItem) {
        return new ModelChangeDescription(op.getID(), changeType, MetaDataType.DATABASE_ITEM, type, parentId,
                oldItem, newItem);
    }

    /**
     * Stores the new info; a field update that follows column renames of the batch (its
     * columnOperationIds) stores the new column names.
     */
    private List<ModelChangeDescription> update(OperationDefinition op, PhysicalType type) {
        // Python scripts and export templates are merged with what is stored first; every kind is
        // then stamped as changed, keeping the creation date and user unless none is set.
        Object newInfo = stamp(type == PYTHON_SCRIPT || type == EXPORT_TEMPLATE
                ? keepUnchanged(op.getArgument("oldInfo"), op.getArgument("newInfo")) : op.getArgument("newInfo"), false);
        String[] columnOperationIds = op.getArgument("columnOperationIds");
        // Renames apply only to FieldInfo updates that name the rename operations in
        // columnOperationIds.
        if (newInfo instanceof FieldInfo field && columnOperationIds != null) {
            List<FieldInfo.ColumnInfo> columns = new ArrayList<>();
            for (FieldInfo.ColumnInfo c : field.getDbcolumns()) {
                String name = c.getName();
                // Names match ignoring case, and renames apply in the order of columnOperationIds,
                // so chains resolve. Example: column A with renames A to B and then B to C ends as
                // C.
                for (String id : columnOperationIds) {
                    Pair<String, String> rename = renamedColumns.get(id);
                    if (rename != null && rename.first.equalsIgnoreCase(name)) {
                        name = rename.second;
                    }
                }
                // A column whose name did not change keeps its original ColumnInfo.
                columns.add(name.equals(c.getName()) ? c : c.rename(name));
            }
            newInfo = field.updateColumns(columns);
        }
        store(type, newInfo);
        // The reported old item is the operation's oldInfo, not what was stored.
        return forModel(type, ImmutableList.of(change(op.getID(), ChangeType.UPDATE, type, parentOf(op), op.getArgument("oldInfo"), newInfo)));
    }

    /**
     * Python scripts and export templates are not held by the model, so the objects that change
     * them do not learn of earlier changes: the name, description, xattrs and payload that this
     * update leaves as they were keep what is stored.
     */
    private Object keepUnchanged(AbstractItemPayloadInfo oldInfo, AbstractItemPayloadInfo newInfo) {
        // Example: an earlier batch renamed the stored script to X; an update whose old and new
        // names are both Y keeps X, yet still writes a payload that it did change.
        AbstractItemPayloadInfo stored = (AbstractItemPayloadInfo) read(stored(newInfo.getId()));
        AbstractItemPayloadInfo.AbstractBuilder<?> builder = newInfo.updateBuilder();
        if (Objects.equals(oldInfo.getName(), newInfo.getName())) {
            builder.setName(stored.getName());
        }
        if (Objects.equals(oldInfo.getDescription(), newInfo.getDescription())) {
            builder.setDescription(stored.getDescription());
        }
        if (Objects.equals(oldInfo.getXAttributes(), newInfo.getXAttributes())) {
            builder.setXAttributes(stored.getXAttributes());
        }
        if (Objects.equals(oldInfo.getPayload(), newInfo.getPayload())) {
            builder.setPayload(stored.getPayload());
        }
        return builder.build();
    }

    private List<ModelChangeDescription> delete(OperationDefinition op, PhysicalType type) {
        Object info = op.getArgument("info");
        // Deletes by the id of the info given, which must be an ItemPersistentInfo.
        dao.deleteIJCSchemaItem(idOf(info));
        return forModel(type, ImmutableList.of(change(op.getID(), ChangeType.DELETE, type, parentOf(op), info, null)));
    }

    /** Stores the new order of the parent's items of the moved items' kind; the model reorders itself. */
    private List<ModelChangeDescription> updateItemsOrder(OperationDefinition op) {
        String parentId = op.getArgument("parentId");
        List<Pair<String, Integer>> newIndexes = op.getArgument("newIndexes");
        // The stored type of the first moved item decides which siblings are reordered.
        String type = stored(newIndexes.get(0).first).getType();
        List<String> siblings = new ArrayList<>();
        for (IjcSchemaDto item : dao.getIJCSchemaItems(schemaId)) {
            if (type.equals(item.getType()) && parentId.equals(item.getParentId())) {
                siblings.add(item.getId());
            }
        }
        String[] order = new String[siblings.size()];
        for (Pair<String, Integer> move : newIndexes) {
            // Each moved id must be one of those siblings, listed once, with a target from 0 to
            // size minus 1; removing it leaves only the unmoved items in siblings.
            Preconditions.checkState(siblings.remove(move.first) && move.second >= 0 && move.second < order.length,
                    "Cannot move %s to %s among the stored items of %s", move.first, move.second, parentId);
            order[move.second] = move.first;
        }
        // Unmoved items fill the free slots in their stored order. Example: siblings [a, b, c, d]
        // with c moved to 0 and a moved to 3 give [c, b, d, a].
        Iterator<String> unmoved = siblings.iterator();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == null) {
                order[i] = unmoved.next();
            }
        }
        dao.reorderIJCSchemaItems(Arrays.asList(order));
        return ImmutableList.of();
    }

    /** Stores the sharing, and its simple code in the item. */
    private List<ModelChangeDescription> setSharing(OperationDefinition op) {
        String itemId = op.getArgument("itemId");
        DFSharing sharing = op.getArgument("sharing");
        // Read before anything is written, so the change can report it as the old sharing.
        DFSharing oldSharing = getCustomItemSharing(itemId);
        IjcSchemaDto item = stored(itemId);
        // Only AbstractItemConfigInfo items keep the code in their own DTO; for other items it
        // goes only into the sharing item.
        if (read(item) instanceof AbstractItemConfigInfo info) {
            store(kind(item), info.updateBuilder().setSharing(sharing.getCode()).build());
        }
        String xml = InfoUtils.marshall(new SharingXml(sharing));
        // Updates the sharing item when it exists, and otherwise adds it as a child of the item
        // with no implementation type.
        if (!dao.updateIJCSchemaItem(itemId + SHARING_SUFFIX, null, xml)) {
            dao.addIJCSchemaItem(itemId + SHARING_SUFFIX, itemId, schemaId, SHARING.name(), null, xml);
        }
        return ImmutableList.of(change(op.getID(), ChangeType.UPDATE, SHARING, itemId, oldSharing, sharing));
    }

    /** Stores the DTO of a change to a schema item; database items are left to the catalogue. */
    private ModelChangeDescription store(ModelChangeDescription c) {
        if (c.getMetaDataType() != MetaDataType.SCHEMA_ITEM) {
            return c;
        }
        Object newItem = c.getNewItem();
        switch (c.getChangeType()) {
            // CREATE stamps the item as newly created and UPDATE as changed; DELETE needs only the
            // old item's id.
            case CREATE -> {
                newItem = stamp(newItem, true);
                dao.addIJCSchemaItem(idOf(newItem), c.getParentID(), schemaId, c.getPhysicalType().name(),
                        ((ImplTypeInfo) newItem).getImplType(), InfoUtils.marshall(newItem));
            }
            case UPDATE -> {
                newItem = stamp(newItem, false);
                store(c.getPhysicalType(), newItem);
            }
            case DELETE -> dao.deleteIJCSchemaItem(idOf(c.getOldItem()));
        }
        // Returns a new description carrying the stamped item, so callers see the audit data that
        // was actually stored.
        return new ModelChangeDescription(c.getOperationId(), c.getChangeType(), c.getMetaDataType(),
                c.getPhysicalType(), c.getParentID(), c.getOldItem(), newItem);
    }

    private void store(PhysicalType type, Object info) {
        String id = idOf(info);
        // A false result from updateIJCSchemaItem fails the check and so rolls back the
        // transaction instead of adding the item.
        Preconditions.checkState(dao.updateIJCSchemaItem(id, ((ImplTypeInfo) info).getImplType(), InfoUtils.marshall(info)),
                "No %s %s is stored in schema %s", type, id, schemaId);
    }

    /** The info with the audit data of its creation or change by this service's user. */
    private Object stamp(Object info, boolean created) {
        // Schema and relationship DTOs carry no audit data and pass through unchanged.
        if (!(info instanceof AbstractItemConfigInfo item)) {
            return info;
        }
        Date now = new Date();
        // An update of an item without a creation date counts as its creation, so the creation
        // date and user are filled in then.
        boolean first = created || item.getCreatedOn() == null;
        return item.updateBuilder().setAudit(first ? now : item.getCreatedOn(), now,
                first ? userName : item.getCreatedBy(), userName).build();
    }

    private IjcSchemaDto stored(String id) {
        IjcSchemaDto item = dao.getIJCSchemaItem(id);
        Preconditions.checkState(item != null, "No item %s is stored in schema %s", id, schemaId);
        return item;
    }

    /** The DTO of the stored item, of the class an {@link ImplTypeInfoProvider} names for its implementation type. */
    private static Object read(IjcSchemaDto item) {
        PhysicalType type = kind(item);
        // Providers are asked with the abstract base for entities and fields, so they may map an
        // implementation type to any subclass; for other kinds the base is the DTO_CLASSES entry
        // itself.
        Class<? extends ImplTypeInfo> base = type == ENTITY ? AbstractEntityInfo.class
                : type == FIELD ? AbstractFieldInfo.class : DTO_CLASSES.get(type);
        Class<?> dtoClass = DTO_CLASSES.get(type);
        // The first provider that returns a class decides, in Lookup order; if none does, the
        // DTO_CLASSES class is used.
        for (ImplTypeInfoProvider p : Lookup.getDefault().lookupAll(ImplTypeInfoProvider.class)) {
            Class<?> c = p.getType(base, item.getImplType());
            if (c != null) {
                dtoClass = c;
                break;
            }
        }
        return InfoUtils.unmarshall(item.getData(), dtoClass);
    }

    private static PhysicalType kind(IjcSchemaDto item) {
        // Throws IllegalArgumentException for a type string that names no PhysicalType constant.
        return PhysicalType.valueOf(item.getType());
    }

    private static String idOf(Object info) {
        Preconditions.checkState(info instanceof ItemPersistentInfo, "%s is not a stored schema item", info);
        return ((ItemPersistentInfo) info).getId();
    }

    /** The item holding the operation's item: the named parent, else the entity, else the schema. */
    private String parentOf(OperationDefinition op) {
        String parentId = op.getArgument("parentId");
        String entityId = op.getArgument("entityId");
        return parentId != null ? parentId : entityId != null ? entityId : schemaId;
    }

    private static ModelChangeDescription change(String operationId, ChangeType changeType, PhysicalType type,
            String parentId, Object oldItem, Object newItem) {
        return new ModelChangeDescription(operationId, changeType, MetaDataType.SCHEMA_ITEM, type, parentId,
                oldItem, newItem);
    }

    /** Creates a structure table through the table manager; the catalogue gets the new table set. */
    private List<ModelChangeDescription> addJChemTable(OperationDefinition op) {
        // The manager's returned table set is reported as it is, without reading the table again.
        TableSetInfo created = JChemTableManagerImpl.create(platform).createJChemTable(op.getArgument("dbSchema"),
                op.getArgument("table"), op.getArgument("propertyTable"), op.<Integer>getArgument("tableType"), null);
        return ImmutableList.of(dbChange(op, ChangeType.CREATE, PhysicalType.TABLE, null, null, created));
    }

    /** Lets each {@link FieldInfoUpdater} set in the field's DTO what it derives from its entity's DTO. */
    private static void updateFieldInfo(AbstractFieldInfo<?> field, AbstractEntityInfo<?, ?> entity) {
        // Every updater registered in the default Lookup runs on the same field DTO, in lookup
        // order.
        for (FieldInfoUpdater updater : Lookup.getDefault().lookupAll(FieldInfoUpdater.class)) {
            updater.updateFieldInfo(field, entity);
        }
    }
}
