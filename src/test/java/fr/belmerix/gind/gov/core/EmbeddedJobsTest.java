/*
 * Runs the shared jobs against the embedded back end. It wipes the store directory named by
 * CoreGovEmbeddedImpl.NEO4J_DB_PATH, then starts the service with neo4j-database-embedded set to
 * true. It adds checks of a start with no flag, of count and collect results, and of the
 * AbstractCoreGov helpers called in process through backEnd.
 */
package fr.belmerix.gind.gov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.gov.core.service.AbstractCoreGov;
import fr.belmerix.gind.gov.core.service.CoreGovEmbeddedImpl;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The embedded back end (Neo4j 2.3 in process), started the platform's way.
 */
class EmbeddedJobsTest extends CoreGovJobs {

    /**
     * Starts from an empty store so ids from an earlier run cannot clash with those the tests add.
     */
    @BeforeAll
    static void startEmbedded() throws Exception {
        File db = new File(CoreGovEmbeddedImpl.NEO4J_DB_PATH);
        if (db.exists()) {
            // Paths are deleted in reverse order so each directory's files go before the
            // directory, as File.delete does not remove a directory that still holds files.
            Files.walk(db.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        start(context("neo4j-database-embedded", true));
    }

    @Test
    void startWithoutFlagFails() {
        // An empty context has no embedded flag, so onInit throws an UncheckedException whose
        // cause names that property. This service never started, so there is nothing to stop.
        UncheckedException e = assertThrows(UncheckedException.class, () -> new CoreGovWebService().onInit(new HashMap<>()));
        assertEquals("neo4j-database-embedded properties cannot be null!!!", e.getCause().getMessage());
    }

    @Test
    void neo4jQueryCountsAndCollects() throws Exception {
        addNode("j5c", node("x", "Task", null), null, "Task");
        addNode("j5c", node("y", "Task", null), null, "Task");
        addEdge("j5c", edge("e1", "flow"), "x", "y");

        // A count returned through the Neo4J service comes back under the JSON key "long".
        assertEquals(2, neo4jQuery("j5c", "match (n:j5c) return count(n)").getLong("long"));
        // A collected list of relations, here aliased rels, becomes the model's edge list, holding
        // the one flow edge of j5c.
        assertEquals(1, query("j5c", "match (a:j5c)-[r:flow]->() return collect(r) as rels").getSingle().getGenericModel().getEdge().size());

        // a list holding an edge of another space leaves that edge out
        addNode("j5d", node("x", "Task", null), null, "Task");
        addNode("j5d", node("y", "Task", null), null, "Task");
        addEdge("j5d", edge("e1", "flow"), "x", "y");
        // j5d reuses the ids x, y and e1 in another collaboration, and the j5c query still counts
        // one edge.
        assertEquals(1, neo4jQuery("j5c", "match ()-[r:flow]->() return collect(r)").getJSONArray("edges").length());
    }

    /**
     * The AbstractCoreGov helpers take the collaboration and knowledge names as arguments instead
     * of a request.
     */
    @Test
    void inProcessHelpers() throws Exception {
        AbstractCoreGov gov = backEnd(service);
        assertEquals("a", gov.createAndGet(node("a", "Task", null), "j6", "k", "Task").getId());
        gov.createAndGet(node("b", "Task", null), "j6", "k", "Task");
        GJaxbNode a = node("a", "Task", "Alpha");
        assertEquals("Alpha", GenericModelHelper.findProperty("name", gov.updateAndGet(a, "j6", "k").getProperty()).getValue());

        assertEquals("b", gov.findSingleNode("match (n:j6 {id: 'b'}) return n", "j6", "k").getId());
        assertEquals(2, gov.findMultipleNodes("match (n:j6) return n", "j6", "k").size());
        // findSingleNode throws when more than one node matches; here both a and b do.
        Exception tooMany = assertThrows(Exception.class, () -> gov.findSingleNode("match (n:j6) return n", "j6", "k"));
        assertEquals("Too much nodes found", tooMany.getMessage());

        assertEquals("b", gov.createAndGet(edge("e1", "flow"), "a", "b", "j6", "k").getTarget().getId());
        GJaxbEdge e1 = edge("e1", "flow");
        e1.getProperty().add(GenericModelHelper.createProperty("weight", "2"));
        assertEquals("2", GenericModelHelper.findProperty("weight", gov.updateAndGet(e1, "a", "b", "j6", "k").getProperty()).getValue());
        assertEquals("e1", gov.findSingleEdge("match (a:j6)-[r:flow]->(b) return r", "j6", "k").getId());
        assertEquals(1, gov.findMultipleEdges("match (a:j6)-[r:flow]->(b) return r", "j6", "k").size());
        assertEquals("a", gov.getEdge("e1", "j6", "k").getSource().getId());

        // An edge is removed either by its object or by its id; getEdge and getNode then return
        // null.
        gov.remove(e1, "j6", "k");
        assertNull(gov.getEdge("e1", "j6", "k"));
        gov.createAndGet(edge("e2", "flow"), "a", "b", "j6", "k");
        gov.removeEdge("e2", "j6", "k");
        assertNull(gov.getEdge("e2", "j6", "k"));
        gov.remove(a, "j6", "k");
        gov.removeNode("b", "j6", "k");
        assertNull(gov.getNode("a", "j6", "k"));
        assertNull(gov.getNode("b", "j6", "k"));
    }

    /**
     * Passes null for the knowledge name and for the last createParent argument, and the parent
     * link is still made.
     */
    @Test
    void createParentWithCollaborationOnly() throws Exception {
        AbstractCoreGov gov = backEnd(service);
        gov.createAndGet(node("p", "Process", null), "j6c", null);
        gov.createAndGet(node("c", "Task", null), "j6c", null);
        gov.createParent("p", "c", "j6c", null, null);
        assertEquals("p", gov.findSingleNode("match (n:j6c {id: 'c'}) return n", "j6c", null).getParentNode().getId());
    }
}
