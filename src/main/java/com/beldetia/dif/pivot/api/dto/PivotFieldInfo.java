/*
 * Describes one column of a pivot entity, together with its XML mapping, including a column group:
 * a list of comparable values of mixed Java types. At construction, the pivot field type decides
 * the parent's Required flag, but the type itself is not written to XML. The nested
 * ColumnGroupAdapter turns the value list into a DOM element when marshalling, writing one value
 * child per item tagged with its Java class. When reading, it rebuilds typed values from either
 * that class attribute or an xsi:type. Copying goes through the copy constructor, which getClone
 * uses.
 */
package com.beldetia.dif.pivot.api.dto;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "pivotField")
public final class PivotFieldInfo extends AbstractFieldInfo<PivotFieldInfo> {
    
	@XmlTransient
	private static final Logger LOG = Logger.getLogger( PivotFieldInfo.class.getName() );
	
    /**
     * Transient for JAXB, so an unmarshalled instance has no pivot field type until
     * setPivotFieldType is called.
     */
    @XmlTransient
    private PivotFieldType pivotFieldType;

    @XmlElement
    private String originalFieldId;

    /**
     * Starts as an empty group. The adapter writes nothing for an empty group, so a missing
     * element reads back as this same empty default.
     */
    @XmlElement
    @XmlJavaTypeAdapter(ColumnGroupAdapter.class)
    private ColumnGroup columnGroup = new ColumnGroup( Lists.<Comparable<?>>newArrayList() );

    /**
     * Mutable holder that lets the adapter convert the whole value list at once. The list passed
     * in is kept as it is, not copied.
     */
    private static final class ColumnGroup implements Serializable {
        private List<Comparable<?>> values = Lists.<Comparable<?>>newArrayList();
        public ColumnGroup() {
        }
        public ColumnGroup( final List<Comparable<?>> values ) {
            this.values = values;
        }
        public List<Comparable<?>> getValues() {
            return values;
        }
        @Override
        public String toString() {
            return "ColumnGroup{values=" + this.values + "}";
        }
    }

    public PivotFieldInfo() {
    }

    public PivotFieldInfo(
            final String id,
            final String name,
            final String type,
            final String description,
            final List props,
            final String owner,
            final int sharing,
            final PivotFieldType pivotFieldType,
            final String originalFieldId,
            final List<Comparable<?>> columnGroup) {
        // An ID field becomes Required.AUTO; every other type, including null, becomes
        // Required.FALSE.
        super(
                id,
                name,
                type,
                pivotFieldType == PivotFieldType.ID ? Required.AUTO : Required.FALSE,
                description,
                props,
                owner,
                sharing
        );
        this.pivotFieldType = pivotFieldType;
        this.originalFieldId = originalFieldId;
        // A null list becomes an empty one. A non-null list is wrapped directly, so the caller's
        // list and this group stay shared.
        this.columnGroup = new ColumnGroup(columnGroup == null ? Lists.<Comparable<?>>newArrayList() : columnGroup);
    }

    /**
     * orig.getColumnGroup returns a read-only view of orig's values, and the new instance wraps
     * that view, so both share the same underlying values.
     */
    public PivotFieldInfo(final PivotFieldInfo orig) {
        this(orig.id, orig.name, orig.type, orig.description, orig.props, orig.owner, orig.sharing, orig.pivotFieldType,
                orig.originalFieldId, orig.getColumnGroup());
    }

    public PivotFieldType getPivotFieldType() {
        return pivotFieldType;
    }

    public void setPivotFieldType(final PivotFieldType pivotFieldType) {
        this.pivotFieldType = pivotFieldType;
    }

    public String getOriginalFieldId() {
        return originalFieldId;
    }

    /**
     * Read-only view over the live list: callers cannot modify it, but it reflects any change made
     * to the underlying list.
     */
    public List<Comparable<?>> getColumnGroup() {
        return Collections.unmodifiableList( this.columnGroup.getValues() );
    }

    public String getAsXml() {
        return InfoUtils.marshall(this);
    }

    @Override
    public PivotFieldInfo getClone() {
        return new PivotFieldInfo(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("type", type)
                .add("description", description)
                .add("pivotFieldType", pivotFieldType)
                .add("originalFieldId", originalFieldId)
                .add("columnGroup", columnGroup)
                .add("props", PropInfo.toStringHelper(props))
                .add("required", required)
                .toString();
    }

    // -------------------------------------------------------------------------
    // ---   ColumnGroupAdapter   ----------------------------------------------
    // -------------------------------------------------------------------------

    private static final class ColumnGroupAdapter extends XmlAdapter<Object, ColumnGroup> {

        /**
         * Captured once, from the thread that first loads the adapter, and used for every class
         * lookup in element2value.
         */
        private static final ClassLoader CLASS_LOADER = Thread.currentThread().getContextClassLoader();

        private static final DocumentBuilder DOCUMENT_BUILDER;

        /**
         * Maps XSD type names, matched with their literal xs: prefix, to the Java classes used
         * when reading. Every integer type up to xs:integer becomes Integer, xs:long becomes Long,
         * and xs:float, xs:double and xs:decimal all become Double.
         */
        private static final Map<String, Class<?>> TYPE2CLASS;
        static {
            // A parser configuration failure aborts class initialization, so the adapter cannot be
            // used at all.
            try {
                final DocumentBuilderFactory dbf = XMLUtils.createDocumentBuilderFactoryInstance();
                DOCUMENT_BUILDER = dbf.newDocumentBuilder();
            } catch (final ParserConfigurationException ex) {
                throw new IllegalStateException("Cannot initialize ValueAdapter, reason:\n" + ex);
            }

            final ImmutableMap.Builder<String, Class<?>> builder = ImmutableMap.builder();
            builder.put("xs:byte", Integer.class);
            builder.put("xs:short", Integer.class);
            builder.put("xs:int", Integer.class);
            builder.put("xs:integer", Integer.class);
            builder.put("xs:long", Long.class);
            builder.put("xs:float", Double.class);
            builder.put("xs:double", Double.class);
            builder.put("xs:decimal", Double.class);
            builder.put("xs:boolean", Boolean.class);
            builder.put("xs:string", String.class);
            TYPE2CLASS = builder.build();
        }

        @Override
        public Object marshal(final ColumnGroup columnGroup) throws Exception {
            // Returning null makes JAXB omit the columnGroup element, which keeps an empty group
            // out of the XML.
            if ( columnGroup == null || columnGroup.getValues().isEmpty() ) return null;
            final Document document = DOCUMENT_BUILDER.newDocument();
            final Element root = document.createElement("columnGroup");
            for ( Comparable<?> value : columnGroup.getValues() ) {
                final boolean nullType = value == null;
                final Class<?> type;
                // A null item is written as an empty string with the type null, so element2value
                // can tell it apart from a real empty string.
                if(nullType){
                    type = String.class;
                    value = "";
                }else{
                    type = value.getClass();
                }

                final QName name = new QName("value");
                // JDBC dates and times have no JAXB binding: their JDBC text is written instead
                final boolean jdbcDate = isJdbcDate(type);
                final JAXBElement<?> jaxbElement = jdbcDate ? new JAXBElement(name, String.class, value.toString())
                        : new JAXBElement(name, type, value);

                // A context is built for each item's own class, so mixed types in one group are
                // each bound to their own class.
                final Marshaller marshaller = JAXBContext.newInstance(jdbcDate ? String.class : type).createMarshaller();
                // Marshalling into the Document makes the new element its document element, and a
                // Document may hold only one element child. Appending the element to root below
                // moves it out, leaving the document empty for the next item.
                marshaller.marshal(jaxbElement, document);
                final Element elem = document.getDocumentElement();
                // Records the full class name, for example java.lang.Integer for the value 42,
                // which element2value loads back with Class.forName.
                elem.setAttribute("type", nullType ? "null" : type.getName());
                root.appendChild(elem);
            }
            return root;
        }

        @Override public ColumnGroup unmarshal(final Object obj) throws Exception {
            final List<Comparable<?>> values = Lists.newArrayList();
            // Anything other than a DOM element yields an empty group. Non-element children, such
            // as whitespace text between the values, are skipped.
            if ( obj instanceof Element ) {
                final Element root = (Element) obj;
                final NodeList nodes = root.getChildNodes();
                if ( nodes != null ) {
                    for ( int i=0; i<nodes.getLength(); ++i ) {
                        final Node node = nodes.item(i);
                        if ( node.getNodeType() == Node.ELEMENT_NODE ) {
                            final Object value = element2value((Element) node);
                            values.add( (Comparable<?>) value );
                        }
                    }
                }
            }
            return new ColumnGroup(values);
        }

        /**
         * Tries three sources in order. An xsi:nil of true gives null; an xsi:type goes through
         * TYPE2CLASS; otherwise the type attribute written by marshal names the class. Attributes
         * are looked up by their literal prefixed names, and a missing attribute reads as an empty
         * string, which is why the isEmpty checks test for absence.
         */
        private static Object element2value(final Element elem) throws Exception {
            final String nil = elem.getAttribute("xsi:nil");
            if("true".equals(nil)){
                return null;
            }

            String type = elem.getAttribute("xsi:type");
            if( !type.isEmpty() ) {
                final Class<?> clazz = TYPE2CLASS.get(type);
                if(clazz == null){
                    LOG.log(Level.SEVERE, "Cannot map XSD type ''{0}'' to any Java class", type);
                    // An unmapped type is logged and replaced by the string UNKNOWN instead of
                    // failing the whole group.
                    return "UNKNOWN";
                }
                return unmarshalElement(elem, clazz);
            }
            type = elem.getAttribute("type");
            if(type.isEmpty()){
                LOG.log(Level.SEVERE, "Cannot unmarshall element without type");
                return "UNKNOWN";
            }
            if("null".equals(type)){
                return null;
            }
            // Loads the class without initializing it. A name that cannot be found throws
            // ClassNotFoundException out of unmarshal.
            final Class<?> clazz = Class.forName(type, false, CLASS_LOADER);
            if(!Comparable.class.isAssignableFrom(clazz)){
                LOG.log(Level.SEVERE, "Cannot map type ''{0}'' to a comparable Java class", type);
                return "UNKNOWN";
            }
            if (isJdbcDate(clazz)) {
                // JDBC dates were written as their toString text, so the static valueOf(String) of
                // the same class, for example java.sql.Timestamp, parses that text back.
                return clazz.getMethod("valueOf", String.class).invoke(null, elem.getTextContent());
            }
            return unmarshalElement(elem, clazz);
        }

        /**
         * True for java.util.Date subclasses in the java.sql package, such as java.sql.Date, Time
         * and Timestamp, which marshal turns into plain text.
         */
        private static boolean isJdbcDate(final Class<?> clazz) {
            return java.util.Date.class.isAssignableFrom(clazz) && clazz.getName().startsWith("java.sql.");
        }

        /**
         * Builds a new context for the target class on each call and unmarshals the element as
         * that declared type, whatever the element's name.
         */
        private static Object unmarshalElement(final Element elem, final Class<?> clazz) throws Exception {
            final Unmarshaller unmarshaller = JAXBContext.newInstance(clazz).createUnmarshaller();
            final JAXBElement<?> jaxbElement = unmarshaller.unmarshal(elem, clazz);
            return jaxbElement.getValue();
        }

    }
}
