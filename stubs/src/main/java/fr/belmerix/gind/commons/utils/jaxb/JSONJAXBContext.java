/*
 * Stand-in for the maker's JSONJAXBContext (its library is not served by any registry): binds the
 * generated JAXB classes to JSON, the binding itself being EclipseLink MOXy's.
 * A root element is written under its root key ({"position": {...}}), any other object without
 * it; unmarshall reads one root key and binds what stands under it to the given class.
 */
package fr.belmerix.gind.commons.utils.jaxb;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.MarshallerProperties;
import org.eclipse.persistence.jaxb.UnmarshallerProperties;

public class JSONJAXBContext {

    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    private static final String JSON = "application/json";

    private final Set<Class<?>> classes = new LinkedHashSet<>();

    private JAXBContext context = null;

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }

    public synchronized void addOtherObjectFactory(Class<?>... objectFactories) throws SOAException {
        if (classes.addAll(Arrays.asList(objectFactories))) {
            context = null;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public String marshallAnyElement(Object element) throws SOAException {
        try {
            boolean root = element.getClass().isAnnotationPresent(XmlRootElement.class);
            Marshaller marshaller = context(element.getClass()).createMarshaller();
            marshaller.setProperty(MarshallerProperties.MEDIA_TYPE, JSON);
            marshaller.setProperty(MarshallerProperties.JSON_INCLUDE_ROOT, root);
            StringWriter writer = new StringWriter();
            marshaller.marshal(root ? element : new JAXBElement(new QName("value"), element.getClass(), element), writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new SOAException(e);
        }
    }

    public Object unmarshall(String json, Class<?> type) throws SOAException {
        try {
            Unmarshaller unmarshaller = context(type).createUnmarshaller();
            unmarshaller.setProperty(UnmarshallerProperties.MEDIA_TYPE, JSON);
            unmarshaller.setProperty(UnmarshallerProperties.JSON_INCLUDE_ROOT, true);
            return unmarshaller.unmarshal(new StreamSource(new StringReader(json)), type).getValue();
        } catch (JAXBException e) {
            throw new SOAException(e);
        }
    }

    private synchronized JAXBContext context(Class<?> type) throws JAXBException {
        if (classes.add(type) || context == null) {
            context = JAXBContextFactory.createContext(classes.toArray(new Class<?>[0]), null);
        }
        return context;
    }
}
