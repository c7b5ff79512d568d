package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes the DTOs as XML, and converts extended attributes between maps and property
 * lists.
 */
public final class InfoUtils {

    /**
     * Keeps one context per class, never evicted. JAXB contexts are thread-safe and costly to
     * build, unlike the marshallers made per call.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private InfoUtils() {
    }

    /** The XML text of a DTO whose class is a JAXB root element. */
    public static String marshall(Object info) {
        try {
            // info must not be null, since its class picks the context.
            Marshaller m = context(info.getClass()).createMarshaller();
            StringWriter out = new StringWriter();
            if (info instanceof CDataXml) {
                XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
                m.marshal(info, cdataWriter(w));
                // Closing flushes the stream writer into out before out is read. Closing it does
                // not close out.
                w.close();
            } else {
                m.marshal(info, out);
            }
            return out.toString();
        } catch (JAXBException | XMLStreamException ex) {
            throw new IllegalStateException("Cannot write " + info.getClass().getName() + " as XML", ex);
        }
    }

    /** The DTO that marshall wrote as the text; null text gives null. */
    public static <T> T unmarshall(String xml, Class<T> type) {
        if (xml == null) {
            return null;
        }
        try {
            // The context may know more classes than type, so XML of another root class is read
            // and then fails the cast.
            return type.cast(context(type).createUnmarshaller().unmarshal(new StringReader(xml)));
        } catch (JAXBException ex) {
            throw new IllegalStateException("Cannot read " + type.getName() + " from XML", ex);
        }
    }

    /** The map entries as properties, in the map's order; null gives an empty list. */
    public static List<PropInfo> mapToProps(Map<String, String> map) {
        List<PropInfo> props = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                props.add(new PropInfo(e.getKey(), e.getValue()));
            }
        }
        return props;
    }

    /** The properties as a map; a later property wins over an earlier one of the same name. */
    public static Map<String, String> propsToMap(List<PropInfo> props) {
        Map<String, String> map = new LinkedHashMap<>();
        if (props != null) {
            for (PropInfo p : props) {
                // A LinkedHashMap keeps each name where it first came. For example, [a=1, b=2,
                // a=3] gives {a=3, b=2}.
                map.put(p.getName(), p.getValue());
            }
        }
        return map;
    }

    /**
     * One context per DTO class, also knowing the classes its generic superclasses are bound to,
     * so that an entity DTO reads and writes its own field DTOs.
     */
    private static JAXBContext context(Class<?> type) {
        return CONTEXTS.computeIfAbsent(type, t -> {
            Set<Class<?>> classes = new LinkedHashSet<>();
            classes.add(t);
            // Walks up every superclass. For example, EntityInfo's AbstractEntityInfo<EntityInfo,
            // FieldInfo> adds FieldInfo. Only plain class arguments count.
            for (Class<?> c = t; c != null; c = c.getSuperclass()) {
                Type sup = c.getGenericSuperclass();
                if (sup instanceof ParameterizedType) {
                    for (Type arg : ((ParameterizedType) sup).getActualTypeArguments()) {
                        if (arg instanceof Class) {
                            classes.add((Class<?>) arg);
                        }
                    }
                }
            }
            try {
                return JAXBContext.newInstance(classes.toArray(new Class<?>[0]));
            } catch (JAXBException ex) {
                // computeIfAbsent records nothing when this throws, so the next call tries again.
                throw new IllegalStateException("Cannot bind " + t.getName() + " to XML", ex);
            }
        });
    }

    /** A writer that puts text marked by {@link CDataXmlAdapter} into a CDATA section. */
    private static XMLStreamWriter cdataWriter(XMLStreamWriter target) {
        InvocationHandler h = (proxy, method, args) -> {
            if ("writeCharacters".equals(method.getName())) {
                String text = args.length == 1 ? (String) args[0]
                        : new String((char[]) args[0], (Integer) args[1], (Integer) args[2]);
                // Only text that both starts and ends with the markers becomes CDATA, written
                // without them. All other calls pass through unchanged.
                if (text.startsWith(CDataXmlAdapter.START) && text.endsWith(CDataXmlAdapter.END)) {
                    target.writeCData(text.substring(CDataXmlAdapter.START.length(),
                            text.length() - CDataXmlAdapter.END.length()));
                    return null;
                }
            }
            try {
                return method.invoke(target, args);
            } catch (java.lang.reflect.InvocationTargetException ex) {
                // Unwrapped so callers see the writer's own exception.
                throw ex.getCause();
            }
        };
        return (XMLStreamWriter) Proxy.newProxyInstance(InfoUtils.class.getClassLoader(),
                new Class<?>[]{XMLStreamWriter.class}, h);
    }
}
