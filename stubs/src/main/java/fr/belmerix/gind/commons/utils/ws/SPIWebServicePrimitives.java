/*
 * Stand-in for the maker's SPIWebServicePrimitives (its library is not served by any registry):
 * publishes each registered implementation as a SOAP endpoint through JAX-WS (Apache CXF) at
 * http://localhost:<port>/<name>, the port being the system property ws.port (default 9080).
 */
package fr.belmerix.gind.commons.utils.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Endpoint;

public class SPIWebServicePrimitives {

    public static final String PORT_PROPERTY = "ws.port";

    public static final String DEFAULT_PORT = "9080";

    private final List<Endpoint> endpoints = new ArrayList<>();

    public static String addressOf(String name) {
        return "http://localhost:" + System.getProperty(PORT_PROPERTY, DEFAULT_PORT) + "/" + name;
    }

    public void registerWSImplementation(String name, Object implementation) {
        endpoints.add(Endpoint.publish(addressOf(name), implementation));
    }

    public void stop() throws Exception {
        for (Endpoint endpoint : endpoints) {
            endpoint.stop();
        }
        endpoints.clear();
    }
}
