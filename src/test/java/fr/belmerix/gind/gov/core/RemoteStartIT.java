/*
 * Checks how the remote back end starts and stops, using the static helpers of CoreGovJobs without
 * running its jobs. Each test builds its own service from a context, after waiting for the Bolt
 * port.
 */
package fr.belmerix.gind.gov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.gov.core.service.CoreGovRemoteImpl;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.gind.emac.gov.core_gov.CoreGov;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.v1.Driver;

/**
 * The start of the remote back end: with and without auth, and what a context lacks.
 */
class RemoteStartIT {

    @BeforeAll
    static void server() throws Exception {
        RemoteJobsIT.waitForNeo4j();
    }

    @Test
    void startsWithAuthOffAndOnAndStopClosesDriver() throws Exception {
        // One context has auth off. The other has auth on, a login padded with spaces and a
        // password, and each must start and answer.
        for (Map<String, Object> context : List.of(
                CoreGovJobs.context("neo4j-database-embedded", false, "neo4j-database-auth_enabled", "false"),
                CoreGovJobs.context("neo4j-database-embedded", false, "neo4j-database-auth_enabled", "true",
                        "neo4j-database-login", " neo4j ", "neo4j-database-pwd", "secret"))) {
            CoreGovWebService service = new CoreGovWebService();
            service.onInit(context);
            GJaxbGetNode get = new GJaxbGetNode();
            get.setId("absent");
            // The request has no knowledge space and an unknown id; a null node shows the endpoint
            // answers.
            assertNull(CoreGovJobs.client(CoreGov.class, "gov_core").getNode(get).getNode());

            // The driver is taken before stop, and after stop, session() throws
            // IllegalStateException, showing stop closed it. stop also comes before the next pass
            // publishes the same names again.
            Driver driver = ((CoreGovRemoteImpl) CoreGovJobs.backEnd(service)).getDriver();
            service.stop();
            assertThrows(IllegalStateException.class, driver::session);
        }
    }

    @Test
    void startFailsOnIncompleteContext() {
        assertStartFails("the property 'neo4j-database-auth_enabled' cannot be null!!!",
                CoreGovJobs.context("neo4j-database-embedded", false));
        // auth_enabled is given as a Boolean here, and the failure names the login, so the Boolean
        // passes the auth check.
        assertStartFails("the property 'neo4j-database-login' cannot be null!!!",
                CoreGovJobs.context("neo4j-database-embedded", false, "neo4j-database-auth_enabled", true, "neo4j-database-pwd", "secret"));
        assertStartFails("the property 'neo4j-database-pwd' cannot be null!!!",
                CoreGovJobs.context("neo4j-database-embedded", false, "neo4j-database-auth_enabled", "true", "neo4j-database-login", "neo4j"));
    }

    private static void assertStartFails(String message, Map<String, Object> context) {
        // The message checked is that of the cause the UncheckedException wraps.
        UncheckedException e = assertThrows(UncheckedException.class, () -> new CoreGovWebService().onInit(context));
        assertEquals(message, e.getCause().getMessage());
    }
}
