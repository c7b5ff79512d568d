/*
 * Creates database relationships in two directions. create turns the current options into an
 * add-relationship operation, with derived constraint and join table names, and applies it to the
 * schema. applyChangeToModel builds a relationship item from stored relationship info, resolving
 * its end fields by id and registering it with the schema. The options object is made once per
 * instance and returned by every getOptions call, so its ends and type carry over between create
 * calls.
 */
package com.beldetia.dif.db.api.relationship;

import com.beldetia.dif.db.api.DFNewTypeChangeProcessor;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * The new type of a relationship between entities over tables: a foreign key, or a join table for
 * many-to-many; it also builds the relationships of the stored model.
 */
public final class DBRelationshipNT implements DFNewType<DFRelationship>,
        DFNewTypeChangeProcessor<DFRelationship, RelationshipInfo> {

    /**
     * Passed into the add-relationship operation as the item type and returned by getType.
     */
    public static final String TYPE = "IJC_Default_Implementation_v2_DBStandardRelationship";

    private final DBRelationshipsContainer container;
    private DBRelationshipNTO options;

    public DBRelationshipNT(DBRelationshipsContainer container) {
        this.container = container;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(DBRelationshipNT.class, "NAME_NewDBRelationship");
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        return Collections.<Class>singletonList(DBRelationshipCapability.class);
    }

    /**
     * Made lazily once and then shared; synchronized so that concurrent first calls still get the
     * same options object.
     */
    @Override
    public synchronized DBRelationshipNTO getOptions() {
        if (options == null) {
            options = new DBRelationshipNTO(container);
        }
        return options;
    }

    @Override
    public boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public boolean isForAddingExistingItem() {
        return false;
    }

    /**
     * The foreign key is named FK_table_column; a join table source_destination (its columns
     * table_column of each end) with keys named after it; names are made unique in the schema.
     */
    @Override
    public Collection<DFRelationship> create(DFEnvironmentRW env) {
        DBSchemaImpl schema = container.getSchemaImpl();
        // The DDL lock is checked first, before the options are read or any name or operation is
        // built.
        DBLockingUtilities.testDDLLock(schema, env);
        DBRelationshipNTO o = getOptions();
        // Invalid options, such as unset fields or a one-to-many type, stop here with an
        // IllegalStateException carrying the options' own error message.
        if (!o.isValid()) {
            throw new IllegalStateException(o.getErrorMessage());
        }
        DFField src = o.getSrcField();
        DFField dst = o.getDstField();
        SchemaQualifiedName srcTable = ((DBEntityAbstractImpl) src.getEntity()).getSchemaQualifiedName();
        SchemaQualifiedName dstTable = ((DBEntityAbstractImpl) dst.getEntity()).getSchemaQualifiedName();
        // Only the first column of each field is used for the generated names.
        String srcColumn = DifDaoUtils.columnNamesForField(src)[0];
        String dstColumn = DifDaoUtils.columnNamesForField(dst)[0];
        // The validator is given every table name in the source table's schema and the database's
        // maximum table name length. All the names below, including the constraint and column
        // names, go through this table-name validator.
        DBNameUtils.Validator names = new DBNameUtils.DefaultValidator(DBNameUtils.VType.TABLE,
                schema.getAllTableNames(srcTable.getSchema()), schema.getDBInfo().getMaxTableNameLength());
        String fkName = null;
        RelationshipInfo.JoinTableDTO joinTable = null;
        if (o.getRelType() == DFRelationship.Type.MANY_TO_MANY) {
            // Example: source table ORDERS and destination PRODUCTS give the join table
            // ORDERS_PRODUCTS, keys ORDERS_PRODUCTS_FK and ORDERS_PRODUCTS_RFK, and, when both id
            // columns are ID, columns ORDERS_ID and PRODUCTS_ID, each before normalizeName adjusts
            // it. The join table and both keys go in the source table's schema.
            String table = names.normalizeName(srcTable.getTable() + "_" + dstTable.getTable());
            fkName = names.normalizeName(table + "_FK");
            joinTable = new RelationshipInfo.JoinTableDTO(
                    Collections.singletonList(names.normalizeName(srcTable.getTable() + "_" + srcColumn)),
                    Collections.singletonList(names.normalizeName(dstTable.getTable() + "_" + dstColumn)),
                    srcTable.getSchema(), table, srcTable.getSchema(), fkName,
                    srcTable.getSchema(), names.normalizeName(table + "_RFK"));
        } else {
            // Example: source table ORDERS with column CUSTOMER_ID gives FK_ORDERS_CUSTOMER_ID
            // before normalizing; the join table stays null for these types.
            fkName = names.normalizeName("FK_" + srcTable.getTable() + "_" + srcColumn);
        }
        // A fresh GUID identifies the new relationship. The map returned by applyOperations is
        // read by this id, which is how the created instance is picked out.
        String id = Utils.createGuid();
        OperationDefinition op = OperationDefinitionFactory.addRelationship(schema.getId(), id, o.getNewDFItemName(),
                o.getDescription(), TYPE, o.getRelType().getServerAPIConstant(), src.getEntity().getId(), src.getId(),
                dst.getEntity().getId(), dst.getId(), srcTable.getSchema(), fkName, joinTable, null, null);
        Map<String, DFItem> instances = schema.applyOperations(Collections.singletonList(op), env);
        return Collections.singletonList((DFRelationship) instances.get(id));
    }

    @Override
    public DFRelationship applyChangeToModel(RelationshipInfo info, DFEnvironmentRW env) {
        DBSchemaImpl schema = container.getSchemaImpl();
        // The item is created bare and then filled in order: ends and type, constraints, the
        // optional join table, then connectExisting, extended attributes and registration.
        DBRelationship rel = DBRelationship.createInstance(schema, info.getId(), info.getName(), info.getDescription());
        // Ends are resolved by entity id and then by field id in the live schema, so both entities
        // and both fields must already be in the model.
        DFField src = schema.getEntities().findItemById(info.getSrcEntityId()).getFields().findItemById(info.getSrcFieldId());
        DFField dst = schema.getEntities().findItemById(info.getDstEntityId()).getFields().findItemById(info.getDstFieldId());
        // The stored relationship type is mapped to DFRelationship.Type by its enum constant name.
        rel.init(src, dst, DFRelationship.Type.valueOf(info.getRelationshipType().name()), false);
        RelationshipInfo.JoinTableDTO jt = info.getJoinTable();
        // Without a join table the relationship gets one foreign key. With one it gets a forward
        // and a reverse key, plus the join table's qualified name and its column lists.
        if (jt == null) {
            rel.initConstraints(new SchemaQualifiedName(info.getFkSchema(), info.getFkName()));
        } else {
            rel.initConstraints(new SchemaQualifiedName(jt.getFkSchema(), jt.getFkName()),
                    new SchemaQualifiedName(jt.getReverseFkSchema(), jt.getReverseFkName()));
            rel.initJoinTable(new SchemaQualifiedName(jt.getSchema(), jt.getTable()), jt.getSrcColumns(), jt.getDstColumns());
        }
        rel.connectExisting(env);
        rel.initXAttributes(InfoUtils.propsToMap(info.getXAttributes()));
        schema.getRelationshipAccess().registerItem(rel, true, env);
        return rel;
    }
}
