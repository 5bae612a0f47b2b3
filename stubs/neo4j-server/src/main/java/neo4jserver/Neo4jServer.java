/*
 * Starts the real Neo4j 3.5 Community database with its Bolt connector on localhost:7687, auth
 * off and usage data collection off, its store under this module's target/. It serves the remote
 * back end (CoreGovRemoteImpl) and runs until the process is stopped.
 */
package neo4jserver;

import java.io.File;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;

public class Neo4jServer {

    public static void main(String[] args) throws Exception {
        File target = new File(Neo4jServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        GraphDatabaseService db = new GraphDatabaseFactory()
                .newEmbeddedDatabaseBuilder(new File(target, "neo4j-store"))
                .setConfig("dbms.connector.bolt.enabled", "true")
                .setConfig("dbms.connector.bolt.listen_address", "localhost:7687")
                .setConfig("dbms.security.auth_enabled", "false")
                .setConfig("dbms.udc.enabled", "false")
                .newGraphDatabase();
        Runtime.getRuntime().addShutdownHook(new Thread(db::shutdown));
        System.out.println("Neo4j 3.5 started: bolt://localhost:7687");
        Thread.currentThread().join();
    }
}
