/*
 * Stand-in for the platform that loads this module (not rebuilt here): builds the context from
 * key=value arguments, calls CoreGovWebService.onInit, prints the service addresses and calls
 * stop() on shutdown.
 */
package fr.belmerix.gind.platform;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.CoreGovWebService;

import java.util.HashMap;
import java.util.Map;

public class PlatformLauncher {

    public static final String EMBEDDED_FLAG = "neo4j-database-embedded";

    public static void main(String[] args) throws Exception {
        Map<String, Object> context = new HashMap<>();
        for (String arg : args) {
            String[] keyValue = arg.split("=", 2);
            if (keyValue.length != 2) {
                System.err.println("Usage: key=value ... (" + EMBEDDED_FLAG + "=true|false)");
                System.exit(2);
            }
            context.put(keyValue[0], EMBEDDED_FLAG.equals(keyValue[0]) ? (Object) Boolean.valueOf(keyValue[1]) : keyValue[1]);
        }

        CoreGovWebService service = new CoreGovWebService();
        try {
            service.onInit(context);
        } catch (RuntimeException e) {
            System.err.println("Start failed: " + e.getMessage());
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                service.stop();
            } catch (Exception e) {
                System.err.println("Stop failed: " + e.getMessage());
            }
        }));
        System.out.println("gov_core:  " + SPIWebServicePrimitives.addressOf("gov_core") + "?wsdl");
        System.out.println("gov_neo4j: " + SPIWebServicePrimitives.addressOf("gov_neo4j") + "?wsdl");
        System.out.println("Started; Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
