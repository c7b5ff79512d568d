package com.im.df.api.util.xml;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.openide.util.Lookup;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stores a bean as an XML element and reads it back. A subclass writes the bean into the storage
 * element (adding child elements with pushElement and popElement) and reads it from there; the
 * context lookup holds what the bean depends on, e.g. the operator of stored search options.
 */
public abstract class BasicPersister<T> {

    /**
     * The context starts as Lookup.EMPTY so getContext is never null before a first call. Unlike
     * storage and bean, it is not reset after a call.
     */
    private Lookup context = Lookup.EMPTY;
    private Element storage;
    private T bean;

    /** Writes the bean as a new child element of parent with the given name, and answers it. */
    public final Element write(T bean, Element parent, QName name, Lookup context) throws IOException {
        // An empty namespace URI becomes null, so the element gets no namespace. QName uses "" for
        // none, while createElementNS expects null.
        Element element = parent.getOwnerDocument().createElementNS(emptyToNull(name.getNamespaceURI()),
                name.getLocalPart());
        // The element is appended before writeElement runs, so the storage is already in the
        // document when subclasses write into it.
        parent.appendChild(element);
        this.bean = bean;
        this.context = context;
        this.storage = element;
        // The bean and storage are per-call fields, cleared in finally even on failure. One
        // instance serves one read or write at a time.
        try {
            writeElement();
        } finally {
            this.bean = null;
            this.storage = null;
        }
        return element;
    }

    /** Reads the bean stored in the element; prototype is a bean to start from, or null. */
    public final Object read(Element element, Object prototype, Lookup context) throws IOException {
        // The bean is not set while reading, so getBean answers null inside readElement.
        this.context = context;
        this.storage = element;
        try {
            return readElement(prototype);
        } finally {
            this.storage = null;
        }
    }

    protected abstract Object readElement(Object prototype) throws IOException;

    protected abstract void writeElement() throws IOException;

    protected final Lookup getContext() {
        return context;
    }

    /** The element being read or written. */
    protected final Element getStorage() {
        return storage;
    }

    /** The bean being written. */
    protected final T getBean() {
        return bean;
    }

    /** The name of a child element in the storage's namespace; for null, the storage's own name. */
    protected final QName getQName(String localName) {
        // A null namespace becomes "", QName's value for none. The tag name is the fallback for
        // elements created without namespace support, whose local name is null.
        String ns = storage.getNamespaceURI() == null ? "" : storage.getNamespaceURI();
        return new QName(ns, localName != null ? localName
                : storage.getLocalName() != null ? storage.getLocalName() : storage.getTagName());
    }

    /** Adds a child element to the storage and makes it the storage. */
    protected final void pushElement(String localName) {
        // The child takes the storage's namespace, null included, so pushed elements stay in the
        // root's namespace.
        Element child = storage.getOwnerDocument().createElementNS(storage.getNamespaceURI(), localName);
        storage.appendChild(child);
        storage = child;
    }

    /** Makes the parent of the storage the storage again. */
    protected final void popElement() {
        Node parent = storage.getParentNode();
        // This fails when the storage's parent is no element, e.g. the document itself or no
        // parent at all. Each popElement should pair with a pushElement.
        Preconditions.checkState(parent instanceof Element, "No element to pop to");
        storage = (Element) parent;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
