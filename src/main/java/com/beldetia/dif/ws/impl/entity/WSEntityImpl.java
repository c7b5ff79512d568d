/*
 * Backs an entity whose records come from a web service rather than a table. The constructor
 * parses the stored JSON config into a web service definition with its operations, finds the
 * handler class named there among the WSEntityHandler services, binds a fresh instance of it to
 * this entity and checks its field definitions. syncFields then brings the entity's WSField items
 * in line with the handler's definitions through schema changes. The resolve methods turn queries
 * that cross a relationship into IN_LIST expressions over ids. getXmlBean writes the entity back
 * out with the config unchanged, and WSUpdater sends name, description and attribute edits as one
 * update operation.
 */
package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.ws.api.WSDefinition;
import com.beldetia.dif.ws.api.WSOperation;
import com.beldetia.dif.ws.api.dto.WSDefinitionInfo;
import com.beldetia.dif.ws.api.dto.WSEntityConfigInfo;
import com.beldetia.dif.ws.api.dto.WSFieldDefinition;
import com.beldetia.dif.ws.api.dto.WSOperationInfo;
import com.beldetia.dif.ws.api.entity.WSEntity;
import com.beldetia.dif.ws.api.entity.WSEntityHandler;
import com.beldetia.dif.ws.api.query.WSQueryDefinition;
import com.beldetia.dif.ws.api.query.WSQueryExecutor;
import com.beldetia.dif.ws.impl.WSDefinitionImpl;
import com.beldetia.dif.ws.impl.WSOperationImpl;
import com.beldetia.dif.ws.impl.entity.dto.WSEntityInfo;
import com.beldetia.dif.ws.impl.entity.dto.WSFieldInfo;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.SortDirective;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openide.util.Lookup;

public class WSEntityImpl extends DBEntityAbstractImpl
        implements WSEntity {

    /**
     * Returned by getType and written into the bean by getXmlBean, tagging the stored entity as
     * this implementation.
     */
    public static final String WS_ENTITY_TYPE = "IJC_Default_Implementation_v1_WebServiceEntity";

    /**
     * The raw JSON config, kept so getXmlBean can write it back exactly as it was read.
     */
    private final String config;
    /**
     * Both this and handler are assigned only in initialize, during construction.
     */
    private WSDefinitionImpl ws;
    private WSEntityHandler handler;

    public WSEntityImpl(final DBSchemaImpl schema, final WSEntityInfo dto, final DFEnvironmentRW env) {

        this(dto.getId(),
                dto.getName(),
                dto.getDescription(),
                dto.getPrimaryKeyColumn(),
                schema,
                env,
                dto.getConfig());
    }

    public WSEntityImpl(final String id,
            final String name,
            final String description,
            final AbstractEntityInfo.PrimaryKeyColumnDTO pkc,
            final DBSchemaImpl schema,
            final DFEnvironmentRW env,
            final String config) {
        super(id,
                name,
                description,
                pkc,
                null,
                schema,
                env);
        this.config = config;
        // Runs after the base constructor; a failure there (no handler found, no field
        // definitions, or more than one ID field) aborts construction with an
        // IllegalStateException.
        initialize(config, env);
    }

    private void initialize(String config, DFEnvironmentRW env) {
        //deserialize config
        WSEntityConfigInfo configInfo = new Gson().fromJson(config, WSEntityConfigInfo.class);
        // The config must be JSON matching WSEntityConfigInfo; Gson fills it before its web
        // service part is read here.
        WSDefinitionInfo wsInfo = configInfo.getWebService();
        ws = new WSDefinitionImpl(wsInfo);
        WSOperationInfo[] operInfos = wsInfo.getOperations();
        // A config without operations gives a definition with none, not an error.
        if (operInfos != null) {
            for (WSOperationInfo operInfo : operInfos) {
                WSOperation oper = new WSOperationImpl(wsInfo, operInfo);
                ws.addOperation(oper);
            }
        }
        String handlerClass = configInfo.getHandlerClass();
        // A blank name, or a class not registered as a WSEntityHandler service, gives null, which
        // is turned into an IllegalStateException.
        handler = findEntityHandler(handlerClass);
        if (handler == null) {
            throw new IllegalStateException("No web service entity handler found for " + handlerClass);
        }
        // The handler is bound to this entity before validate asks it for field definitions.
        handler.setEntity(this);
        validate();
    }

    /**
     * Requires at least one field definition and at most one marked as ID; zero ID fields are
     * allowed.
     */
    private void validate() {
        List<WSFieldDefinition> fieldDefs = handler.getFieldDefinitions();
        if (fieldDefs == null || fieldDefs.isEmpty()) {
            throw new IllegalStateException("No fields defined for web service entity '"
                    + ws.getInfo().getDescription() + "'");
        }
        List<WSFieldDefinition> idFields = new ArrayList<WSFieldDefinition>();
        for (WSFieldDefinition fieldDef : fieldDefs) {
            if (fieldDef.isID()) {
                idFields.add(fieldDef);
            }
        }
        if (idFields.size() > 1) {
            throw new IllegalStateException("Only one ID field can be defined for web service entity '"
                    + ws.getInfo().getDescription() + "'");
        }
    }

    public String getConfig() {
        return config;
    }

    /**
     * Compares the WSField definitions the entity has with those the handler reports, using
     * WSFieldDefinition equality through removeAll. For example, existing {A, B} and handler {B,
     * C} give create [C] and delete [A]; B is left untouched. Fields that are not WSField
     * instances are ignored.
     */
    public void syncFields(DFEnvironmentRW env) {
        //update fields
        DFContainer<DFField> fields = getFields();
        // These two lists stay parallel: index i of one holds the definition of the field at index
        // i of the other, which the delete loop relies on.
        List<WSField> existingWSFields = Lists.newArrayList();
        List<WSFieldDefinition> existingFieldDefs = Lists.newArrayList();
        for (DFField field : fields.getItems()) {
            if (field instanceof WSField) {
                WSField wsField = (WSField) field;
                existingWSFields.add(wsField);
                existingFieldDefs.add(wsField.getFieldDefinition());
            }
        }
        List<WSFieldDefinition> fieldDefs = handler.getFieldDefinitions();
        //create new fields
        List<WSFieldDefinition> create = new ArrayList<WSFieldDefinition>(fieldDefs);
        create.removeAll(existingFieldDefs);
        String entityId = getId();
        InvocationDescription inv = new InvocationDescription(getSchemaImpl().getDDLService().getUserName());
        // The ID definition reuses the entity's id-field id and is AUTO required so it lines up
        // with the primary key; every other field gets a fresh GUID and is optional. Each creation
        // gets its own operation id within the one invocation.
        for (WSFieldDefinition fd : create) {
            String fieldId = fd.isID() ? getIdFieldId() : Utils.createGuid();
            AbstractFieldInfo.Required req = fd.isID() ? AbstractFieldInfo.Required.AUTO : AbstractFieldInfo.Required.FALSE;
            WSFieldInfo fieldInfo = new WSFieldInfo(fieldId, fd.getName(),
                    WSField.TYPE, req, null, null, null, 0, fd);
            String operId = Utils.createGuid();
            List<ModelChangeDescription> changes = ImmutableList.of(new ModelChangeDescription(operId,
                    ModelChangeDescription.ChangeType.CREATE,
                    ModelChangeDescription.MetaDataType.SCHEMA_ITEM,
                    ModelChangeDescription.PhysicalType.FIELD,
                    entityId,
                    null, fieldInfo));
            inv.addOperationResults(operId, changes);
        }
        // All creations are applied in a single applyChanges call, and only when there is at least
        // one.
        if (!create.isEmpty()) {
            getSchemaImpl().applyChanges(inv, env);
        }

        //remove deleted fields
        List<WSFieldDefinition> delete = new ArrayList<WSFieldDefinition>(existingFieldDefs);
        // Runs after the creations are applied and picks out definitions the handler no longer
        // reports.
        delete.removeAll(fieldDefs);
        for (WSFieldDefinition fd : delete) {
            // Maps a stale definition back to its field through the parallel lists.
            int idx = existingFieldDefs.indexOf(fd);
            WSField wsField = existingWSFields.get(idx);
            fields.remove(wsField, false, env);
        }
    }

    /**
     * Matches the exact fully qualified class name of each registered handler and returns a new
     * instance of the first match, not the shared lookup instance, so each entity gets its own
     * handler to bind. The class needs an accessible no-argument constructor, otherwise an
     * IllegalStateException wraps the cause. Returns null for a null or empty name or when nothing
     * matches.
     */
    public static WSEntityHandler findEntityHandler(String className) {
        if (!Strings.isNullOrEmpty(className)) {
            Iterator<? extends WSEntityHandler> it = Lookup.getDefault().lookupAll(WSEntityHandler.class).iterator();
            while (it.hasNext()) {
                WSEntityHandler handler = it.next();
                String handlerClassName = handler.getClass().getName();
                if (handlerClassName.equals(className)) {
                    try {
                        return handler.getClass().newInstance();
                    } catch (InstantiationException | IllegalAccessException ex) {
                        throw new IllegalStateException("Could not instantiate " + className, ex);
                    }
                }
            }
        }
        return null;
    }

    public String getType() {
        return WS_ENTITY_TYPE;
    }

    @Override
    public WSDefinition getWS() {
        return ws;
    }

    @Override
    public WSEntityHandler getHandler() {
        return handler;
    }

    /**
     * Asks the handler for every id and matches them all with IN_LIST on the id field; no options
     * are passed.
     */
    public DFTermExpression resolveAllData(DFEnvironmentRO env) {

        List<? extends Comparable<?>> ids = handler.getAllIds();
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST,
                getIdField(),
                null,
                ids.toArray());
    }

    /**
     * Maps a query on the entity at the other end of the single relationship onto this entity's
     * ids: the joining field on that entity's side is read for each matching row and its values
     * are used as ids here. For example, matching rows holding 5, 7, 5 and null give IN_LIST(id,
     * [5, 7]). Fails with IllegalStateException unless exactly one relationship joins the two
     * entities.
     */
    public DFTermExpression resolveIncomingRelationship(DFTermExpression expr, DFEntity from,
            DFEnvironmentRO env) {

        List<DFRelationship> rels = findRelationships(this, from);
        Preconditions.checkState(rels.size() == 1, "Exactly one relationship required");
        DFRelationship rel = rels.get(0);
        DFRelationship.Direction dir = rel.getForward();
        DFField dstField = dir.getDestField();
        DFEntity dstEntity = dstField.getEntity();
        DFField srcField = dir.getSrcField();
        DFEntity srcEntity = srcField.getEntity();

        DFEntity otherEntity;
        DFField otherField;
        // Picks the end of the relationship that lies on 'from', since the relationship may point
        // either way.
        if (dstEntity.equals(from)) {
            otherEntity = dstEntity;
            otherField = dstField;
        } else {
            otherEntity = srcEntity;
            otherField = srcField;
        }

        DFEntityDataProvider edp = DFEntityDataProviders.find(otherEntity);
        // Only ids matching expr are fetched, then only the joining field's values for those rows.
        List<? extends Comparable<?>> otherIds = edp.queryForIds(expr, SortDirective.EMPTY, env);
        Map<Comparable<?>, Map<String, Object>> otherData = edp.getData(otherIds,
                Sets.newHashSet(otherField), env);
        // A linked set drops duplicates, and the null check drops empty values, while the order
        // the values arrive in is kept.
        Set<Comparable<?>> allIds = Sets.newLinkedHashSet();
        String otherFieldId = otherField.getId();
        for (Map<String, Object> value : otherData.values()) {
            Comparable<?> id = (Comparable<?>) value.get(otherFieldId);
            if (id != null) {
                allIds.add(id);
            }
        }
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST,
                getIdField(),
                expr.getOptions(),
                allIds.toArray());
    }

    /**
     * The reverse of resolveIncomingRelationship: runs expr against this web service to get this
     * entity's matching ids, then matches them with IN_LIST against the field on the 'to' side of
     * the single relationship. Fails unless exactly one relationship joins the two.
     */
    public DFTermExpression resolveOutgoingRelationship(DFTermExpression expr, DFEntity to,
            DFEnvironmentRO env) {
        List<DFRelationship> rels = findRelationships(this, to);
        Preconditions.checkState(rels.size() == 1, "Exactly one relationship required");
        DFRelationship rel = rels.get(0);
        DFRelationship.Direction dir = rel.getForward();
        DFField dstField = dir.getDestField();
        DFEntity dstEntity = dstField.getEntity();
        DFField srcField = dir.getSrcField();
        DFField otherField;
        if (dstEntity.equals(to)) {
            otherField = dstField;
        } else {
            otherField = srcField;
        }
        
        WSQueryDefinition queryDefinition = new WSQueryDefinition(expr, this);
        List<? extends Comparable<?>> ids = new WSQueryExecutor(queryDefinition).run();
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST,
                otherField,
                expr.getOptions(),
                ids.toArray());
    }

    public DFTermExpression resolveCountStar(DFTermExpression expr, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns each relationship whose forward direction joins the two entities in either order;
     * both callers require exactly one.
     */
    private static List<DFRelationship> findRelationships(DFEntity one, DFEntity two) {
        DFSchema schema = one.getSchema();
        List<DFRelationship> rels = schema.getRelationships().getItems();
        List<DFRelationship> found = new ArrayList<DFRelationship>();
        for (DFRelationship rel : rels) {
            DFRelationship.Direction dir = rel.getForward();
            DFEntity srcEntity = dir.getSrcField().getEntity();
            DFEntity destEntity = dir.getDestField().getEntity();
            if (srcEntity.equals(one) && destEntity.equals(two)
                    || srcEntity.equals(two) && destEntity.equals(one)) {
                found.add(rel);
            }
        }
        return found;
    }

    /**
     * Data access is delegated entirely to the handler.
     */
    protected DFDao createDao() {
        return handler.createWSDao();
    }

    @Override
    public WSEntityInfo getXmlBean() {
        String id = getId();
        String name = getName();
        // Refuses to serialize an entity without an id or a name.
        Preconditions.checkState(id != null && !id.isEmpty(), "id is null or empty");
        Preconditions.checkState(name != null && !name.isEmpty(), "name is null or empty");
        String idFieldId = getIdFieldId();
        // The primary-key column is written only when an id field exists; otherwise it is null.
        AbstractEntityInfo.PrimaryKeyColumnDTO pkc = (idFieldId != null)
                ? new AbstractEntityInfo.PrimaryKeyColumnDTO(idFieldId, null, null, null) : null;
        List<WSFieldInfo> fieldInfos = new ArrayList<WSFieldInfo>();
        // Only WSField items are written; other fields are left out of the bean.
        for (DFField field : getFields().getItems()) {
            if (field instanceof WSField) {
                WSFieldInfo fi = ((WSField) field).getXmlBean();
                fieldInfos.add(fi);
            }
        }
        return new WSEntityInfo(id, name, getType(),
                getDescription(), pkc, buildPropInfos(), fieldInfos, null, config);
    }

    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new WSUpdater();
    }

    /**
     * The changed name, description and xattrs go out as one schema update operation.
     */
    private final class WSUpdater extends DBItemAbstractImpl.AbstractUpdater {

        private WSUpdater() {
            super();
        }

        /**
         * Builds the new bean from the current one, applying each pending change in turn. Name and
         * description are applied only if marked updated, an attribute add only when both its name
         * and value are set, then an attribute removal. The old and new beans go to the schema as
         * one updateEntity operation, even when nothing changed.
         */
        public void execute(DFEnvironmentRW env) {
            WSEntityInfo oldInfo = getXmlBean();
            WSEntityInfo newInfo = oldInfo;
            if (updatedProps.contains("name")) {
                newInfo = newInfo.updateName(newName);
            }
            if (updatedProps.contains("description")) {
                newInfo = newInfo.updateDescription(newDescription);
            }
            if (newXAttrName != null && newXAttrValue != null) {
                newInfo = newInfo.updateProps(PropInfo.addOrUpdateProperty(newInfo.getXAttributes(), newXAttrName, newXAttrValue));
            }
            if (deletedXAttrName != null) {
                newInfo = newInfo.updateProps(PropInfo.removeProperty(newInfo.getXAttributes(), deletedXAttrName));
            }
            OperationDefinition op
                    = OperationDefinitionFactory.updateEntity(getSchema().getId(), oldInfo, newInfo);
            getSchemaImpl().applyOperation(op, env);
        }
    }

    protected String getTableManagerTableType() {
        return "std";
    }

    /**
     * Web service entities have no table name to set, so this always throws.
     */
    public void setTableName(String tableName, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported.");
    }
}
