package com.im.df.api.util.xml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openide.util.Lookup;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stores beans as XML (java.beans long-term persistence): a bean needs a public no-argument
 * constructor and setters, or a public constructor marked with
 * {@link java.beans.ConstructorProperties}. Schema items a bean refers to are written as their
 * ids and found again in the schema given in the context; a relationship direction as the
 * relationship's id and whether it is the forward one.
 */
public final class XMLUtils {

    /**
     * The decoder calls findItem and findDirection as static methods, so the schema reaches them
     * through a per-thread context. saveBean and loadBean restore the previous value, so nested
     * calls on one thread keep their own.
     */
    private static final ThreadLocal<Lookup> CONTEXT = new ThreadLocal<>();

    private XMLUtils() {
    }

    public static DocumentBuilderFactory createDocumentBuilderFactoryInstance() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // This makes getLocalName non-null for parsed elements; getChildren and getQName otherwise
        // fall back to tag names.
        dbf.setNamespaceAware(true);
        return dbf;
    }

    /**
     * @param context holds the {@link DFSchema} of the items the bean refers to.
     */
    public static String saveBean(Object bean, Lookup context) throws IOException {
        // The encoder reports failures to a listener instead of throwing; only the first one is
        // kept.
        AtomicReference<Exception> failure = new AtomicReference<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Lookup old = CONTEXT.get();
        CONTEXT.set(context);
        // Closing the encoder writes the end of the document and flushes it, so out is read only
        // after the try block.
        try (XMLEncoder encoder = new ItemEncoder(out)) {
            encoder.setExceptionListener(ex -> failure.compareAndSet(null, ex));
            // Encoding runs the findItem and findDirection expressions to compare results, so the
            // context must be set during writeObject.
            encoder.writeObject(bean);
        } finally {
            CONTEXT.set(old);
        }
        if (failure.get() != null) {
            throw new IOException("Cannot store " + bean, failure.get());
        }
        // The encoder was created for UTF-8, so the bytes are decoded as UTF-8.
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * @param classLoader loads the bean's classes; null for the default one.
     * @param context holds the {@link DFSchema} of the items the bean refers to.
     */
    public static Object loadBean(String xml, ClassLoader classLoader, Lookup context) throws IOException {
        AtomicReference<Exception> failure = new AtomicReference<>();
        Lookup old = CONTEXT.get();
        CONTEXT.set(context);
        // The bytes are UTF-8, matching the encoding that saveBean's XML declaration names.
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null,
                ex -> failure.compareAndSet(null, ex), classLoader)) {
            // Only the first object in the document is read; any later ones are ignored.
            Object bean = decoder.readObject();
            // XMLDecoder hands many errors to the listener and carries on, so a bean returned
            // after one would be incomplete.
            if (failure.get() != null) {
                throw new IOException("Cannot read bean", failure.get());
            }
            return bean;
        } catch (RuntimeException ex) {
            throw new IOException("Cannot read bean", ex);
        } finally {
            CONTEXT.set(old);
        }
    }

    /** The child elements of the element with the given local name, in document order. */
    public static List<Element> getChildren(Element element, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            // The tag name, with any prefix, is compared for elements whose local name is null.
            if (n instanceof Element e && localName.equals(e.getLocalName() != null ? e.getLocalName() : e.getTagName())) {
                children.add(e);
            }
        }
        return children;
    }

    /**
     * The item with the id in the schema of the current context: the schema, an entity, field,
     * relationship or data tree. Called from stored XML.
     */
    public static DFItem findItem(String id) {
        Lookup context = CONTEXT.get();
        DFSchema schema = context == null ? null : context.lookup(DFSchema.class);
        // Without a context or a schema in it, every id resolves to null.
        if (schema == null) {
            return null;
        }
        // The search order is schema, entities, fields, relationships, data trees, and it stops at
        // the first match, so an id shared across kinds resolves to the earlier kind.
        return Stream.of(Stream.<DFItem>of(schema),
                        schema.getEntities().getItems().stream(),
                        schema.getEntities().getItems().stream().flatMap((DFEntity e) -> e.getFields().getItems().stream()),
                        schema.getRelationships().getItems().stream(),
                        schema.getDataTrees().getItems().stream().map((DFDataTree dt) -> (DFItem) dt))
                .flatMap(s -> s)
                .filter(item -> item.getId().equals(id))
                .findFirst().orElse(null);
    }

    /**
     * The forward or reverse direction of the relationship with the id in the schema of the
     * current context, or null. Called from stored XML.
     */
    public static DFRelationship.Direction findDirection(String relationshipId, boolean forward) {
        DFItem item = findItem(relationshipId);
        if (!(item instanceof DFRelationship)) {
            return null;
        }
        // Null is answered when the id names no relationship.
        return forward ? ((DFRelationship) item).getForward() : ((DFRelationship) item).getReverse();
    }

    private static final class ItemEncoder extends XMLEncoder {

        /** Items already written; one not found in the context is still written only once. */
        private final Set<Object> writtenItems = Collections.newSetFromMap(new IdentityHashMap<>());

        private final PersistenceDelegate itemDelegate = new PersistenceDelegate() {
            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                writtenItems.add(oldInstance);
                if (oldInstance instanceof DFRelationship.Direction dir) {
                    return new Expression(oldInstance, XMLUtils.class, "findDirection",
                            new Object[]{dir.getOwner().getId(), dir.isForward()});
                }
                return new Expression(oldInstance, XMLUtils.class, "findItem", new Object[]{((DFItem) oldInstance).getId()});
            }

            @Override
            protected boolean mutatesTo(Object oldInstance, Object newInstance) {
                // newInstance is what findItem or findDirection answered during encoding under the
                // same context; null means the schema in the context lacks the item.
                return newInstance != null || writtenItems.contains(oldInstance);
            }

            @Override
            protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
            }
        };

        /** Writes a collection of a non-JDK class (e.g. an immutable one) as a JDK collection. */
        private final PersistenceDelegate copyDelegate = new PersistenceDelegate() {
            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                // A Map becomes a LinkedHashMap and a Set a LinkedHashSet, both keeping iteration
                // order; anything else becomes an ArrayList. For example, ImmutableList.of(a, b)
                // is stored as new ArrayList([a, b]) and read back as an ArrayList, not the
                // original class.
                Object copy = oldInstance instanceof Map<?, ?> map ? new LinkedHashMap<>(map)
                        : oldInstance instanceof Set<?> set ? new LinkedHashSet<>(set) : new ArrayList<>((Collection<?>) oldInstance);
                return new Expression(oldInstance, copy.getClass(), "new", new Object[]{copy});
            }

            @Override
            protected boolean mutatesTo(Object oldInstance, Object newInstance) {
                // The constructor expression always yields a new collection, so any non-null
                // result counts as matching.
                return newInstance != null;
            }

            @Override
            protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
            }
        };

        ItemEncoder(ByteArrayOutputStream out) {
            // UTF-8 output, with the XML declaration written and no indentation.
            super(out, StandardCharsets.UTF_8.name(), true, 0);
        }

        @Override
        public PersistenceDelegate getPersistenceDelegate(Class<?> type) {
            // Items and directions are checked before collections, so they are always written by
            // reference.
            if (type != null && (DFItem.class.isAssignableFrom(type) || DFRelationship.Direction.class.isAssignableFrom(type))) {
                return itemDelegate;
            }
            if (type != null && (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))
                    && !type.getName().startsWith("java.")) {
                return copyDelegate;
            }
            return super.getPersistenceDelegate(type);
        }
    }
}
