package com.im.df.api.util;

import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.friend.capabilities.UserContext;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.lookup.Lookups;

/**
 * Searches of the schema model: capabilities, usages of items, data tree vertices.
 */
public final class DIFUtilities {

    private static final Logger LOG = Logger.getLogger(DIFUtilities.class.getName());

    private DIFUtilities() {
    }

    /** The first capability of the item of the given type, or null (also for a null item). */
    public static <T> T findCapability(DFItem item, Class<T> type) {
        if (item != null) {
            // Capabilities are searched in the item's order and the first instance of the type
            // wins, even if later ones also match.
            for (DFCapability cap : item.getCapabilities()) {
                if (type.isInstance(cap)) {
                    return type.cast(cap);
                }
            }
        }
        return null;
    }

    /** The new type of the given implementation type that adds existing items or creates new ones, or null. */
    public static <T> DFNewType<T> findAppropriateNewType(List<DFNewType<T>> newTypes, boolean forExisting, String type) {
        for (DFNewType<T> nt : newTypes) {
            // Objects.equals lets a null type match only new types whose getType is null.
            if (nt.isForAddingExistingItem() == forExisting && Objects.equals(nt.getType(), type)) {
                return nt;
            }
        }
        return null;
    }

    /** The name of the user the schema works for, or null when it has no user context. */
    public static String getIJCUsername(DFSchema schema) {
        UserContext ctx = UserContext.forSchema(schema);
        return ctx == null ? null : ctx.getUsername();
    }

    /** The lock that guards changes of the item: the user lock for user items, else the schema lock. */
    public static DFLockable getLockable(DFItem item) {
        DFSchema schema = DFSchemas.find(item);
        // A DFUserItem is guarded by its own user lock from the schema; every other item shares
        // the one schema lock.
        return item instanceof DFUserItem userItem ? schema.getUserLockable(userItem) : schema.getLockable();
    }

    /** Compares two lists, a null list being equal to an empty one. */
    public static boolean safeEqualsLists(List<?> a, List<?> b) {
        // Only null is widened to empty. (null, []) is true, (null, [x]) is false, and element
        // order still counts.
        return Objects.equals(a == null ? Collections.emptyList() : a, b == null ? Collections.emptyList() : b);
    }

    /** The vertex of the entity in the subtree of the vertex, or null. */
    public static DFDataTree.Vertex findEntityInDataTree(DFDataTree.Vertex vertex, DFEntity entity) {
        // The search is depth first, the vertex before its subtrees, and the first match wins.
        // vertex.getEntity() must not be null.
        if (vertex.getEntity().equals(entity)) {
            return vertex;
        }
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            DFDataTree.Vertex found = findEntityInDataTree(edge.getDestination(), entity);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The entities of the subtree of the vertex. */
    public static Set<DFEntity> findAllTreeEntities(DFDataTree.Vertex vertex) {
        // The LinkedHashSet keeps first-seen depth-first order and holds an entity met on several
        // vertices once.
        Set<DFEntity> result = new LinkedHashSet<>();
        result.add(vertex.getEntity());
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            result.addAll(findAllTreeEntities(edge.getDestination()));
        }
        return result;
    }

    /** The direction of the relationship that starts at the entity, or null. */
    public static DFRelationship.Direction findDirectionFromOrigin(DFRelationship relationship, DFEntity entity) {
        // Forward is tested first, so for a relationship from an entity to itself the forward
        // direction is answered.
        if (relationship.getForward().getSrcField().getEntity().equals(entity)) {
            return relationship.getForward();
        }
        return relationship.getReverse().getSrcField().getEntity().equals(entity) ? relationship.getReverse() : null;
    }

    /** The entity that holds the field with the id, or null. */
    public static DFEntity findEntityByFieldID(DFContainer<DFEntity> entities, String fieldId) {
        // The first entity in container order that holds the id wins.
        for (DFEntity entity : entities.getItems()) {
            if (entity.getFields().findItemById(fieldId) != null) {
                return entity;
            }
        }
        return null;
    }

    /** The relationships that join on the field. */
    public static List<DFRelationship> findUsages(DFField field) {
        List<DFRelationship> result = new ArrayList<>();
        for (DFRelationship rel : DFSchemas.find(field).getRelationships().getItems()) {
            // Only the forward direction's two fields are compared; a relationship is added once
            // even when the field is at both ends.
            DFRelationship.Direction dir = rel.getForward();
            if (field.equals(dir.getSrcField()) || field.equals(dir.getDestField())) {
                result.add(rel);
            }
        }
        return result;
    }

    /** The data tree edges that follow the relationship. */
    public static List<DFDataTree.Edge> findUsages(DFRelationship relationship) {
        List<DFDataTree.Edge> result = new ArrayList<>();
        for (DFDataTree dataTree : DFSchemas.find(relationship).getDataTrees().getItems()) {
            collectEdges(dataTree.getRootVertex(), relationship, result);
        }
        return result;
    }

    private static void collectEdges(DFDataTree.Vertex vertex, DFRelationship relationship, List<DFDataTree.Edge> result) {
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            // Edges are matched by owning relationship, so edges along either direction count.
            if (edge.getRelationshipDir().getOwner().equals(relationship)) {
                result.add(edge);
            }
            // The recursion also continues below a matching edge, so nested uses further down the
            // same path are collected too.
            collectEdges(edge.getDestination(), relationship, result);
        }
    }

    /** The vertices of the entity in all data trees of its schema. */
    public static List<DFDataTree.Vertex> findUsagesInDataTrees(DFEntity entity) {
        List<DFDataTree.Vertex> result = new ArrayList<>();
        for (DFDataTree dataTree : entity.getSchema().getDataTrees().getItems()) {
            // At most one vertex per data tree is collected: findEntityInDataTree stops at the
            // first, so a second vertex of the entity in the same tree is missed.
            DFDataTree.Vertex vertex = findEntityInDataTree(dataTree.getRootVertex(), entity);
            if (vertex != null) {
                result.add(vertex);
            }
        }
        return result;
    }

    /** The relationships that start or end at the entity. */
    public static List<DFRelationship> findUsagesInRelationships(DFEntity entity) {
        List<DFRelationship> result = new ArrayList<>();
        for (DFRelationship rel : entity.getSchema().getRelationships().getItems()) {
            DFRelationship.Direction dir = rel.getForward();
            if (entity.equals(dir.getSrcField().getEntity()) || entity.equals(dir.getDestField().getEntity())) {
                result.add(rel);
            }
        }
        return result;
    }

    /** The lists whose ids are taken from one of the fields. */
    public static List<DFList> findDependentLists(Collection<? extends DFField> fields) {
        List<DFList> result = new ArrayList<>();
        // Each entity is scanned once even when several of its fields are given. Lists come
        // grouped by entity, in the order of the entities' first fields.
        Set<DFEntity> entities = new LinkedHashSet<>();
        fields.forEach(field -> entities.add(field.getEntity()));
        for (DFEntity entity : entities) {
            for (DFList list : entity.getLists().getItems()) {
                if (fields.contains(list.getField())) {
                    result.add(list);
                }
            }
        }
        return result;
    }

    /**
     * The values converted by the field's convertor; null values and values the convertor refuses
     * are left out, each refusal logged with the list name.
     */
    public static List<Object> convertValuesToCorrectType(DFField field, List<?> values, String listName) {
        List<Object> result = new ArrayList<>(values.size());
        for (Object value : values) {
            try {
                // A null value skips the convertor, and a null answer is dropped too. With ["1",
                // null, "x"] and Convertors.INTEGER, the result is [1] and one warning is logged
                // for "x".
                Object converted = value == null ? null : field.getConvertor().convert(value, null);
                if (converted != null) {
                    result.add(converted);
                }
            } catch (IllegalArgumentException ex) {
                // The placeholders follow MessageFormat: {0} is the list name, {1} the value, {2}
                // the field name.
                LOG.log(Level.WARNING, "List {0}: value {1} is not valid for field {2}", new Object[]{listName, value, field.getName()});
            }
        }
        return result;
    }

    /** The content stored in the payload of a python script of the data tree. */
    public static DFPythonScriptContent getPythonScriptContent(DFDataTree dataTree, PythonScriptInfo info) {
        try {
            // The null class loader selects the default one. The schema in the lookup lets
            // XMLUtils.findItem resolve stored item ids. A payload holding another bean type fails
            // the cast with ClassCastException.
            return (DFPythonScriptContent) XMLUtils.loadBean(info.getPayload(), null, Lookups.fixed(dataTree.getSchema()));
        } catch (IOException ex) {
            // Wrapped unchecked so callers need not declare IOException.
            throw new UncheckedIOException(ex);
        }
    }
}
