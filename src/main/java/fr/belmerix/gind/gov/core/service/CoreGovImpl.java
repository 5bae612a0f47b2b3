/*
 * Exposes a graph store as a SOAP service: each operation maps generic-model nodes and edges
 * (GJaxbNode, GJaxbEdge) onto nodes and relationships of an embedded Neo4j database, and back
 * again. Model ids are scoped by CoreUtil.createIdUsingCollaboration with the request's
 * collaboration and knowledge names, then kept both as a property and in two legacy indexes; later
 * calls find the same element through that scoped id. Writes and reads each run in their own
 * transactions on the shared graphDb, nodeIndex, edgeIndex and Cypher engine, all built once in
 * the constructor. An edge can only be added once both its end nodes exist, and the update
 * operations can fall back to add when asked to create missing elements. Query turns Cypher result
 * rows into one shared model, one model per returned path and global properties, then resolves
 * each node's chain of parents.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core.util.CoreUtil;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.gind.emac.gov.core_gov.AddEdgeFault;
import fr.gind.emac.gov.core_gov.AddNodeFault;
import fr.gind.emac.gov.core_gov.CoreGov;
import fr.gind.emac.gov.core_gov.GetEdgeFault;
import fr.gind.emac.gov.core_gov.GetNodeFault;
import fr.gind.emac.gov.core_gov.QueryFault;
import fr.gind.emac.gov.core_gov.RemoveEdgeFault;
import fr.gind.emac.gov.core_gov.RemoveNodeFault;
import fr.gind.emac.gov.core_gov.UpdateEdgeFault;
import fr.gind.emac.gov.core_gov.UpdateNodeFault;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.neo4j.cypher.javacompat.ExecutionEngine;
import org.neo4j.cypher.javacompat.ExecutionResult;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.index.Index;
import org.neo4j.helpers.collection.IteratorUtil;

/**
 * SOAP endpoint bound to the CoreGov interface and to the WSDL on the classpath; one instance owns
 * one embedded database, so every operation works on the same store.
 */
@WebService(
        serviceName = "core_gov",
        portName = "core_govSOAP",
        targetNamespace = "http://www.emac.gind.fr/gov/core_gov/",
        wsdlLocation = "classpath:wsdl/core-gov.wsdl",
        endpointInterface = "fr.gind.emac.gov.core_gov.CoreGov")

public class CoreGovImpl implements CoreGov {

    /**
     * Used both as the node property name and as the node index key for the scoped model id; the
     * Cypher matches in findNode and findParentNode depend on the property having exactly this
     * name.
     */
    public static final String MODEL_NODE_ID_KEY = "modelNodeId";
    /**
     * Plays the same two roles for relationships: property name and edgeIndex key for the scoped
     * edge id.
     */
    public static final String MODEL_EDGE_ID_KEY = "modelEdgeId";


    /**
     * Relative path, so the store is placed under the process working directory; the constructor
     * creates the folder when it is absent.
     */
    public static final String NEO4J_DB_PATH = "./target/neo4j-db/";
    private static final Logger LOG = Logger.getLogger(CoreGovImpl.class.getName());

    // Neo4J server
    private GraphDatabaseService graphDb = null;

    /**
     * Cypher engine over graphDb, built only after the database is open; query, findParentNode and
     * findNode all share it.
     */
    private ExecutionEngine engine = null;

    /**
     * Legacy index from scoped node id to node; createAndIndexNode adds entries and removeNode
     * drops them, which keeps lookups by id in step with the stored nodes.
     */
    private Index<Node> nodeIndex;
    /**
     * Legacy index from scoped edge id to relationship; createAndIndexEdge adds entries, and
     * removeEdge and removeNode drop them.
     */
    private Index<Relationship> edgeIndex;

    /**
     * The context map is not read. The store must be opened first, then the indexes, then the
     * engine, because index creation and the engine both need an open database. Settings come from
     * neo4j.properties, found through the thread's context class loader.
     */
    public CoreGovImpl(Map<String, Object> context) throws Exception {
        // mkdirs returns false when the folder already exists and that result is ignored, so
        // starting again on an existing store works.
        new File(NEO4J_DB_PATH).mkdirs();
        graphDb = new GraphDatabaseFactory().newEmbeddedDatabaseBuilder(NEO4J_DB_PATH)
                .loadPropertiesFromURL(Thread.currentThread().getContextClassLoader().getResource("neo4j.properties")).newGraphDatabase();

        // Hands graphDb to CoreUtil.registerShutdownHook right after opening, before any later
        // step can throw.
        CoreUtil.registerShutdownHook(graphDb);

        // Getting a legacy index creates it on first use, which is a write, so it runs inside a
        // transaction; tx.success marks the transaction to commit when the try block closes it.
        try (Transaction tx = graphDb.beginTx()) {
            // Create Neo4J indexes
            // --------------------
            nodeIndex = graphDb.index().forNodes("nodes");
            edgeIndex = graphDb.index().forRelationships("relationships");
            tx.success();
        }

        engine = new ExecutionEngine(graphDb);
    }

    /**
     * Closes the embedded database; any operation called afterwards works on a closed store.
     */
    public void shutdown() {
        graphDb.shutdown();
    }

    public GraphDatabaseService getGraphDb() {
        return graphDb;
    }

    public ExecutionEngine getEngine() {
        return engine;
    }

    /**
     * The caller must hold an open transaction, since every write to an embedded Neo4j store needs
     * one; addNode supplies it. The id is stored twice, as a property and as an index entry, so
     * the node can be found both by index lookup and by a Cypher property match.
     */
    public Node createAndIndexNode(String modelNodeId) {
        Node node = graphDb.createNode();
        node.setProperty(MODEL_NODE_ID_KEY, modelNodeId);
        nodeIndex.add(node, MODEL_NODE_ID_KEY, modelNodeId);
        return node;
    }

    /**
     * Also needs an open transaction. The relationship type is built on the fly from the type
     * string, so any string becomes a type name without being declared first. The assert runs only
     * when assertions are enabled with -ea.
     */
    public Relationship createAndIndexEdge(String modelEdgeId, String type, Node source, Node target) {
        assert type != null: "Type cannot be null!!!";
        Relationship relation = source.createRelationshipTo(target, new RelationshipType() {
            public String name() {
                return type;
            }
        });
        relation.setProperty(MODEL_EDGE_ID_KEY, modelEdgeId);
        edgeIndex.add(relation, MODEL_EDGE_ID_KEY, modelEdgeId);
        return relation;
    }

    /**
     * Runs a raw Cypher text from the caller and converts every column of every row by its value
     * type. A Node or Relationship goes into one shared model, a Path into its own model under
     * Multiple, and any other value into global properties keyed by column name. Any exception, a
     * Cypher syntax error included, comes back as QueryFault.
     */
    @Override
    public GJaxbQueryResponse query(GJaxbQuery parameters) throws QueryFault {
        LOG.finest("Executing operation query");
        GJaxbQueryResponse res = new GJaxbQueryResponse();
        try {
            // Both names stay null when no knowledge space is selected; addNodeToModel and
            // addEdgeToModel then accept every element, while a space with only one of the two
            // names set accepts none.
            String collaborationName = null;
            String knowledgeSpaceName = null;
            if (parameters.getSelectedKnowledgeSpace() != null) {
                collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
                knowledgeSpaceName = parameters.getSelectedKnowledgeSpace().getKnowledgeName();
            }

            GJaxbGenericModel model = new GJaxbGenericModel();
            try (Transaction tx = graphDb.beginTx()) {
                String query = parameters.getQuery();
                // Newlines and tabs become spaces so that a multi-line text runs as one line, and
                // four slashes followed by an apostrophe become a double quote. Example: "match
                // (n)\n\treturn n" becomes "match (n)  return n".
                query = query.replaceAll("\\n", " ").replaceAll("\\t", " ").replaceAll("////\'", "\"");
                ExecutionResult result = engine.execute(query);
                // These count only the elements actually added. They feed the log lines below and
                // keep counting across the shared model and every path model.
                int cptNode = 0;
                int cptEdge = 0;
                for (Map<String, Object> map : IteratorUtil.asIterable(result.iterator())) {
                    for (Map.Entry<String, Object> obj : map.entrySet()) {
                        // getMetaModelQName only unwraps the request's element, so every converted
                        // element gets the same meta-model QName.
                        if (obj.getValue() instanceof Node) {
                            GJaxbNode jaxbNode = CoreUtil.createGJaxbNodeFromNeo4JNode((Node) obj.getValue(), getMetaModelQName(parameters.getMetaModel()), collaborationName, knowledgeSpaceName);
                            cptNode = addNodeToModel(collaborationName, knowledgeSpaceName, model, cptNode, jaxbNode);
                        } else if (obj.getValue() instanceof Relationship) {
                            GJaxbEdge jaxbEdge = CoreUtil.createGJaxbEdgeFromNeo4JRelationship((Relationship) obj.getValue(), getMetaModelQName(parameters.getMetaModel()), collaborationName, knowledgeSpaceName);
                            cptEdge = addEdgeToModel(collaborationName, knowledgeSpaceName, model, cptEdge, jaxbEdge);
                        } else if (obj.getValue() instanceof Path) {
                            // Each path gets its own model, so paths that share nodes stay apart;
                            // the Multiple wrapper is created on the first path only.
                            Path path = (Path) obj.getValue();
                            if (res.getMultiple() == null) {
                                res.setMultiple(new GJaxbQueryResponse.Multiple());
                            }

                            GJaxbGenericModel p = new GJaxbGenericModel();
                            boolean first = true;
                            // Walks the relationships in path order, adding the start node, the
                            // end node and the edge at each step. An inner node appears as the end
                            // of one step and the start of the next, and addNodeToModel's contains
                            // check, which relies on GJaxbNode.equals, decides whether it is added
                            // twice. A path with no relationships still adds an empty model.
                            for (Relationship relation : path.relationships()) {
                                GJaxbNode source = CoreUtil.createGJaxbNodeFromNeo4JNode(relation.getStartNode(), getMetaModelQName(parameters.getMetaModel()), collaborationName, knowledgeSpaceName);
                                // Only the start node of the first relationship gets
                                // firstInPath=true, so a consumer can tell which node begins the
                                // path.
                                if (first){
                                    GJaxbProperty prop = GenericModelHelper.createProperty("firstInPath", String.valueOf(first));
                                    source.getProperty().add(prop);
                                    first = false;
                                }
                                cptNode = addNodeToModel(collaborationName, knowledgeSpaceName, p, cptNode, source);
                                GJaxbNode target = CoreUtil.createGJaxbNodeFromNeo4JNode(relation.getEndNode(), getMetaModelQName(parameters.getMetaModel()), collaborationName, knowledgeSpaceName);
                                cptNode = addNodeToModel(collaborationName, knowledgeSpaceName, p, cptNode, target);

                                GJaxbEdge jaxbEdge = CoreUtil.createGJaxbEdgeFromNeo4JRelationship(relation, getMetaModelQName(parameters.getMetaModel()), collaborationName, knowledgeSpaceName);
                                cptEdge = addEdgeToModel(collaborationName, knowledgeSpaceName, p, cptEdge, jaxbEdge);
                            }
                            res.getMultiple().getGenericModel().add(p);
                        } else {
                            // The global properties object is created for any other column, even a
                            // null one, but null values are skipped. The check after the
                            // transaction therefore counts properties rather than testing whether
                            // the object exists.
                            if (model.getGlobalProperties() == null) {
                                model.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
                            }
                            if (obj.getValue() != null) {
                                model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty(obj.getKey(), obj.getValue().toString()));
                            }
                        }
                    }
                }

                LOG.finest("query: \n" + query);
                LOG.finest("number of node result for query : " + query + " => " + cptNode);
                LOG.finest("number of edge result for query : " + query + " => " + cptEdge);

                // The same three messages also go to standard output, whatever the logger level.
                System.out.println("query: \n" + query);
                System.out.println("number of node result for query : " + query + " => " + cptNode);
                System.out.println("number of edge result for query : " + query + " => " + cptEdge);

                // The query is only read here; success ends the transaction normally.
                tx.success();
            }

            // Single is set only when something was collected. A query that returns only paths, or
            // nothing, leaves Single null, and nodes inside paths never get their parents
            // resolved.
            if (model.getNode().size() > 0 || model.getEdge().size() > 0 || (model.getGlobalProperties() != null && model.getGlobalProperties().getProperty().size() > 0)) {
                res.setSingle(new GJaxbQueryResponse.Single());
                res.getSingle().setGenericModel(model);

                // atteration pour essayer de renseigner les parent de tous les noeuds retournés si il y en a
                for (GJaxbNode gnode : model.getNode()) {
                    // Each node resolves its parents in a transaction of its own, so one node's
                    // lookup is finished before the next one starts.
                    try (Transaction nodeTx = graphDb.beginTx()) {
                        // gnode.getId() is the id as CoreUtil produced it from the stored node;
                        // findParentNode scopes it again with the same names before matching.
                        GJaxbNode parentNode = findParentNode(gnode.getId(), collaborationName, knowledgeSpaceName);
                        if (parentNode != null) {
                            gnode.setParentNode(parentNode);
                        }
                        nodeTx.success();
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new QueryFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Matches any node linked to the node with the scoped id by a relationship whose type property
     * (not its relationship type) is isParentOf, then recurses on the first parent found to build
     * the chain upward. Example: with A isParentOf B and B isParentOf C, a call for C returns B
     * with parent A; the lookup for A finds nothing, so the recursion stops there.
     */
    private GJaxbNode findParentNode(String nodeId, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbGenericModel parents = new GJaxbGenericModel();
        try (Transaction tx = graphDb.beginTx()) {
            // trim strips surrounding whitespace from the incoming id before scoping; a null
            // nodeId throws here and reaches the caller as QueryFault.
            String id = CoreUtil.createIdUsingCollaboration(nodeId.trim(), collaborationName, knowledgeSpaceName);
            // The id goes in as a Cypher parameter rather than being pasted into the text, so
            // quotes inside ids cannot break the query; only the property name is concatenated.
            ExecutionResult result = engine.execute("match (n1)-[r {type: 'isParentOf'}]->(n2 { " + MODEL_NODE_ID_KEY + ": {id} }) return n1, r", Collections.<String, Object>singletonMap("id", id));
            for (Map<String, Object> map : IteratorUtil.asIterable(result.iterator())) {
                for (Map.Entry<String, Object> obj : map.entrySet()) {
                    // Only the n1 column holds Nodes; the r column is a Relationship and is
                    // skipped. The meta-model is passed as null because the request's meta-model
                    // is not available here.
                    if (obj.getValue() instanceof Node) {
                        GJaxbNode jaxbNode = CoreUtil.createGJaxbNodeFromNeo4JNode((Node) obj.getValue(), null, collaborationName, knowledgeSpaceName);
                        // Applies the same knowledge-space filter as query, so when only one of
                        // the two names is set no parent is ever found; the returned counter is
                        // discarded.
                        addNodeToModel(collaborationName, knowledgeSpaceName, parents, 0, jaxbNode);
                    }
                }
            }
            tx.success();
        }
        List<GJaxbNode> parentsNode = parents.getNode();
        if (parentsNode.isEmpty()) {
            return null;
        }
        // When there are several parents, only the first in result order is kept.
        GJaxbNode parent = parentsNode.get(0);
        // The recursion runs after this level's transaction has closed, and each level opens its
        // own.
        GJaxbNode grandParent = findParentNode(parent.getId(), collaborationName, knowledgeSpaceName);
        if (grandParent != null) {
            parent.setParentNode(grandParent);
        }
        return parent;
    }

    /**
     * Adds the edge unless an equal one is already present, and returns the counter plus one only
     * when the edge was added. With both names set, the edge also needs a non-null id free of the
     * _c__ and _k__ markers; with both names null every edge is taken; with exactly one name set
     * nothing is taken. Example: names set and id "e1" turn cptEdge 3 into 4, while a null id
     * leaves it at 3.
     */
    private int addEdgeToModel(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, int cptEdge, GJaxbEdge jaxbEdge) {
        if (!model.getEdge().contains(jaxbEdge)) {
            if (collaborationName != null && knowledgeSpaceName != null && jaxbEdge.getId() != null
                    && !jaxbEdge.getId().contains("_c__")
                    && !jaxbEdge.getId().contains("_k__")) {
                model.getEdge().add(jaxbEdge);
                cptEdge++;
            } else if (collaborationName == null && knowledgeSpaceName == null) {
                model.getEdge().add(jaxbEdge);
                cptEdge++;
            }
        }
        return cptEdge;
    }

    /**
     * Node counterpart of addEdgeToModel with the identical rule: the same contains check, the
     * same marker filter on the id, and the count returned unchanged when the node is left out.
     */
    private int addNodeToModel(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, int cptNode, GJaxbNode jaxbNode) {
        if (!model.getNode().contains(jaxbNode)) {
            if (collaborationName != null && knowledgeSpaceName != null && jaxbNode.getId() != null
                    && !jaxbNode.getId().contains("_c__")
                    && !jaxbNode.getId().contains("_k__")) {
                model.getNode().add(jaxbNode);
                cptNode++;
            } else if (collaborationName == null && knowledgeSpaceName == null) {
                model.getNode().add(jaxbNode);
                cptNode++;
            }
        }
        return cptNode;
    }

    /**
     * Creates one node under the scoped id and lets CoreUtil copy the model's properties and
     * labels onto it. It returns the unscoped id; a request without a node gets an empty response
     * and nothing is written.
     */
    @Override
    public GJaxbAddNodeResponse addNode(GJaxbAddNode parameters) throws AddNodeFault {
        LOG.info("Executing operation addNode");
        GJaxbAddNodeResponse res = new GJaxbAddNodeResponse();

        GJaxbNode model = parameters.getNode();
        try {
            // A missing knowledge space is replaced by an empty one, so the getters below return
            // null instead of throwing; every operation below applies the same default.
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            if (model != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    Node node = createAndIndexNode(CoreUtil.createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                    // The collaboration and knowledge names are appended to the request's own
                    // label list, even when they are null, so the node carries its space as labels
                    // besides the scoped id. This changes the caller's parameters object.
                    parameters.getLabel().add(parameters.getSelectedKnowledgeSpace().getCollaborationName());
                    parameters.getLabel().add(parameters.getSelectedKnowledgeSpace().getKnowledgeName());

                    CoreUtil.updateNeo4JNodeFromGJaxbNode(node, model, getMetaModelQName(parameters.getMetaModel()), parameters.getLabel());
                    tx.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new AddNodeFault(e.getMessage(), e);
                }
                // String.valueOf turns a null id into the text "null" rather than failing.
                res.setId(String.valueOf(model.getId()));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new AddNodeFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Updates the edge found by its scoped id. When the edge is absent and createIfNotExist is
     * set, it builds an AddEdge request from this one and calls addEdge; when the edge is absent
     * without that flag nothing is written, yet the id is still returned.
     */
    @Override
    public GJaxbUpdateEdgeResponse updateEdge(GJaxbUpdateEdge parameters) throws UpdateEdgeFault {
        LOG.finest("Executing operation updateEdge");
        GJaxbUpdateEdgeResponse res = new GJaxbUpdateEdgeResponse();
        try {
            GJaxbEdge model = parameters.getEdge();
            try {
                if (parameters.getSelectedKnowledgeSpace() == null) {
                    parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                }
                if (model != null) {
                    // findRelationship reads edgeIndex only, so an edge that is stored but has no
                    // index entry counts as absent.
                    Relationship foundRelation = findRelationship(CoreUtil.createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                    if (foundRelation == null && parameters.isCreateIfNotExist()) {
                        GJaxbAddEdge addEdge = new GJaxbAddEdge();
                        addEdge.setEdge(model);
                        addEdge.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
                        addEdge.setSourceNodeId(parameters.getSourceNodeId());
                        addEdge.setTargetNodeId(parameters.getTargetNodeId());
                        addEdge.setMetaModel(parameters.getMetaModel());
                        // addEdge runs its own transaction and needs both end node ids of this
                        // request to resolve; its AddEdgeFault otherwise ends up wrapped in
                        // UpdateEdgeFault.
                        addEdge(addEdge);
                    } else {
                        if (foundRelation != null) {
                            // The transaction is opened only for the write, after the lookup's own
                            // transaction has closed.
                            try (Transaction tx = graphDb.beginTx()) {
                                CoreUtil.updateNeo4JEdgeFromGJaxbEdge(foundRelation, model, getMetaModelQName(parameters.getMetaModel()));
                                tx.success();
                            }
                        }
                    }
                    res.setId(String.valueOf(model.getId()));
                }
            } catch (Exception e) {
                throw new UpdateEdgeFault(e.getMessage(), e);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new UpdateEdgeFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Mirrors updateEdge for nodes: find by scoped id, else create through addNode when asked,
     * else update properties and labels in place.
     */
    @Override
    public GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) throws UpdateNodeFault {
        LOG.finest("Executing operation updateNode");
        GJaxbUpdateNodeResponse res = new GJaxbUpdateNodeResponse();

        GJaxbNode model = parameters.getNode();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            if (model != null) {
                Node foundNode = null;
                // A null id skips the lookup: with createIfNotExist the node is then created,
                // without it nothing is written.
                if (model.getId() != null) {
                    foundNode = findNode(CoreUtil.createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                }
                if (foundNode == null && parameters.isCreateIfNotExist()) {
                    GJaxbAddNode addNode = new GJaxbAddNode();
                    addNode.setNode(model);
                    addNode.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
                    // Labels are copied into the new request because addNode appends the space
                    // names to the list of the request it receives.
                    addNode.getLabel().addAll(parameters.getLabel());
                    addNode.setMetaModel(parameters.getMetaModel());
                    addNode(addNode);
                } else {
                    if (foundNode != null) {
                        try (Transaction tx = graphDb.beginTx()) {
                            try {
                                CoreUtil.updateNeo4JNodeFromGJaxbNode(foundNode, model, getMetaModelQName(parameters.getMetaModel()), parameters.getLabel());
                                tx.success();

                            } catch (Exception updateError) {
                                // The error is logged with the node id and rethrown. tx.success
                                // was never reached, so closing the transaction rolls back any
                                // partial update before the outer catch wraps the error in
                                // UpdateNodeFault.
                                LOG.log(Level.SEVERE, "Error to update node: " + parameters.getNode().getId() + " => " + updateError.getMessage(), updateError);
                                throw updateError;
                            }
                        }
                    }
                }
                res.setId(String.valueOf(model.getId()));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new UpdateNodeFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Returns the removed edge together with its source and target nodes, then deletes the edge
     * and drops its index entry in the same transaction. An unknown id gives an empty response and
     * no error.
     */
    @Override
    public GJaxbRemoveEdgeResponse removeEdge(GJaxbRemoveEdge parameters) throws RemoveEdgeFault {
        LOG.finest("Executing operation removeEdge");
        GJaxbRemoveEdgeResponse res = new GJaxbRemoveEdgeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            String id = CoreUtil.createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            if (id != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    // getSingle returns null when the index has no entry for the id.
                    Relationship foundRelation = edgeIndex.get(MODEL_EDGE_ID_KEY, id).getSingle();
                    if (foundRelation != null) {
                        GJaxbEdge model = CoreUtil.createGJaxbEdgeFromNeo4JRelationship(foundRelation, getMetaModelQName(parameters.getMetaModel()), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                        res.setEdge(model);

                        // Find source node
                        Node sourceNode = findNode((String) foundRelation.getStartNode().getProperty(MODEL_NODE_ID_KEY));
                        // End nodes are looked up again by the modelNodeId stored on them, through
                        // findNode. The whole response is filled before the delete below, while
                        // the relationship can still be read.
                        model.setSource(CoreUtil.createGJaxbNodeFromNeo4JNode(sourceNode, getMetaModelQName(parameters.getMetaModel()), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                        res.setSourceNode(new GJaxbRemoveEdgeResponse.SourceNode());
                        res.getSourceNode().setNode(model.getSource());

                        // Find target node
                        Node targetNode = findNode((String) foundRelation.getEndNode().getProperty(MODEL_NODE_ID_KEY));
                        model.setTarget(CoreUtil.createGJaxbNodeFromNeo4JNode(targetNode, getMetaModelQName(parameters.getMetaModel()), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                        res.setTargetNode(new GJaxbRemoveEdgeResponse.TargetNode());
                        res.getTargetNode().setNode(model.getTarget());

                        // An IllegalStateException from deleting or unindexing is only logged as a
                        // warning, and the transaction is still marked successful.
                        try {
                            foundRelation.delete();
                            // The index entry is removed after the relationship itself; both
                            // changes commit together when the transaction closes.
                            edgeIndex.remove(foundRelation);
                        } catch (IllegalStateException stateError) {
                            LOG.warning(stateError.getMessage());
                        }
                        tx.success();
                    }
                } catch (Exception e) {
                    throw new RemoveEdgeFault(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new RemoveEdgeFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Returns the node as it was, then deletes it along with every relationship attached to it and
     * their index entries, all in one transaction. An unknown id gives an empty response.
     */
    @Override
    public GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode parameters) throws RemoveNodeFault {
        LOG.finest("Executing operation removeNode");
        GJaxbRemoveNodeResponse res = new GJaxbRemoveNodeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            String id = CoreUtil.createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            if (id != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    Node foundNode = nodeIndex.get(MODEL_NODE_ID_KEY, id).getSingle();
                    if (foundNode != null) {
                        GJaxbNode model = CoreUtil.createGJaxbNodeFromNeo4JNode(foundNode, getMetaModelQName(parameters.getMetaModel()), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                        res.setNode(model);

                        // Remove all relations from database and index
                        foundNode.getRelationships().forEach((Relationship relation) -> {
                            // Runs for every attached relationship before the node is deleted,
                            // because Neo4j will not commit the deletion of a node that still has
                            // relationships. Each one is also dropped from edgeIndex so that no
                            // entry points to a deleted edge.
                            relation.delete();
                            edgeIndex.remove(relation);
                        });

                        // The node goes from the store and then from nodeIndex. Any exception here
                        // leaves the transaction unmarked, so all the deletions above roll back
                        // together.
                        foundNode.delete();
                        nodeIndex.remove(foundNode);

                        tx.success();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RemoveNodeFault(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new RemoveNodeFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Creates a relationship from the source node to the target node, both found by scoped id,
     * with the edge type as its relationship type, then copies the edge's properties through
     * CoreUtil. A missing end node id or an unknown end node aborts with AddEdgeFault before
     * anything is written.
     */
    @Override
    public GJaxbAddEdgeResponse addEdge(GJaxbAddEdge parameters) throws AddEdgeFault {
        LOG.info("Executing operation addEdge");
        GJaxbAddEdgeResponse res = new GJaxbAddEdgeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            GJaxbEdge model = parameters.getEdge();

            if (model != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    // Find source
                    if (parameters.getSourceNodeId() == null) {
                        // This AddEdgeFault and the ones below are thrown inside the try and
                        // caught just after it, so they reach the caller wrapped twice, with the
                        // message kept.
                        throw new AddEdgeFault("Source node cannot be null!!!");
                    }

                    // findNode opens its own transaction inside this one, and falls back to a
                    // Cypher match when the index lacks the id.
                    Node source = findNode(CoreUtil.createIdUsingCollaboration(parameters.getSourceNodeId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                    if (source == null) {
                        throw new AddEdgeFault("Impossible to find source node of edge: " + model.getId());
                    }

                    // Find target
                    if (parameters.getTargetNodeId() == null) {
                        throw new AddEdgeFault("Target node cannot be null!!!");
                    }

                    Node target = findNode(CoreUtil.createIdUsingCollaboration(parameters.getTargetNodeId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                    if (target == null) {
                        throw new AddEdgeFault("Impossible to find target node of edge: " + model.getId());
                    }

                    // The edge type becomes the relationship type name through toString, so a null
                    // type throws here. The source and target order sets the relationship's
                    // direction.
                    Relationship relation = createAndIndexEdge(CoreUtil.createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()), model.getType().toString(), source, target);

                    CoreUtil.updateNeo4JEdgeFromGJaxbEdge(relation, model, getMetaModelQName(parameters.getMetaModel()));
                    tx.success();
                } catch (Exception e) {
                    throw new AddEdgeFault(e.getMessage(), e);
                }
                // Returns the unscoped id; only the store holds the scoped one.
                res.setId(String.valueOf(model.getId()));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new AddEdgeFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Looks the scoped id up in nodeIndex first and, on a miss, matches the modelNodeId property
     * with Cypher, so a node stored without an index entry is still found. If the match returns
     * several nodes, the last one read wins; null means neither way found it.
     */
    private Node findNode(String id) {
        Node foundNode = null;
        try (Transaction tx = graphDb.beginTx()) {
            foundNode = nodeIndex.get(MODEL_NODE_ID_KEY, id).getSingle();
            tx.success();
        }
        // The property scan only runs when the index lookup found nothing.
        if (foundNode == null) {
            try (Transaction tx = graphDb.beginTx()) {
                ExecutionResult result = engine.execute("match (n { " + MODEL_NODE_ID_KEY + ": {id} }) return n", Collections.<String, Object>singletonMap("id", id));
                for (Map<String, Object> map : IteratorUtil.asIterable(result.iterator())) {
                    for (Map.Entry<String, Object> obj : map.entrySet()) {
                        if (obj.getValue() instanceof Node) {
                            foundNode = (Node) obj.getValue();
                        }
                    }
                }
                tx.success();
            }
        }
        return foundNode;
    }

    /**
     * Index-only lookup, with no Cypher fallback unlike findNode; returns null when edgeIndex has
     * no entry.
     */
    private Relationship findRelationship(String id) {
        Relationship foundRelation = null;
        try (Transaction tx = graphDb.beginTx()) {
            foundRelation = edgeIndex.get(MODEL_EDGE_ID_KEY, id).getSingle();
            tx.success();
        }
        return foundRelation;
    }

    /**
     * Read counterpart of removeEdge: the same lookup, and the same edge with its source and
     * target in the response, but nothing is deleted.
     */
    @Override
    public GJaxbGetEdgeResponse getEdge(GJaxbGetEdge parameters) throws GetEdgeFault {
        LOG.finest("Executing operation getEdge");
        GJaxbGetEdgeResponse res = new GJaxbGetEdgeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            String id = CoreUtil.createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            if (id != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    Relationship foundRelation = edgeIndex.get(MODEL_EDGE_ID_KEY, id).getSingle();
                    // success is marked right after the lookup, yet the conversions below still
                    // run inside the same open transaction, which closes at the end of the try
                    // block.
                    tx.success();
                    if (foundRelation != null) {
                        GJaxbEdge model = CoreUtil.createGJaxbEdgeFromNeo4JRelationship(foundRelation, getMetaModelQName(parameters.getMetaModel()), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                        res.setEdge(model);

                        // Find source node
                        Node sourceNode = findNode((String) foundRelation.getStartNode().getProperty(MODEL_NODE_ID_KEY));
                        // The end nodes come from the modelNodeId property stored on them;
                        // getProperty throws when that property is missing, which surfaces as
                        // GetEdgeFault.
                        model.setSource(CoreUtil.createGJaxbNodeFromNeo4JNode(sourceNode, getMetaModelQName(parameters.getMetaModel()), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                        res.setSourceNode(new GJaxbGetEdgeResponse.SourceNode());
                        res.getSourceNode().setNode(model.getSource());

                        // Find target node
                        Node targetNode = findNode((String) foundRelation.getEndNode().getProperty(MODEL_NODE_ID_KEY));
                        model.setTarget(CoreUtil.createGJaxbNodeFromNeo4JNode(targetNode, getMetaModelQName(parameters.getMetaModel()), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                        res.setTargetNode(new GJaxbGetEdgeResponse.TargetNode());
                        res.getTargetNode().setNode(model.getTarget());
                    }
                } catch (Exception e) {
                    throw new GetEdgeFault(e.getMessage(), e);
                }

            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new GetEdgeFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Returns the node stored under the scoped id, or an empty response when there is none. Only
     * nodeIndex is read here, so a node missing from the index is not found, even though
     * findNode's Cypher fallback would find it.
     */
    @Override
    public GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws GetNodeFault {
        LOG.finest("Executing operation getNode");
        GJaxbGetNodeResponse res = new GJaxbGetNodeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            String id = CoreUtil.createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            if (id != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    Node foundNode = nodeIndex.get(MODEL_NODE_ID_KEY, id).getSingle();
                    tx.success();
                    if (foundNode != null) {
                        GJaxbNode model = CoreUtil.createGJaxbNodeFromNeo4JNode(foundNode, getMetaModelQName(parameters.getMetaModel()), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                        res.setNode(model);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new GetNodeFault(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new GetNodeFault(e.getMessage(), e);
        }
        return res;
    }

    /**
     * Unwraps the optional meta-model element of a request, returning null when the request has
     * none; that null is passed on to the CoreUtil converters.
     */
    public static QName getMetaModelQName(JAXBElement<QName> qname) {
        if (qname != null) {
            return qname.getValue();
        }
        return null;
    }
}
