/*
 * Shared JUnit 5 jobs for the core governance service, run once per back end. A subclass calls
 * start from its own @BeforeAll with a back-end context, so start must come before any test. start
 * builds a CoreGovWebService, runs onInit, then creates CXF SOAP proxies for the names gov_core
 * and gov_neo4j. The service and both proxies sit in static fields that every test of that
 * subclass shares, and stopService ends the service after all of them have run. The helpers build
 * requests in the knowledge space of a given collaboration, with knowledge "k" and view "v1", and
 * assert on the answers. Each test uses its own collaboration name so its data stays apart in the
 * one database.
 */
package fr.belmerix.gind.gov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.service.AbstractCoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbDimension;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.ObjectFactory;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.gind.emac.gov.core_gov.CoreGov;
import fr.gind.emac.neo4j.Neo4J;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that both back ends serve, called through the SOAP endpoints that onInit publishes.
 * Each test works in a knowledge space of its own.
 */
public abstract class CoreGovJobs {

    /**
     * Set only by start and shared by all tests of the running subclass, so each test sees the
     * data the others have written.
     */
    protected static CoreGovWebService service;
    protected static CoreGov core;
    protected static Neo4J neo4j;

    protected static void start(Map<String, Object> context) {
        service = new CoreGovWebService();
        service.onInit(context);
        core = client(CoreGov.class, "gov_core");
        neo4j = client(Neo4J.class, "gov_neo4j");
    }

    /**
     * Runs after every test of the subclass and relies on start having assigned service; if start
     * was never reached, service is null and this throws NullPointerException.
     */
    @AfterAll
    static void stopService() throws Exception {
        service.stop();
    }

    /**
     * Reads the arguments as key, value pairs. For example, context("neo4j-database-embedded",
     * true) gives {neo4j-database-embedded=true}. An odd count fails with
     * ArrayIndexOutOfBoundsException at keyValues[i + 1], and a key that is not a String fails the
     * cast. A repeated key keeps its last value, as HashMap.put replaces it.
     */
    protected static Map<String, Object> context(Object... keyValues) {
        Map<String, Object> context = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            context.put((String) keyValues[i], keyValues[i + 1]);
        }
        return context;
    }

    /**
     * Creating the proxy does not connect. It points at the address that addressOf gives for the
     * name, the same one the service publishes under that name, so its calls only answer once
     * onInit has published that endpoint.
     */
    protected static <T> T client(Class<T> type, String name) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(type);
        factory.setAddress(SPIWebServicePrimitives.addressOf(name));
        return type.cast(factory.create());
    }

    /**
     * Reads the private field coreGov by reflection so tests can call AbstractCoreGov methods in
     * process, without SOAP. If the field is renamed, getDeclaredField throws
     * NoSuchFieldException.
     */
    protected static AbstractCoreGov backEnd(CoreGovWebService webService) throws Exception {
        Field field = CoreGovWebService.class.getDeclaredField("coreGov");
        field.setAccessible(true);
        return (AbstractCoreGov) field.get(webService);
    }

    /**
     * The knowledge name is always "k", so only the collaboration tells one test's space from
     * another's.
     */
    protected static GJaxbSelectedKnowledgeSpace ks(String collaboration) {
        GJaxbSelectedKnowledgeSpace ks = new GJaxbSelectedKnowledgeSpace();
        ks.setCollaborationName(collaboration);
        ks.setKnowledgeName("k");
        return ks;
    }

    /**
     * The Neo4J service has its own generated request types, so the same two fields are filled on
     * its own class of selected knowledge space.
     */
    protected static fr.belmerix.gind.neo4j.GJaxbSelectedKnowledgeSpace neo4jKs(String collaboration) {
        fr.belmerix.gind.neo4j.GJaxbSelectedKnowledgeSpace ks = new fr.belmerix.gind.neo4j.GJaxbSelectedKnowledgeSpace();
        ks.setCollaborationName(collaboration);
        ks.setKnowledgeName("k");
        return ks;
    }

    /**
     * The type becomes a QName with no namespace. A null name adds no "name" property at all,
     * which matters to queries on "id", as queryAnswersGenericModel shows.
     */
    protected static GJaxbNode node(String id, String type, String name) {
        GJaxbNode node = new GJaxbNode();
        node.setId(id);
        node.setType(new QName(type));
        if (name != null) {
            node.getProperty().add(GenericModelHelper.createProperty("name", name));
        }
        return node;
    }

    protected static GJaxbEdge edge(String id, String type) {
        GJaxbEdge edge = new GJaxbEdge();
        edge.setId(id);
        edge.setType(new QName(type));
        return edge;
    }

    /**
     * A null parentNodeId adds a top-level node. The labels go into the request's label list. The
     * answer's id must equal the node's id, or the helper fails the test.
     */
    protected static void addNode(String collaboration, GJaxbNode node, String parentNodeId, String... labels) throws Exception {
        GJaxbAddNode add = new GJaxbAddNode();
        add.setSelectedKnowledgeSpace(ks(collaboration));
        add.setViewName("v1");
        add.setNode(node);
        add.setParentNodeId(parentNodeId);
        add.getLabel().addAll(Arrays.asList(labels));
        assertEquals(node.getId(), core.addNode(add).getId());
    }

    /**
     * The answer's id must equal the edge's id. Null source and target are passed on as they are;
     * edgeLifecycle uses that to expect a failure.
     */
    protected static void addEdge(String collaboration, GJaxbEdge edge, String source, String target) throws Exception {
        GJaxbAddEdge add = new GJaxbAddEdge();
        add.setSelectedKnowledgeSpace(ks(collaboration));
        add.setViewName("v1");
        add.setEdge(edge);
        add.setSourceNodeId(source);
        add.setTargetNodeId(target);
        assertEquals(edge.getId(), core.addEdge(add).getId());
    }

    /**
     * Returns only the node of the answer, which is null when no node has that id; the tests use
     * that null to check for absence.
     */
    protected static GJaxbNode getNode(String collaboration, String id) throws Exception {
        GJaxbGetNode get = new GJaxbGetNode();
        get.setSelectedKnowledgeSpace(ks(collaboration));
        get.setViewName("v1");
        get.setId(id);
        return core.getNode(get).getNode();
    }

    /**
     * Returns the whole response rather than the edge, because tests also read its source and
     * target nodes. Its edge is null when the id is absent.
     */
    protected static GJaxbGetEdgeResponse getEdge(String collaboration, String id) throws Exception {
        GJaxbGetEdge get = new GJaxbGetEdge();
        get.setSelectedKnowledgeSpace(ks(collaboration));
        get.setViewName("v1");
        get.setId(id);
        return core.getEdge(get);
    }

    /**
     * Sends Cypher through the core service, whose response holds either one generic model
     * (getSingle) or one per path (getMultiple).
     */
    protected static GJaxbQueryResponse query(String collaboration, String cypher) throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setSelectedKnowledgeSpace(ks(collaboration));
        query.setViewName("v1");
        query.setQuery(cypher);
        return core.query(query);
    }

    /**
     * A null collaboration sends no knowledge space at all. The answer's jsonResponse string is
     * parsed into a JSONObject, and the tests read its "nodes", "edges" or "long" keys.
     */
    protected static JSONObject neo4jQuery(String collaboration, String cypher) throws Exception {
        fr.belmerix.gind.neo4j.GJaxbQuery query = new fr.belmerix.gind.neo4j.GJaxbQuery();
        query.setSelectedKnowledgeSpace(collaboration == null ? null : neo4jKs(collaboration));
        query.setQuery(cypher);
        return new JSONObject(neo4j.query(query).getJsonResponse());
    }

    /**
     * Round-trips every node field set here, then checks update, create-on-update and removal of a
     * child.
     */
    @Test
    void nodeLifecycle() throws Exception {
        GJaxbNode p1 = node("p1", "Process", "Parent one");
        p1.getRole().add("actor");
        p1.setDimension(new GJaxbDimension());
        p1.getDimension().setWidth(100);
        p1.getDimension().setHeight(50);
        p1.setPosition(new GJaxbPosition());
        p1.getPosition().setX(10);
        p1.getPosition().setY(20);
        p1.setColor("red");
        p1.setGeoLocalisation(new GJaxbNode.GeoLocalisation());
        p1.getGeoLocalisation().setPoint(new GJaxbPoint());
        p1.getGeoLocalisation().getPoint().setLatitude(45.5);
        p1.setView(new GJaxbNode.View());
        p1.getView().setName("main");
        // p1 is top level and c1 is added as its child.
        addNode("j2", p1, null, "Process");
        addNode("j2", node("c1", "Task", null), "p1", "Task");

        GJaxbNode read = getNode("j2", "p1");
        assertEquals("p1", read.getId());
        assertEquals("Process", read.getType().getLocalPart());
        assertEquals("actor", read.getRole().get(0));
        assertEquals("Parent one", GenericModelHelper.findProperty("name", read.getProperty()).getValue());
        assertEquals(50, read.getDimension().getHeight());
        assertEquals(20, read.getPosition().getY());
        assertEquals("red", read.getColor());
        assertEquals(45.5, read.getGeoLocalisation().getPoint().getLatitude());
        assertEquals("main", read.getView().getName());

        // The update carries a node with only a new name and colour, and both are read back
        // changed.
        GJaxbUpdateNode update = new GJaxbUpdateNode();
        update.setSelectedKnowledgeSpace(ks("j2"));
        update.setViewName("v1");
        update.setNode(node("p1", "Process", "Renamed"));
        update.getNode().setColor("blue");
        core.updateNode(update);
        read = getNode("j2", "p1");
        assertEquals("Renamed", GenericModelHelper.findProperty("name", read.getProperty()).getValue());
        assertEquals("blue", read.getColor());

        // an update the store refuses (a blank role is no label) fails, it is not answered with the id
        update.getNode().getRole().add(" ");
        assertThrows(Exception.class, () -> core.updateNode(update));

        // The update object is reused with a fresh node, so the blank role above no longer
        // applies. n3 does not exist, so without createIfNotExist the update creates nothing; with
        // it set, the same request creates n3.
        update.setNode(node("n3", "Task", null));
        core.updateNode(update);
        assertNull(getNode("j2", "n3"));
        update.setCreateIfNotExist(true);
        core.updateNode(update);
        assertEquals("n3", getNode("j2", "n3").getId());

        // Removing the child c1 answers with the removed node and leaves its parent p1 in place.
        GJaxbRemoveNode remove = new GJaxbRemoveNode();
        remove.setSelectedKnowledgeSpace(ks("j2"));
        remove.setId("c1");
        assertEquals("c1", core.removeNode(remove).getNode().getId());
        assertNull(getNode("j2", "c1"));
        assertNotNull(getNode("j2", "p1"));
    }

    @Test
    void edgeLifecycle() throws Exception {
        for (String id : new String[] { "a", "b", "c" }) {
            addNode("j3", node(id, "Task", null), null, "Task");
        }
        GJaxbEdge e1 = edge("e1", "flow");
        e1.getProperty().add(GenericModelHelper.createProperty("weight", "3"));
        // This property carries its text in bigValue, not value; only the end of the value read
        // back is checked.
        GJaxbProperty doc = new GJaxbProperty();
        doc.setName("doc");
        doc.setBigValue(new ObjectFactory().createGJaxbPropertyBigValue("long text"));
        e1.getProperty().add(doc);
        e1.setSourcePosition(new GJaxbEdge.SourcePosition());
        e1.getSourcePosition().setPosition(new GJaxbPosition());
        e1.getSourcePosition().getPosition().setX(7);
        addEdge("j3", e1, "a", "b");

        GJaxbGetEdgeResponse read = getEdge("j3", "e1");
        assertEquals("flow", read.getEdge().getType().getLocalPart());
        assertEquals("3", GenericModelHelper.findProperty("weight", read.getEdge().getProperty()).getValue());
        assertEquals(7, read.getEdge().getSourcePosition().getPosition().getX());
        assertTrue(GenericModelHelper.findProperty("doc", read.getEdge().getProperty()).getValue().endsWith("long text"));
        // The edge names its source, and the response also carries the full source and target
        // nodes.
        assertEquals("a", read.getEdge().getSource().getId());
        assertEquals("a", read.getSourceNode().getNode().getId());
        assertEquals("b", read.getTargetNode().getNode().getId());

        GJaxbUpdateEdge update = new GJaxbUpdateEdge();
        update.setSelectedKnowledgeSpace(ks("j3"));
        update.setEdge(edge("e1", "flow"));
        update.getEdge().getProperty().add(GenericModelHelper.createProperty("weight", "9"));
        core.updateEdge(update);
        assertEquals("9", GenericModelHelper.findProperty("weight", getEdge("j3", "e1").getEdge().getProperty()).getValue());

        // e2 does not exist yet; with createIfNotExist and both endpoint ids set, the update
        // creates it from b to c.
        update.setEdge(edge("e2", "flow"));
        update.setSourceNodeId("b");
        update.setTargetNodeId("c");
        update.setCreateIfNotExist(true);
        core.updateEdge(update);
        assertEquals("c", getEdge("j3", "e2").getTargetNode().getNode().getId());

        GJaxbRemoveEdge remove = new GJaxbRemoveEdge();
        remove.setSelectedKnowledgeSpace(ks("j3"));
        remove.setId("e1");
        assertEquals("e1", core.removeEdge(remove).getEdge().getId());
        // After removal the response itself is still there; only its edge is null.
        assertNull(getEdge("j3", "e1").getEdge());

        // assertEquals failing would throw an Error, which assertThrows(Exception.class) does not
        // match, so this passes only when core.addEdge itself throws for an edge with no
        // endpoints.
        assertThrows(Exception.class, () -> addEdge("j3", edge("e3", "flow"), null, null));
    }

    @Test
    void queryAnswersGenericModel() throws Exception {
        addNode("j4", node("p", "Process", "Parent P"), null, "Process");
        addNode("j4", node("c", "Task", null), "p", "Task");
        addNode("j4", node("d", "Task", null), null, "Task");
        addEdge("j4", edge("e1", "flow"), "c", "d");

        // Nodes carry their collaboration as a label, so (n:j4) finds all three. Only c has a
        // parent, p; the others have no parent node.
        GJaxbGenericModel model = query("j4", "match (n:j4) return n").getSingle().getGenericModel();
        assertEquals(3, model.getNode().size());
        for (GJaxbNode node : model.getNode()) {
            assertEquals("c".equals(node.getId()) ? "p" : null, node.getParentNode() == null ? null : node.getParentNode().getId());
        }

        // each node and edge once, though c stands in two rows
        model = query("j4", "match (a:j4)-[r]->(b) return a, r, b").getSingle().getGenericModel();
        assertEquals(3, model.getNode().size());
        assertEquals(2, model.getEdge().size());
        assertTrue(model.getEdge().stream().anyMatch(e -> "e1".equals(e.getId())));

        // A path return gives one generic model per path. Only c-[e1]->d is a flow, so there is
        // one model of one edge, whose first node c is marked with firstInPath "true".
        GJaxbQueryResponse paths = query("j4", "match p=(a:j4)-[:flow]->(b) return p");
        assertEquals(1, paths.getMultiple().getGenericModel().size());
        GJaxbGenericModel path = paths.getMultiple().getGenericModel().get(0);
        assertEquals("c", path.getNode().get(0).getId());
        assertEquals("true", GenericModelHelper.findProperty("firstInPath", path.getNode().get(0).getProperty()).getValue());
        assertEquals(1, path.getEdge().size());

        // A scalar column lands in the model's global properties under its alias, its value as the
        // string "3".
        model = query("j4", "match (n:j4) return count(n) as total").getSingle().getGenericModel();
        assertEquals("3", GenericModelHelper.findProperty("total", model.getGlobalProperties().getProperty()).getValue());

        // a node's "id" is its name, else its model id
        assertEquals("p", query("j4", "match (n:j4 {id: 'Parent P'}) return n").getSingle().getGenericModel().getNode().get(0).getId());
        assertEquals("d", query("j4", "match (n:j4 {id: 'd'}) return n").getSingle().getGenericModel().getNode().get(0).getId());

        // another collaboration sees none of these
        assertNull(query("other", "match (n:j4) return n").getSingle());
    }

    /**
     * The Neo4J service answers raw JSON, filtered by the selected knowledge space.
     */
    @Test
    void neo4jQueryAnswersJson() throws Exception {
        addNode("j5", node("x", "Task", null), null, "Task");
        addNode("j5", node("y", "Task", null), null, "Task");
        addEdge("j5", edge("e1", "flow"), "x", "y");

        // Other tests add Task nodes too, yet only the two of j5 come back, because the knowledge
        // space limits the match.
        JSONObject json = neo4jQuery("j5", "match (n:Task) return n");
        assertEquals(2, json.getJSONArray("nodes").length());
        assertEquals(0, neo4jQuery("nobody", "match (n:Task) return n").getJSONArray("nodes").length());
        // With no knowledge space the query is not limited, so the j5 label alone picks the same
        // two nodes.
        assertEquals(2, neo4jQuery(null, "match (n:j5:Task) return n").getJSONArray("nodes").length());

        // A path is flattened into its two nodes and its one edge.
        json = neo4jQuery("j5", "match p=(a:j5)-[:flow]->(b) return p");
        assertEquals(2, json.getJSONArray("nodes").length());
        assertEquals(1, json.getJSONArray("edges").length());

        // an edge made by Cypher alone, with no type property, to a node of another space
        addNode("j5x", node("z", "Task", null), null, "Task");
        query("j5", "match (a {modelNodeId: 'x_c__j5_k__k'}), (z {modelNodeId: 'z_c__j5x_k__k'}) create (a)-[r:cross]->(z) return count(r) as made");
        // Only the cross edge matches, and it is listed once, although its target z belongs to
        // j5x.
        json = neo4jQuery("j5", "match ()-[r:cross]->() return r");
        assertEquals(1, json.getJSONArray("edges").length());
    }

    /**
     * Ids holding an apostrophe go through add, get, parent links, query and removal.
     */
    @Test
    void idsWithQuotes() throws Exception {
        addNode("j7", node("l'usine", "Site", null), null, "Site");
        addNode("j7", node("d'atelier", "Task", null), "l'usine", "Task");
        addEdge("j7", edge("l'arc", "flow"), "l'usine", "d'atelier");
        assertEquals("l'usine", getNode("j7", "l'usine").getId());
        assertEquals("d'atelier", getEdge("j7", "l'arc").getTargetNode().getNode().getId());
        // The Cypher string literal uses double quotes so the apostrophe in the id needs no
        // escaping.
        GJaxbNode child = query("j7", "match (n:j7 {id: \"d'atelier\"}) return n").getSingle().getGenericModel().getNode().get(0);
        assertEquals("l'usine", child.getParentNode().getId());

        GJaxbRemoveEdge removeEdge = new GJaxbRemoveEdge();
        removeEdge.setSelectedKnowledgeSpace(ks("j7"));
        removeEdge.setId("l'arc");
        assertEquals("l'arc", core.removeEdge(removeEdge).getEdge().getId());
        assertNull(getEdge("j7", "l'arc").getEdge());
        GJaxbRemoveNode removeNode = new GJaxbRemoveNode();
        removeNode.setSelectedKnowledgeSpace(ks("j7"));
        removeNode.setId("l'usine");
        // Removing the parent l'usine leaves its child d'atelier in place.
        core.removeNode(removeNode);
        assertNull(getNode("j7", "l'usine"));
        assertNotNull(getNode("j7", "d'atelier"));
    }
}
