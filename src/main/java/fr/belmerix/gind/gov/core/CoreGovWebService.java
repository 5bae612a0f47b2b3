/*
 * Publishes two web-service implementations over one graph backend when the service starts, and
 * stops that backend when the service stops. The boolean context entry "neo4j-database-embedded"
 * decides whether the core service runs in-process or against a remote database. The same core
 * object is then wrapped by Neo4JImpl, so both registered services share it.
 */
package fr.belmerix.gind.gov.core;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.service.AbstractCoreGov;
import fr.belmerix.gind.gov.core.service.CoreGovEmbeddedImpl;
import fr.belmerix.gind.gov.core.service.CoreGovRemoteImpl;
import fr.belmerix.gind.gov.core.service.Neo4JImpl;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreGovWebService extends SPIWebServicePrimitives {

    private static final Logger LOG = LoggerFactory.getLogger(CoreGovWebService.class.getName());

    private AbstractCoreGov coreGov = null;
    private Neo4JImpl neo4jGov = null;

    public void onInit(Map<String, Object> context) {
        try {
            // A missing flag is rejected before the cast below, since unboxing a null Boolean
            // would fail.
            if (context.get("neo4j-database-embedded") == null) {
                throw new RuntimeException("neo4j-database-embedded properties cannot be null!!!");
            }
            // A value of any type other than Boolean fails this cast; the catch below wraps that
            // exception like any other.
            if ((Boolean) context.get("neo4j-database-embedded")) {
                this.coreGov = new CoreGovEmbeddedImpl(context);
            } else {
                this.coreGov = new CoreGovRemoteImpl(context);
            }
            registerWSImplementation("gov_core", this.coreGov);

            // Neo4JImpl gets the core instance chosen above, so it uses the same embedded or
            // remote backend.
            this.neo4jGov = new Neo4JImpl(coreGov);
            registerWSImplementation("gov_neo4j", this.neo4jGov);

        } catch (Exception e) {
            // Checked exceptions from the constructors or registration are rethrown unchecked, so
            // a failed init aborts startup.
            throw new UncheckedException(e);
        }
    }

    @Override
    public void stop() throws Exception {
        // The backend is shut down before the parent stops; coreGov is only set by onInit, so
        // stopping without a successful init fails here.
        this.coreGov.shutdown();
        super.stop();
    }

}
