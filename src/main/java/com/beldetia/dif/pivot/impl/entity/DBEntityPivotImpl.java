/*
 * Shows the rows of another entity, the original entity, as a read-only pivot table. Each pivot
 * row is an integer id from 0 to the row count minus one. The id maps to a list of original row
 * ids, and that list is loaded into a shared map on a background thread. getData reads those
 * original rows through the original entity's data provider. Row fields take the first row's
 * values, and column and extra-value fields collect one value per original row before the values
 * are sorted or aggregated. Queries on the pivot are routed through a non-SQL translator and
 * executor. Relationship and count expressions are resolved by moving between pivot ids and
 * original ids. The entity listens to the original entity's data provider so that a change there
 * clears the cached counts and mapping and reloads the pivot.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.pivot.api.dto.PivotEntityDefinition;
import com.beldetia.dif.pivot.api.dto.PivotEntityInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.beldetia.dif.pivot.impl.Pivoting;
import com.beldetia.dif.pivot.impl.PivotingRelationship;
import com.beldetia.dif.pivot.impl.field.PivotField;
import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.QueryDefinition;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.beldetia.dif.query.spi.executor.ExecutorContext;
import com.beldetia.dif.query.spi.executor.QueryExecutor;
import com.beldetia.dif.query.spi.executor.QueryExecutorProvider;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.base.ThreadContext;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.EnabledItemActionCapability;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.convert.Convertors;
import com.im.df.impl.db.field.CalculatedField;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * A virtual entity whose data comes only from its DAO. Pivot row ids are plain Integers, and every
 * insert, update and delete on the DAO throws UnsupportedOperationException.
 */
public final class DBEntityPivotImpl extends DBEntityAbstractImpl implements VirtualEntityCapability, InfoCapability {

    private static final Logger LOG = Logger.getLogger(DBEntityPivotImpl.class.getName());

    /**
     * Returned by getType, and so written as the entity type into every info bean built by
     * getXmlBean.
     */
    public static final String ENTITY_TYPE_PIVOT = "IJC_Default_Implementation_v1_DBEntityPivot";

    /**
     * Read once when the class loads. When it is false, getData returns an empty map unless the
     * schema is a sample project.
     */
    private static final boolean HAS_PIVOTING_LICENSE = IJCLicenses.hasPivotingLicense();

    /**
     * Action names in this set are reported disabled by the capability below; any other name stays
     * enabled.
     */
    private static final Set<String> DISABLED_ACTIONS = ImmutableSet.of(
            "CherryPickingAddAction",
            "CherryPickingClearAction",
            "CherryPickingExecuteAction",
            "CherryPickingRemoveAction",
            "CherryPickingSaveAction",
            "CherryPickingToggleAction",
            "ConditionalFormattingAction",
            "CreateListAction",
            "ImportListAction",
            "NewDetailEntityAction",
            "NewDFFieldStdAction",
            "PermanentListFromCurrentRsAction",
            "QuickImportIntoExistingWizardAction",
            "SaveAsListAction",
            "SearchByValueAction",
            "SearchByValueAddAction"
    );

    /**
     * Holds no state, so one instance is shared by all pivot entities and added to each one in the
     * constructor.
     */
    private static final EnabledItemActionCapability ENABLED_ITEM_ACTION_CAPABILITY = new EnabledItemActionCapability() {
        @Override
        public boolean isEnabled(String actionName) {
            return !DISABLED_ACTIONS.contains(actionName);
        }
    };

    /**
     * Holds the row, column, value and extra-value field definitions. setValueFields and
     * setExtraValueFields change it in place, which is why the Updater clones it before any
     * change.
     */
    private final PivotEntityDefinition entityDefinition;
    /**
     * Fixed at construction. It lets getData return data even when the pivoting license is absent.
     */
    private final boolean isSampleProject;

    /**
     * One monitor for the lazy caches (the field-id map, the DAO row count, the ids and the
     * original column fields) and for the whole of getData. It is exposed through getLock so
     * callers can join the same critical sections.
     */
    private final Object lock = new Object();
    /**
     * Lazy map from an original field id to the id of the ROW or EXTRA_VALUE pivot field built on
     * it. Null means it is rebuilt on next use, and the Updater sets it back to null when the
     * pivot's shape changes.
     */
    private Map<String, String> originalFieldIdToFieldId = null;

    /**
     * Set by createDao. Other code reaches the DAO through getDao() and casts it to DAO.
     */
    private volatile DAO dao;

    /**
     * Guards listener registration, so the listener is added at most once per activation.
     */
    private final AtomicBoolean activated = new AtomicBoolean(false);
    /**
     * A single instance, so removeDFEntityDataListener in invalidate removes exactly the listener
     * that activateItem added.
     */
    private final OriginalEDPListener originalEDPListener = new OriginalEDPListener();

    /**
     * Builds the entity from its info bean. It then registers a PivotingRelationship for the new
     * entity in the schema's relationship access, using the same environment.
     */
    public static DBEntityPivotImpl createInstance(DBSchemaImpl schema, PivotEntityInfo dto, DFEnvironmentRW env) {
        DBEntityPivotImpl entity = new DBEntityPivotImpl(dto.getId(), dto.getName(), dto.getDescription(),
                dto.getPrimaryKeyColumn(), schema, dto.getEntityDefinition(), env);
        PivotingRelationship relationship = PivotingRelationship.create(entity);
        schema.getRelationshipAccess().registerItem(relationship, false, env);

        return entity;
    }

    private DBEntityPivotImpl(String id, String name, String description,
            AbstractEntityInfo.PrimaryKeyColumnDTO pkc, DBSchemaImpl schema,
            PivotEntityDefinition entityDefinition, DFEnvironmentRW env) {
        super(id, name, description, pkc, null, schema, env);
        this.entityDefinition = entityDefinition;
        // Decided once from the schema and not re-read later.
        this.isSampleProject = DFSchemas.isSampleProject(schema);
        addCapability(ENABLED_ITEM_ACTION_CAPABILITY);
    }

    @Override
    public void activateItem() {
        // compareAndSet lets only the first of repeated or concurrent calls run the superclass
        // activation and register the listener on the original entity's data provider.
        if (activated.compareAndSet(false, true)) {
            super.activateItem();
            DBEntityAbstractImpl originalEntity = Pivoting.getOriginalEntity(this);
            DFEntityDataProvider originalEDP = DFEntityDataProviders.find(originalEntity);
            originalEDP.addDFEntityDataListener(originalEDPListener);
        }
    }

    @Override
    public void invalidate() {
        // When no original entity is found, no listener is removed, but the flag is still reset
        // and the superclass still invalidates.
        DBEntityAbstractImpl originalEntity = Pivoting.getOriginalEntity(this);
        if (originalEntity != null) {
            DFEntityDataProvider originalEDP = DFEntityDataProviders.find(originalEntity);
            originalEDP.removeDFEntityDataListener(originalEDPListener);
        }
        // Reset before the superclass call, so a later activateItem registers the listener again.
        activated.set(false);
        super.invalidate();
    }

    @Override
    public boolean isMandatoryField(DFField field) {
        // Every field is reported mandatory, whatever field is passed.
        return true;
    }

    public Object getLock() {
        // The same monitor that getData, the cache getters and the Updater's reloads synchronize
        // on.
        return lock;
    }

    @Override
    protected DFDao createDao() {
        // The reference is also kept in the dao field; the value returned is what getDao() later
        // yields and casts to DAO.
        dao = new DAO();
        return dao;
    }

    @Override
    public PivotEntityInfo getXmlBean() {
        return getXmlBean(entityDefinition);
    }

    /**
     * Builds the info bean from the entity's current id, name, type, description and fields, but
     * with the given definition. The Updater passes a cloned definition here to capture the state
     * before a change. Only PivotField fields add field infos; calculated or other fields are left
     * out. The asserts require a non-empty id and name when assertions are enabled.
     */
    private PivotEntityInfo getXmlBean(PivotEntityDefinition definition) {
        String etyId = getId();
        String etyName = getName();
        String etyType = getType();
        String etyDesc = getDescription();
        assert etyId != null && !etyId.isEmpty();
        assert etyName != null && !etyName.isEmpty();

        AbstractEntityInfo.PrimaryKeyColumnDTO pkCol = null;
        // The primary-key DTO carries only the id field id; its other three arguments are null.
        if (getIdFieldId() != null) {
            pkCol = new AbstractEntityInfo.PrimaryKeyColumnDTO(getIdFieldId(), null, null, null);
        }

        List<PivotFieldInfo> fieldInfos = new ArrayList<PivotFieldInfo>();
        for (DFField field : getFields().getItems()) {
            if (field instanceof PivotField) {
                PivotFieldInfo fi = ((PivotField) field).getXmlBean();
                fieldInfos.add(fi);
            }
        }

        return new PivotEntityInfo(etyId, etyName, etyType, etyDesc, pkCol, buildPropInfos(), fieldInfos, null,
                definition);
    }

    public PivotEntityDefinition getEntityDefinition() {
        return entityDefinition;
    }

    @Override
    protected String getTableManagerTableType() {
        return "std";
    }

    @Override
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        // Uses the type of the first table info, so getTableInfos must return at least one
        // element.
        return getSchemaImpl().getStandardValueGeneratorFactories(getTableInfos()[0].getType());
    }

    @Override
    public String getType() {
        return ENTITY_TYPE_PIVOT;
    }

    public void setTableName(String tableName, DFEnvironmentRW env) {
        // Renaming always throws, with a localized message from the bundle.
        throw new UnsupportedOperationException(NbBundle.getMessage(DBEntityPivotImpl.class, "EXC_renamePivotTableNotPerm"));
    }

    public String getTooltip() {
        // The tooltip is filled from a bundle pattern with the entity name, the localized pivot
        // type name and the table name.
        String tableType = NbBundle.getMessage(DBEntityPivotImpl.class, "NAME_EntityTypePivot");
        return NbBundle.getMessage(DBEntityPivotImpl.class, "EntityTooltip", getName(), tableType, getTableName());
    }

    /**
     * The update only runs when the definitions differ, so setting the same list again fires no
     * change and no reload. The updater takes its old copy before the definition changes; without
     * a lock the definition is left as it was.
     */
    public void setValueFields(List<PivotFieldDefinition> fieldDefinitions, DFEnvironmentRW env) {
        if (!entityDefinition.getFieldDefinitions(PivotFieldType.VALUE).equals(fieldDefinitions)) {
            Preconditions.checkState(env.getLock() != null, "No lock provided.");
            // If the Updater were made after setFieldDefinitions, its cloned old state would
            // already hold the new list, and the recorded change would show identical old and new
            // info.
            Updater updater = new Updater().propertyUpdated("DBNewEntityPivotNTO.PROP_VALUE_FIELDS");
            entityDefinition.setFieldDefinitions(PivotFieldType.VALUE, fieldDefinitions);
            // execute refreshes the COLUMN pivot fields, reloads the data and sends one UPDATE
            // change to the schema.
            updater.execute(env);
        }
    }

    /**
     * Works like setValueFields but for EXTRA_VALUE definitions. Its property makes execute
     * refresh the EXTRA_VALUE pivot fields instead of the COLUMN ones.
     */
    public void setExtraValueFields(List<PivotFieldDefinition> fieldDefinitions, DFEnvironmentRW env) {
        if (!entityDefinition.getFieldDefinitions(PivotFieldType.EXTRA_VALUE).equals(fieldDefinitions)) {
            Preconditions.checkState(env.getLock() != null, "No lock provided.");
            Updater updater = new Updater().propertyUpdated("DBNewEntityPivotNTO.PROP_EXTRA_VALUE_FIELDS");
            entityDefinition.setFieldDefinitions(PivotFieldType.EXTRA_VALUE, fieldDefinitions);
            updater.execute(env);
        }
    }

    @Override
    public DBItemAbstractImpl.AbstractUpdater createUpdater() {
        // Used by the generic item code for name, description and xAttributes edits. The
        // pivot-specific properties are added through propertyUpdated.
        return new Updater();
    }

    @Override
    public DFTermExpression resolveAllData(DFEnvironmentRO env) {
        DAO pdao = (DAO) getDao();
        // Clearing first makes getIDs recount the rows and restart the mapping load, so the
        // IN_LIST holds ids 0 to rowCount-1 for the current data.
        pdao.clear();
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, getIdField(), null, pdao.getIDs().toArray());
    }

    @Override
    public DFTermExpression resolveIncomingRelationship(DFTermExpression expr, DFEntity from, DFEnvironmentRO env) {

        // Maps a query on the original entity to pivot rows. The expression runs on the original
        // entity, and each pivot row whose original ids overlap the matches is kept. removeAll
        // returns true when it removed at least one id, so each matched id counts only for the
        // first row that holds it. Example: matches {a,b,c}, row 0 holds [a,x], row 1 holds [y],
        // row 2 holds [b,c]. The result is 0 and 2, and the loop stops after row 2 because the set
        // is empty. Any other source entity yields null.
        DBEntityAbstractImpl originalEntity = Pivoting.getOriginalEntity(this);
        if (originalEntity.equals(from)) {
            Set<? extends Comparable<?>> parentIds = Sets.newHashSet(
                    DFEntityDataProviders.find(from).queryForIds(expr, SortDirective.EMPTY, env));
            DAO pdao = (DAO) getDao();
            List<Comparable<?>> ids = Lists.newLinkedList();
            for (Map.Entry<Integer, List<? extends Comparable<?>>> originalIds : pdao.getAllOriginalIds().entrySet()) {
                if (parentIds.removeAll(originalIds.getValue())) {
                    ids.add(originalIds.getKey());
                    if (parentIds.isEmpty()) {
                        break;
                    }
                }
            }
            return DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, getIdField(), expr.getOptions(), ids.toArray());
        } else {
            return null;
        }
    }

    @Override
    public DFTermExpression resolveOutgoingRelationship(DFTermExpression expr, DFEntity to, DFEnvironmentRO env) {
        // The reverse direction runs the expression on this pivot with PivotingQueryExecutor
        // directly, not through the translator. It then concatenates the original ids of every
        // matching pivot row into an IN_LIST on the target's id field. Any other target entity
        // yields null.
        DBEntityAbstractImpl originalEntity = Pivoting.getOriginalEntity(this);
        if (originalEntity.equals(to)) {

            PivotingQueryDefinition pivotingQueryDefinition = new PivotingQueryDefinition(expr, this);
            List<? extends Comparable<?>> ids = new PivotingQueryExecutor(pivotingQueryDefinition).run();

            DAO pdao = (DAO) getDao();
            List<Comparable<?>> parentIds = Lists.newLinkedList();
            for (Comparable<?> id : ids) {
                // The cast relies on the executor returning Integers. getOriginalIds throws for an
                // id outside 0 to rowCount-1 and may wait for the background mapping load.
                List<? extends Comparable<?>> originalIds = pdao.getOriginalIds((Integer) id);
                parentIds.addAll(originalIds);
            }

            return DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, to.getIdField(), expr.getOptions(), parentIds.toArray());
        } else {
            return null;
        }
    }

    @Override
    public DFTermExpression resolveCountStar(DFTermExpression expr, DFEnvironmentRO env) {
        // Operand 0 must be a DFTermCount and operand 1 a DFTermValue that converts to an integer,
        // or the casts throw. The last step of the path decides whose rows are counted.
        DFRelationship.Direction[] pathFromRoot = ((DFTermCount) expr.getOperands().get(0)).getPathFromRoot();
        int count = (Integer) Convertors.INTEGER.convert(((DFTermValue) expr.getOperands().get(1)).getValue(), null);
        DFOperator op = expr.getOperator();
        DFRelationship.Direction lastDirection = pathFromRoot[pathFromRoot.length - 1];
        DFEntity src = lastDirection.getSrcField().getEntity();

        DAO pdao = (DAO) getDao();
        List<Comparable<?>> ids = Lists.newLinkedList();
        // When the counted side is this pivot, a row's count is the number of original rows it
        // groups. Example: GREATER_THAN 1 with row 0 holding 3 originals and row 1 holding 1 keeps
        // only row 0.
        if (src.equals(this)) {

            for (Map.Entry<Integer, List<? extends Comparable<?>>> originalIds : pdao.getAllOriginalIds().entrySet()) {
                if (fulfills(op, originalIds.getValue().size(), count)) {
                    ids.add(originalIds.getKey());
                }
            }
        } else {
            // Otherwise each row of the source entity counts 1 if it appears in any pivot row's
            // original ids, and 0 if not. Example: EQUALS 0 keeps the source rows that no pivot
            // row contains.
            DFEntityDataProvider allEDP = DFEntityDataProviders.find(src);
            List<? extends Comparable<?>> allIds = allEDP.queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY, env);
            Set<Comparable<?>> notMappedIDs = Sets.newHashSet(allIds);
            for (List<? extends Comparable<?>> originalIds : pdao.getAllOriginalIds().values()) {
                notMappedIDs.removeAll(originalIds);
            }

            for (Comparable<?> id : allIds) {
                int actual = notMappedIDs.contains(id) ? 0 : 1;
                if (fulfills(op, actual, count)) {
                    ids.add(id);
                }
            }
        }

        // An empty match list becomes a NULL-operator expression on the source id field with no
        // values, not an empty IN_LIST.
        return ids.isEmpty()
                ? DFTermsFactory.createFieldOperatorValueExpr(Operators.NULL, src.getIdField(), expr.getOptions(), new Object[0])
                : DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, src.getIdField(), expr.getOptions(), ids.toArray());
    }

    @VisibleForTesting
    static boolean fulfills(DFOperator op, int actual, int value) {

        if (Operators.EQUALS.equals(op)) {
            return actual == value;
        } else if (Operators.LESS_THAN.equals(op)) {
            return actual < value;
        } else if (Operators.LESS_THAN_OR_EQUAL.equals(op)) {
            return actual <= value;
        } else if (Operators.GREATER_THAN.equals(op)) {
            return actual > value;
        } else if (Operators.GREATER_THAN_OR_EQUAL.equals(op)) {
            return actual >= value;
        } else {
            return false;
        }
    }

    private Map<String, String> getOriginalFieldIdToFieldId() {
        // Built lazily under the entity lock from the current fields. If a ROW and an EXTRA_VALUE
        // field share an original field id, the EXTRA_VALUE entry is put last and wins.
        synchronized (lock) {
            if (originalFieldIdToFieldId == null) {
                originalFieldIdToFieldId = Maps.newHashMap();
                List<DFField> fields = getFields().getItems();
                addToOrigIdToIdMapping(originalFieldIdToFieldId, Pivoting.filterFields(fields, PivotFieldType.ROW));
                addToOrigIdToIdMapping(originalFieldIdToFieldId, Pivoting.filterFields(fields, PivotFieldType.EXTRA_VALUE));
            }
            return originalFieldIdToFieldId;
        }
    }

    private void addToOrigIdToIdMapping(Map<String, String> mapping, List<PivotField> fields) {
        for (PivotField field : fields) {
            // Keyed by the original field id, because getData reads original rows by original
            // field id and must write to the pivot field id.
            mapping.put(field.getPivotFieldInfo().getOriginalFieldId(), field.getId());
        }
    }

    /**
     * Collects changed property names in the inherited updatedProps. On execute it builds the new
     * info bean, refreshes fields, caches and data as needed, and hands one UPDATE change, holding
     * the old and new info, to the schema's applyChanges.
     */
    private final class Updater extends DBItemAbstractImpl.AbstractUpdater {

        /** The entity as it was when the updater was made, with a copy of its definition. */
        private final PivotEntityInfo oldEI = getXmlBean(SerializationUtils.clone(entityDefinition));

        public Updater() {
            super();
        }

        public Updater propertyUpdated(String prop) {
            // Returns this so that creation and property marking chain in one expression.
            updatedProps.add(prop);
            return this;
        }

        @Override
        public void execute(DFEnvironmentRW env) {
            // Checked here as well as in the setters, because updaters from createUpdater reach
            // execute without passing the setters.
            if (env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }

            // The entity still holds its old name and description at this point, so those edits
            // are laid over the current info only when the new value differs from the current one.
            PivotEntityInfo newEI = DBEntityPivotImpl.this.getXmlBean();
            boolean eiChanged = false;

            if (updatedProps.contains("name")) {
                String old = DBEntityPivotImpl.this.getName();
                if (!Objects.equal(old, newName)) {
                    newEI = newEI.updateName(newName);
                    eiChanged = true;
                }
            }
            if (updatedProps.contains("description")) {
                String old = DBEntityPivotImpl.this.getDescription();
                if (!Objects.equal(old, newDescription)) {
                    newEI = newEI.updateDescription(newDescription);
                    eiChanged = true;
                }
            }
            // Marks a change whenever xAttributes is listed, even if neither a set nor a delete is
            // pending. A set and a delete in one execute are both applied, set first.
            if (updatedProps.contains("xAttributes")) {
                if (newXAttrName != null && newXAttrValue != null) {
                    List<PropInfo> props = PropInfo.addOrUpdateProperty(newEI.getXAttributes(), newXAttrName, newXAttrValue);
                    newEI = newEI.updateProps(props);
                }
                if (deletedXAttrName != null) {
                    List<PropInfo> props = PropInfo.removeProperty(newEI.getXAttributes(), deletedXAttrName);
                    newEI = newEI.updateProps(props);
                }
                eiChanged = true;
            }

            boolean valueFieldsChanged = updatedProps.contains("DBNewEntityPivotNTO.PROP_VALUE_FIELDS");
            boolean extraValueFieldsChanged = updatedProps.contains("DBNewEntityPivotNTO.PROP_EXTRA_VALUE_FIELDS");

            // A new original entity, or new row or column fields, changes which pivot rows and
            // fields exist. The data provider is reloaded and the field-id map dropped under the
            // entity lock, so the next getData rebuilds them.
            if (updatedProps.contains("DBNewEntityPivotNTO.PROP_ORIGINAL_ENTITY_ID")
                    || updatedProps.contains("DBNewEntityPivotNTO.PROP_ROW_FIELDS")
                    || updatedProps.contains("DBNewEntityPivotNTO.PROP_COLUMN_FIELDS")) {

                eiChanged = true;
                synchronized (lock) {
                    DFEntityDataProviders.find(DBEntityPivotImpl.this).reloadData();
                    originalFieldIdToFieldId = null;
                }

            } else if (valueFieldsChanged || extraValueFieldsChanged) {

                eiChanged = true;
                // Only runs when none of the shape properties were listed. A VALUE change
                // refreshes the COLUMN pivot fields, because getData fills those with value-field
                // data. When both VALUE and EXTRA_VALUE were marked, only the COLUMN fields are
                // refreshed.
                PivotFieldType type = valueFieldsChanged ? PivotFieldType.COLUMN : PivotFieldType.EXTRA_VALUE;
                List<PivotField> fields = Pivoting.filterFields(DBEntityPivotImpl.this.getFields().getItems(), type);
                for (PivotField field : fields) {
                    // Re-applies each field's current type and fires a "type" change with null
                    // values, so listeners re-read the field.
                    field.updateFieldType(field.getType());
                    field.firePropertyChange("type", null, null);
                }

                synchronized (lock) {
                    DFEntityDataProviders.find(DBEntityPivotImpl.this).reloadData();
                }
            }

            if (eiChanged) {
                // A fresh GUID ties the single change to its operation result; the user name comes
                // from the schema's DDL service.
                String operId = Utils.createGuid();
                List<ModelChangeDescription> changes = ImmutableList.of(new ModelChangeDescription(operId,
                        ModelChangeDescription.ChangeType.UPDATE, ModelChangeDescription.MetaDataType.SCHEMA_ITEM,
                        ModelChangeDescription.PhysicalType.ENTITY, DBEntityPivotImpl.this.getSchemaImpl().getId(), oldEI, newEI));

                InvocationDescription inv = new InvocationDescription(DBEntityPivotImpl.this.getSchemaImpl().getDDLService().getUserName());
                inv.addOperationResults(operId, changes);
                DBEntityPivotImpl.this.getSchemaImpl().applyChanges(inv, env);
            }
        }
    }

    /**
     * Read-only access to the pivot rows. Row count, ids and original column fields are cached
     * under the entity lock. The pivot-id-to-original-ids map is filled under retrieveLock, and
     * dataLoaded records whether a load has already claimed it.
     */
    private final class DAO implements DFDao {

        /**
         * -1 means the rows have not been counted since creation or the last clear.
         */
        private volatile int rowCount = -1;
        private List<Integer> ids;
        private List<DFField> originalColumnFields;

        private final Object retrieveLock = new Object();
        /**
         * Set by the one load that claims the mapping and reset by clear, so the next use loads
         * again.
         */
        private final AtomicBoolean dataLoaded = new AtomicBoolean(false);
        private final Map<Integer, List<? extends Comparable<?>>> mapping;

        private DAO() {
            // The map comes from FileMap for this entity and is emptied in place by clear, never
            // replaced.
            this.mapping = FileMap.getMap(DBEntityPivotImpl.this);
        }

        /**
         * Takes the two locks one after the other, never nested. The next getRowCount recounts,
         * and the next getOriginalIds or getIDs starts a new load.
         */
        private void clear() {
            synchronized (lock) {
                rowCount = -1;
                ids = null;
                originalColumnFields = null;
            }
            synchronized (retrieveLock) {
                dataLoaded.set(false);
                mapping.clear();
            }
        }

        @Override
        public List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
            // The pivot is read-only; insert and update throw in the same way.
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids) {
            // Uses every field of the entity, so all row, column and extra-value data is read.
            return getData(ids, getFields().getItems());
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids,
                List<DFField> fields) {

            // The whole build holds the entity lock, so a clear or an Updater reload waits until a
            // running getData ends.
            synchronized (lock) {

                Map<Comparable<?>, Map<String, Object>> result = Maps.newHashMap();
                // Without the license, and outside a sample project, any ids yield an empty map.
                if (!HAS_PIVOTING_LICENSE && !isSampleProject) {
                    return result;
                }

                // Only ROW and EXTRA_VALUE definitions are narrowed to the requested fields.
                // COLUMN and VALUE definitions are used in full because every column key is built
                // from them.
                Set<String> filterOriginalFieldIds = collectOriginalFieldIds(fields);

                List<PivotFieldDefinition> rowFieldDefs = getAndFilterFieldDefinitions(filterOriginalFieldIds, PivotFieldType.ROW);
                List<PivotFieldDefinition> columnFieldDefs = entityDefinition.getFieldDefinitions(PivotFieldType.COLUMN);
                List<PivotFieldDefinition> valueFieldDefs = entityDefinition.getFieldDefinitions(PivotFieldType.VALUE);
                List<PivotFieldDefinition> extraValueFieldDefs = getAndFilterFieldDefinitions(filterOriginalFieldIds, PivotFieldType.EXTRA_VALUE);

                // Only the ids of these requested column and extra-value fields get the final
                // order or aggregation step.
                List<PivotField> columnFields = Pivoting.filterFields(fields, PivotFieldType.COLUMN);
                List<PivotField> extraValueFields = Pivoting.filterFields(fields, PivotFieldType.EXTRA_VALUE);

                Set<String> columnFieldIds = getPivotFieldIds(columnFields);
                Set<String> extraValueFieldIds = getPivotFieldIds(extraValueFields);

                DFSchema schema = getSchema();
                // A set, so an original field used by several definitions is fetched once.
                Set<DFField> originalFields = Sets.newHashSet(Pivoting.getOriginalFields(schema, rowFieldDefs));
                originalFields.addAll(Pivoting.getOriginalFields(schema, columnFieldDefs));
                originalFields.addAll(Pivoting.getOriginalFields(schema, valueFieldDefs));
                originalFields.addAll(Pivoting.getOriginalFields(schema, extraValueFieldDefs));

                List<Comparable<?>> originalIdsForQuery = Lists.newLinkedList();
                Map<Comparable<?>, Integer> originalIdToId = Maps.newHashMap();

                // First pass: for each valid requested pivot id, collect its original ids and a
                // reverse map from original id to pivot id. Ids outside 0 to rowCount-1 are
                // skipped and absent from the result, and a non-Integer id throws
                // ClassCastException.
                for (Comparable<?> c : ids) {
                    Integer id = (Integer) c;
                    if (isValidId(id)) {
                        List<? extends Comparable<?>> originalIds = getOriginalIds(id);
                        originalIdsForQuery.addAll(originalIds);
                        for (Comparable<?> originalId : originalIds) {
                            originalIdToId.put(originalId, id);
                        }
                    }
                }

                DBEntityAbstractImpl originalEntity = Pivoting.getOriginalEntity(DBEntityPivotImpl.this);
                DFEntityDataProvider edp = DFEntityDataProviders.find(originalEntity);
                // One batched fetch of all needed original rows and fields, reported to the
                // DEV_NULL environment.
                Map<Comparable<?>, Map<String, Object>> data = edp.getData(originalIdsForQuery, originalFields, DFEnvironmentRO.DEV_NULL);

                // Groups the fetched original rows by pivot id. The order within a group follows
                // the iteration order of the returned map.
                Map<Integer, List<Map<String, Object>>> idToData = Maps.newHashMap();
                for (Map.Entry<Comparable<?>, Map<String, Object>> entry : data.entrySet()) {
                    Comparable<?> originalId = entry.getKey();
                    Integer id = originalIdToId.get(originalId);
                    List<Map<String, Object>> listOfData = idToData.get(id);
                    if (listOfData == null) {
                        listOfData = Lists.newLinkedList();
                        idToData.put(id, listOfData);
                    }
                    listOfData.add(entry.getValue());
                }

                Map<String, String> originalFieldIdToFieldId = getOriginalFieldIdToFieldId();
                Map<List<Comparable<?>>, String> columnValuesToFieldIdMapping = getColumnValuesToFieldIdMapping(columnFields);
                String idFieldId = getIdFieldId();

                // Second pass builds one result row per valid requested id, under the id field
                // plus the pivot field ids.
                for (Comparable<?> c : ids) {
                    Integer id = (Integer) c;
                    if (!isValidId(id)) {
                        continue;
                    }

                    Map<String, Object> resultRow = Maps.newHashMap();
                    resultRow.put(idFieldId, id);
                    List<Map<String, Object>> dataForId = idToData.get(id);
                    // Row field values come from the first original row only, so each valid id
                    // must have at least one fetched original row.
                    Map<String, Object> firstData = dataForId.get(0);

                    // Process row fields
                    for (PivotFieldDefinition rowFieldDef : rowFieldDefs) {
                        String originalFieldId = rowFieldDef.getOriginalFieldId();
                        Object rowValue = firstData.get(originalFieldId);
                        String rowId = originalFieldIdToFieldId.get(originalFieldId);
                        resultRow.put(rowId, rowValue);
                    }

                    // Per pivot row, the aggregation and order for each filled column or
                    // extra-value field id, used by the final step.
                    Map<String, PivotFieldDefinition.Aggregation> aggregations = Maps.newHashMap();
                    Map<String, PivotFieldDefinition.Order> orders = Maps.newHashMap();

                    // Process extra value fields
                    for (PivotFieldDefinition extraValueFieldDef : extraValueFieldDefs) {
                        String originalFieldId = extraValueFieldDef.getOriginalFieldId();
                        String extraId = originalFieldIdToFieldId.get(originalFieldId);
                        aggregations.put(extraId, extraValueFieldDef.getAggregation());
                        orders.put(extraId, extraValueFieldDef.getOrder());
                    }
                    // Each original row of the group adds its values through addValue. One value
                    // stays a scalar; two or more become a list.
                    for (Map<String, Object> originalData : dataForId) {
                        for (PivotFieldDefinition extraValueFieldDef : extraValueFieldDefs) {

                            String originalFieldId = extraValueFieldDef.getOriginalFieldId();
                            String extraId = originalFieldIdToFieldId.get(originalFieldId);
                            Object oldValue = resultRow.get(extraId);
                            Object newValue = originalData.get(originalFieldId);

                            resultRow.put(extraId, addValue(oldValue, newValue));
                        }

                        // Process column and value fields
                        List<Comparable<?>> columnValues = Lists.newArrayList();
                        // The key is the values of the column fields in definition order, then the
                        // value field id. Example: column definitions [region, year], an original
                        // row with "EU" and 2020, and value field "sales" give ["EU", 2020,
                        // "sales"]. That row's sales value goes to the requested column field
                        // whose key is the same list.
                        for (PivotFieldDefinition columnFieldDef : columnFieldDefs) {
                            Object value = originalData.get(columnFieldDef.getOriginalFieldId());
                            // Null column values are allowed as keys; a non-null value that is not
                            // Comparable throws.
                            if (value != null && !(value instanceof Comparable<?>)) {
                                throw new RuntimeException("Data for pivot column have non-comparable value");
                            }
                            columnValues.add((Comparable<?>) value);
                        }
                        for (PivotFieldDefinition valueFieldDef : valueFieldDefs) {
                            String valueFieldId = valueFieldDef.getOriginalFieldId();
                            columnValues.add(valueFieldId);

                            // Null when no requested column field has this key, and then the value
                            // is skipped for this row.
                            String columnPivotFieldId = columnValuesToFieldIdMapping.get(columnValues);
                            if (columnPivotFieldId != null) {
                                Object oldValue = resultRow.get(columnPivotFieldId);
                                Object newValue = originalData.get(valueFieldId);

                                resultRow.put(columnPivotFieldId, addValue(oldValue, newValue));
                                aggregations.put(columnPivotFieldId, valueFieldDef.getAggregation());
                                orders.put(columnPivotFieldId, valueFieldDef.getOrder());
                            }
                            // Removes the appended id so the next value field reuses the same
                            // column-value prefix.
                            columnValues.remove(columnValues.size() - 1);
                        }
                    }

                    // Process aggregation and order for column and extra value fields
                    for (Map.Entry<String, Object> colIdValues : resultRow.entrySet()) {
                        String colId = colIdValues.getKey();
                        if (columnFieldIds.contains(colId) || extraValueFieldIds.contains(colId)) {
                            Object oldValue = colIdValues.getValue();
                            Object newValue = orderOrAggregate(oldValue, aggregations.get(colId), orders.get(colId));
                            resultRow.put(colId, newValue);
                        }
                    }

                    result.put(id, resultRow);
                }

                return result;
            }
        }

        /**
         * ID-type pivot fields and calculated fields add nothing. Any field that is neither a
         * PivotField nor a CalculatedField is rejected with IllegalArgumentException.
         */
        private Set<String> collectOriginalFieldIds(List<DFField> fields) {
            Set<String> originalFieldIds = Sets.newHashSet();
            for (DFField field : fields) {
                if (field instanceof PivotField pivotField) {
                    if (pivotField.getPivotFieldInfo().getPivotFieldType() == PivotFieldType.ID) {
                        continue;
                    }
                    String originalFieldId = pivotField.getPivotFieldInfo().getOriginalFieldId();
                    originalFieldIds.add(originalFieldId);
                } else if (field instanceof CalculatedField) {
                    continue;
                } else {
                    throw new IllegalArgumentException("Field " + field + " must be PivotField");
                }
            }

            return originalFieldIds;
        }

        private List<PivotFieldDefinition> getAndFilterFieldDefinitions(
                Set<String> originalFieldIds, PivotFieldType type) {

            List<PivotFieldDefinition> fieldDefinitions = entityDefinition.getFieldDefinitions(type);
            // Keeps the definitions whose original field was requested, in definition order.
            return fieldDefinitions.stream()
                    .filter(def -> originalFieldIds.contains(def.getOriginalFieldId()))
                    .collect(Collectors.toList());
        }

        private Set<String> getPivotFieldIds(List<PivotField> fields) {
            Set<String> ret = Sets.newHashSet();
            for (PivotField field : fields) {
                ret.add(field.getId());
            }
            return ret;
        }

        /**
         * Builds one key per requested column field: its column group converted against the
         * original column fields, then its original field id. This matches the key built in
         * getData, and the list returned by convertColumnGroup must accept add.
         */
        private Map<List<Comparable<?>>, String> getColumnValuesToFieldIdMapping(List<PivotField> columnFields) {
            Map<List<Comparable<?>>, String> result = Maps.newHashMap();
            for (PivotField columnField : columnFields) {
                PivotFieldInfo pfi = columnField.getPivotFieldInfo();
                List<Comparable<?>> columnValues = Pivoting.convertColumnGroup(getOriginalColumnFields(), pfi.getColumnGroup());
                columnValues.add(pfi.getOriginalFieldId());
                result.put(columnValues, columnField.getId());
            }
            return result;
        }

        private List<DFField> getOriginalColumnFields() {
            // Lazy and cached until clear, and held under the entity lock like the other caches.
            synchronized (lock) {
                if (originalColumnFields == null) {
                    originalColumnFields = Pivoting.getOriginalFields(getSchema(),
                            entityDefinition.getFieldDefinitions(PivotFieldType.COLUMN));
                }
                return originalColumnFields;
            }
        }

        @Override
        public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public List retrieveDistinctValues(String fieldId) {
            // Distinct values cannot be retrieved from the pivot; every call throws.
            throw new UnsupportedOperationException("Should not be called from IJC.");
        }

        @Override
        public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors, boolean readOriginalData, DFEnvironmentRW env) {
            throw new UnsupportedOperationException("Not supported.");
        }

        private List<? extends Comparable<?>> getIDs() {
            // Cached ids are 0 to rowCount-1. Building them also starts the background load, so
            // later getOriginalIds calls may find the mapping ready.
            synchronized (lock) {
                if (ids == null) {
                    int size = getRowCount(DFEnvironmentRO.DEV_NULL);
                    runGetAllOriginalIds();
                    ids = Lists.newArrayListWithCapacity(size);
                    for (int i = 0; i < size; i++) {
                        ids.add(i);
                    }
                }
                return ids;
            }
        }

        @Override
        public int getRowCount(DFEnvironmentRO env) {
            // Counted once under the entity lock; -1 marks an uncounted state, and the env
            // argument is not used.
            synchronized (lock) {
                if (rowCount == -1) {
                    rowCount = Pivoting.countDistinctRows(DBEntityPivotImpl.this);
                }
                return rowCount;
            }
        }

        private boolean isValidId(int id) {
            // Valid ids are 0 up to, but not including, the row count; the check can trigger the
            // count.
            return id >= 0 && id < getRowCount(DFEnvironmentRO.DEV_NULL);
        }

        private List<? extends Comparable<?>> getOriginalIds(int id) {
            // The message reads the rowCount field, which isValidId has just filled.
            if (!isValidId(id)) {
                throw new IndexOutOfBoundsException("Row count " + rowCount + ", id " + id);
            }

            if (!dataLoaded.get()) {
                // Only starts the load if none has claimed the mapping; this thread goes on and
                // may find its id already in the map.
                runGetAllOriginalIds();
            }

            // The mapping is filled by a background thread; if this id is not there yet, wait for
            // the load to finish, loading again when the mapping was cleared meanwhile
            List<? extends Comparable<?>> result = mapping.get(id);
            if (result == null) {
                synchronized (retrieveLock) {
                    result = getAllOriginalIds().get(id);
                }
                if (result == null) {
                    throw new IllegalStateException("No original ids for pivot row " + id);
                }
            }
            return result;
        }

        private void runGetAllOriginalIds() {
            // A new thread per call, with the task wrapped by ThreadContext.contextAware. If a
            // load already claimed the mapping, the thread's call only waits for retrieveLock and
            // returns.
            Runnable getAllOriginalIdsTasks = () -> {
                getAllOriginalIds();
            };
            Runnable task = ThreadContext.contextAware(getAllOriginalIdsTasks);
            new Thread(task).start();
        }

        private Map<Integer, List<? extends Comparable<?>>> getAllOriginalIds() {
            // Under retrieveLock, compareAndSet lets only the first caller after a clear fill the
            // map. Other callers block on the lock until the fill ends. The shared live map is
            // returned, not a copy.
            synchronized (retrieveLock) {
                if (dataLoaded.compareAndSet(false, true)) {
                    Pivoting.createMappingOfIds(mapping, DBEntityPivotImpl.this);
                }
                return mapping;
            }
        }
    }

    @VisibleForTesting
    static Object addValue(Object oldValue, Object newValue) {
        Object ret;
        if (oldValue == null) {
            ret = newValue;
        } else if (newValue == null) {
            ret = oldValue;
        } else if (oldValue instanceof List<?>) {
            List<Object> list = new ArrayList<>((List<?>) oldValue);
            list.add(newValue);
            ret = list;
        } else {
            List<Object> list = new ArrayList<>();
            list.add(oldValue);
            list.add(newValue);
            ret = list;
        }
        return ret;
    }

    @VisibleForTesting
    static Object orderOrAggregate(Object value, PivotFieldDefinition.Aggregation aggregation, PivotFieldDefinition.Order order) {

        if (aggregation == PivotFieldDefinition.Aggregation.NONE) {
            if (value instanceof List list) {
                if (order == PivotFieldDefinition.Order.ASC) {
                    // The list is sorted in place, so its elements must be mutually comparable.
                    Collections.sort(list);
                } else if (order == PivotFieldDefinition.Order.DESC) {
                    Collections.sort(list);
                    Collections.reverse(list);
                }
                return Convertors.TEXT_ARRAY.convert(list, null);
            } else if (value != null) {
                return Convertors.TEXT_ARRAY.convert(value, null);
            }
            return null;
        }

        Object ret;
        if (value instanceof List) {
            List<?> values = (List<?>) value;

            // Only the first element decides whether the list counts as numeric.
            if (values.get(0) instanceof Number) {
                @SuppressWarnings("unchecked") // Only the first element is checked
                List<Number> numberValues = (List<Number>) values;
                ret = numberAggregation(aggregation, numberValues);
            } else {
                throw new IllegalStateException("Only numbers can be aggregated.");
            }
        } else {
            ret = value;
        }
        return ret;
    }

    /**
     * SUM folds add from left to right, AVERAGE divides the SUM by the size, and MIN and MAX fold
     * pairwise. The result type follows the first element's class. Example: AVERAGE of Integers
     * [1, 2] sums to 3 and divides to 1.5 as a Double. NONE never reaches this method, so the
     * default branch covers any other value.
     */
    private static Number numberAggregation(PivotFieldDefinition.Aggregation aggregation, List<Number> values) {
        Number result;
        switch (aggregation) {
            case SUM:
                result = values.get(0);
                for (int i = 1; i < values.size(); i++) {
                    result = add(result, values.get(i));
                }
                break;
            case AVERAGE:
                result = divide(numberAggregation(PivotFieldDefinition.Aggregation.SUM, values), values.size());
                break;
            case MIN:
                result = values.get(0);
                for (int i = 1; i < values.size(); i++) {
                    result = minimum(result, values.get(i));
                }
                break;
            case MAX:
                result = values.get(0);
                for (int i = 1; i < values.size(); i++) {
                    result = maximum(result, values.get(i));
                }
                break;
            default:
                throw new IllegalArgumentException("Cannot handle aggregation type " + aggregation);
        }
        return result;
    }

    /**
     * The branch is chosen by x alone, and y is converted to x's type. Example: add(Integer 2,
     * Double 1.5) uses intValue 1 and gives 3. Types other than Double, Float and Integer throw.
     */
    private static Number add(Number x, Number y) {
        if (x instanceof Double) {
            return x.doubleValue() + y.doubleValue();
        } else if (x instanceof Float) {
            return x.floatValue() + y.floatValue();
        } else if (x instanceof Integer) {
            return x.intValue() + y.intValue();
        } else {
            throw new IllegalArgumentException("Class " + x.getClass() + " not supported.");
        }
    }

    /**
     * An Integer sum gives a Double. Under SINGLE_PRECISION the division is done in float and then
     * widened; otherwise it is done in double. Example: 7 divided by 2 gives 3.5.
     */
    private static Number divide(Number x, int n) {
        if (x instanceof Double) {
            return x.doubleValue() / n;
        } else if (x instanceof Float) {
            return x.floatValue() / n;
        } else if (x instanceof Integer) {
            return DFFieldFloatCapability.SINGLE_PRECISION ? (double) (x.floatValue() / n) : x.doubleValue() / n;
        } else {
            throw new IllegalArgumentException("Class " + x.getClass() + " not supported.");
        }
    }

    private static Number minimum(Number x, Number y) {
        // Same type dispatch as add: y is converted to x's type before comparing.
        if (x instanceof Double) {
            return Math.min(x.doubleValue(), y.doubleValue());
        } else if (x instanceof Float) {
            return Math.min(x.floatValue(), y.floatValue());
        } else if (x instanceof Integer) {
            return Math.min(x.intValue(), y.intValue());
        } else {
            throw new IllegalArgumentException("Class " + x.getClass() + " not supported.");
        }
    }

    private static Number maximum(Number x, Number y) {
        // Same type dispatch as add and minimum.
        if (x instanceof Double) {
            return Math.max(x.doubleValue(), y.doubleValue());
        } else if (x instanceof Float) {
            return Math.max(x.floatValue(), y.floatValue());
        } else if (x instanceof Integer) {
            return Math.max(x.intValue(), y.intValue());
        } else {
            throw new IllegalArgumentException("Class " + x.getClass() + " not supported.");
        }
    }

    /**
     * Registered through the ServiceProvider lookup. It claims any expression whose first operand
     * is a field of a pivot entity as NON_SQL, so createQuery wraps it for the executor provider
     * below.
     */
    @ServiceProvider(service = SQLTranslator.class)
    public static final class PivotingSQLTranslator implements SQLTranslator {

        private DFEntity getEntity(DFTermExpression expr) {
            // Null when there are no operands or the first operand is not a field term.
            if (expr.getOperands().isEmpty()) {
                return null;
            }
            DFTerm term = expr.getOperands().get(0);
            if (!(term instanceof DFTermField)) {
                return null;
            }
            DFField field = ((DFTermField) term).getField();
            return field.getEntity();
        }

        @Override
        public SQLTranslator.ExpressionType accept(DFTermExpression expr) {
            DFEntity entity = getEntity(expr);
            return Pivoting.isPivotEntity(entity) ? SQLTranslator.ExpressionType.NON_SQL : SQLTranslator.ExpressionType.UNKNOWN;
        }

        @Override
        public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
            // The cast relies on accept having returned NON_SQL, which only happens for a pivot
            // entity.
            return new PivotingQueryDefinition(expr, (DBEntityPivotImpl) getEntity(expr));
        }
    }

    /**
     * Carries the expression and the pivot entity to the executor. It has no SQL filter: the
     * getter returns null and the setter ignores its argument.
     */
    private static final class PivotingQueryDefinition extends NonSqlQueryDefinition {

        private final DFTermExpression expr;
        private final DBEntityPivotImpl entity;

        public PivotingQueryDefinition(DFTermExpression expr, DBEntityPivotImpl entity) {
            this.expr = expr;
            this.entity = entity;
        }

        public DFTermExpression getExpr() {
            return expr;
        }

        public DBEntityPivotImpl getEntity() {
            return entity;
        }

        @Override
        public SQLParamQueryDefinition getFilterQuery() {
            return null;
        }

        @Override
        public void setFilterQuery(SQLParamQueryDefinition filterQuery) {
            // Do nothing
        }
    }

    @ServiceProvider(service = QueryExecutorProvider.class)
    public static final class PivotingQueryExecutorProvider implements QueryExecutorProvider {

        @Override
        public QueryExecutor getExecutor(ExecutorContext context) {
            QueryDefinition qd = context.getQueryDefinition();
            return qd instanceof PivotingQueryDefinition
                    ? new PivotingQueryExecutor((PivotingQueryDefinition) qd)
                    : null;
        }
    }

    /**
     * Only run is implemented; initContext and getContext throw.
     */
    private static final class PivotingQueryExecutor implements QueryExecutor<Comparable<?>> {

        private final PivotingQueryDefinition pqd;

        public PivotingQueryExecutor(PivotingQueryDefinition pqd) {
            this.pqd = Preconditions.checkNotNull(pqd, "pqd");
        }

        @Override
        public void initContext(ExecutorContext context) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public ExecutorContext getContext() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public List<? extends Comparable<?>> run() {
            return executeImpl(pqd);
        }

        /**
         * ALL_DATA yields the DAO's cached ids. EQUALS or IN_LIST on the id field yields the
         * requested ids that are in range, without duplicates and in ascending order. Example:
         * IN_LIST with 5, 2, 2, 99 and 10 rows gives [2, 5]. Any other operator, or a field other
         * than the id field, gives an empty list.
         */
        private List<? extends Comparable<?>> executeImpl(PivotingQueryDefinition query) {
            DFTermExpression expr = query.getExpr();
            DFOperator operator = expr.getOperator();
            DBEntityPivotImpl entity = query.getEntity();

            List<? extends Comparable<?>> result = Lists.newArrayList();
            if (operator.equals(Operators.ALL_DATA)) {
                result = ((DAO) entity.getDao()).getIDs();
            } else if (operator.equals(Operators.EQUALS) || operator.equals(Operators.IN_LIST)) {

                Set<Integer> resultAsSet = Sets.newHashSet();
                DFField field = getField(expr);
                if (field.equals(field.getEntity().getIdField())) {
                    int size = entity.getDao().getRowCount(DFEnvironmentRO.DEV_NULL);
                    List<DFTerm> operands = expr.getOperands();
                    for (int i = 1; i < operands.size(); i++) {
                        // Operands after the first must be DFTermValues holding Integers, or the
                        // casts throw.
                        Integer id = (Integer) ((DFTermValue) operands.get(i)).getValue();
                        if (id >= 0 && id < size) {
                            resultAsSet.add(id);
                        }
                    }
                }
                ArrayList<Integer> sortedResult = Lists.newArrayList(resultAsSet);
                Collections.sort(sortedResult);
                result = sortedResult;
            }
            return result;
        }

        private DFField getField(DFTermExpression expr) {
            // Null when there are no operands or the first operand is not a field term.
            if (expr.getOperands().isEmpty()) {
                return null;
            }
            DFTerm term = expr.getOperands().get(0);
            if (!(term instanceof DFTermField)) {
                return null;
            }
            return ((DFTermField) term).getField();
        }
    }

    /**
     * Any add, update or delete in the original entity's data clears the pivot's caches and
     * reloads the pivot's data provider.
     */
    private final class OriginalEDPListener implements DFEntityDataListener {

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
            clearAndReloadPivot();
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            clearAndReloadPivot();
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
            clearAndReloadPivot();
        }

        private void clearAndReloadPivot() {
            DAO pdao = (DAO) getDao();
            // Cleared before the reload, so the reload recounts the rows and loads a fresh mapping
            // instead of reusing stale caches.
            pdao.clear();
            DFEntityDataProvider edp = DFEntityDataProviders.find(DBEntityPivotImpl.this);
            edp.reloadData();
        }
    }
}
