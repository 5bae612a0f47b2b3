/*
 * Runs the shared jobs against the remote back end over Bolt. It waits for the server's port,
 * deletes every node and relation there, then starts the service with the embedded flag false and
 * auth off. It adds one check on how node properties come back from the Neo4J service.
 */
package fr.belmerix.gind.gov.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.v1.Driver;
import org.neo4j.driver.v1.GraphDatabase;
import org.neo4j.driver.v1.Session;

/**
 * The remote back end, against the Neo4j 3.5 server of stubs/neo4j-server that the build starts
 * before these tests.
 */
class RemoteJobsIT extends CoreGovJobs {

    @BeforeAll
    static void startRemote() throws Exception {
        waitForNeo4j();
        try (Driver driver = GraphDatabase.driver("bolt://localhost"); Session session = driver.session()) {
            // consume() drains the result, so the delete has run before the service starts.
            session.run("MATCH (n) DETACH DELETE n").consume();
        }
        start(context("neo4j-database-embedded", false, "neo4j-database-auth_enabled", "false"));
    }

    /**
     * Tries a TCP connection to port 7687 every 500 ms and returns at the first success. After 180
     * s it rethrows the last IOException.
     */
    static void waitForNeo4j() throws Exception {
        long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            try (Socket socket = new Socket("localhost", 7687)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Test
    void neo4jPropertiesArePlainValues() throws Exception {
        addNode("r1", node("x", "Task", null), null, "Task");
        String properties = neo4jQuery("r1", "match (n:r1) return n").getJSONArray("nodes").getJSONObject(0).getJSONArray("properties").toString();
        // Each property comes back as a plain name and value pair; the node's type shows as
        // {"type":"Task"}.
        assertTrue(properties.contains("{\"type\":\"Task\"}"), properties);
    }
}
