/*
 * Exposes a graph of model nodes and edges as a SOAP service, backed by an embedded Neo4j
 * database. Each node and relationship stores a composite id, built by
 * CoreEmbeddedUtil.createIdUsingCollaboration from the model id plus the collaboration and
 * knowledge names, and is looked up through two legacy indexes keyed on that id. The add, update,
 * remove and get operations convert between the JAXB generic-model types and Neo4j entities inside
 * short transactions. query runs caller-supplied Cypher and walks each returned value through
 * analyzeResult to build either one merged model or one model per path. It then resolves each
 * node's parent with a nested query.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core.util.CoreEmbeddedUtil;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseBuilder;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.index.Index;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.convert.Wrappers;

/**
 * SOAP endpoint implementing CoreGov; the constructor opens the database, so an instance must
 * exist before any operation and shutdown must be called to release the store.
 */
@WebService(serviceName = "core_gov", portName = "core_govSOAP", targetNamespace = "http://www.emac.gind.fr/gov/core_gov/", wsdlLocation = "classpath:wsdl/core-gov.wsdl", endpointInterface = "fr.gind.emac.gov.core_gov.CoreGov")
public class CoreGovEmbeddedImpl extends AbstractCoreGov implements CoreGov {

    /**
     * Relative path, so the store lands under whatever directory the process was started from.
     */
    public static final String NEO4J_DB_PATH = "./target/neo4j-db/";

    private static final Logger LOG = LoggerFactory.getLogger(CoreGovEmbeddedImpl.class.getName());

    /**
     * Single embedded database shared by every operation; assigned once in the constructor.
     */
    private GraphDatabaseService graphDb = null;

    /**
     * Legacy node index named "nodes", keyed by "modelNodeId" holding the composite id; findNode
     * and getNode read it, createAndIndexNode and removeNode write it.
     */
    private Index<Node> nodeIndex;

    /**
     * Legacy relationship index named "relationships", keyed by "modelEdgeId"; the edge operations
     * rely on it as their only lookup path.
     */
    private Index<Relationship> edgeIndex;

    /**
     * The context map is accepted but not read here; construction fails with an exception if the
     * database cannot be opened.
     */
    public CoreGovEmbeddedImpl(Map<String, Object> context) throws Exception {
        File neo4jDirectory = new File(NEO4J_DB_PATH);
        // Creates any missing parent directories so the embedded builder finds an existing folder.
        neo4jDirectory.mkdirs();

        GraphDatabaseBuilder builder = new GraphDatabaseFactory().newEmbeddedDatabaseBuilder(neo4jDirectory);
        // Reads settings from a "neo4j.properties" resource on the thread's context class loader.
        builder.loadPropertiesFromURL(Thread.currentThread().getContextClassLoader().getResource("neo4j.properties"));
        graphDb = builder.newGraphDatabase();
        // Registers a JVM shutdown hook so the store is closed even when shutdown() is never
        // called.
        CoreEmbeddedUtil.registerShutdownHook(graphDb);

        // Index handles must be obtained inside a transaction; forNodes and forRelationships
        // create the index on first use and return the existing one afterwards.
        try (Transaction tx = graphDb.beginTx()) {
            nodeIndex = graphDb.index().forNodes("nodes");
            edgeIndex = graphDb.index().forRelationships("relationships");
            tx.success();
        }
    }

    @Override
    public void shutdown() {
        // Closes the embedded database; later calls on this instance will then fail in Neo4j.
        graphDb.shutdown();
    }

    public GraphDatabaseService getGraphDb() {
        return graphDb;
    }

    /**
     * Creates a node, stores the composite id as property "modelNodeId" and indexes it under the
     * same key. Index and property must stay in step, because lookups use the index first. The
     * caller must already hold an open transaction.
     */
    public Node createAndIndexNode(String modelNodeId) {
        Node node = graphDb.createNode();
        node.setProperty("modelNodeId", modelNodeId);
        nodeIndex.add(node, "modelNodeId", modelNodeId);
        return node;
    }

    /**
     * Creates a relationship from source to target whose Neo4j type name is the given string, then
     * records and indexes its composite id. Must run inside the caller's transaction.
     */
    public Relationship createAndIndexEdge(String modelEdgeId, final String type, Node source, Node target) {
        // Only checked when the JVM runs with assertions enabled; otherwise a null type reaches
        // Neo4j unchecked.
        assert type != null : "Type cannot be null!!!";
        // An anonymous RelationshipType is enough here, because Neo4j identifies relationship
        // types by name() alone.
        Relationship relation = source.createRelationshipTo(target, new RelationshipType() {
            @Override
            public String name() {
                return type;
            }
        });
        // Property and index entry share the key "modelEdgeId", so edge lookups and the recorded
        // id agree.
        relation.setProperty("modelEdgeId", modelEdgeId);
        edgeIndex.add(relation, "modelEdgeId", modelEdgeId);
        return relation;
    }

    @Override
    public synchronized GJaxbQueryResponse query(GJaxbQuery parameters) throws QueryFault {
        LOG.debug("Executing operation query");
        GJaxbQueryResponse res = new GJaxbQueryResponse();
        try {
            String collaborationName = null;
            String knowledgeSpaceName = null;

            // Without a selected knowledge space both names stay null, which makes addNodeToModel
            // and addEdgeToModel accept every id.
            if (parameters.getSelectedKnowledgeSpace() != null) {
                collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
                knowledgeSpaceName = parameters.getSelectedKnowledgeSpace().getKnowledgeName();
            }

            GJaxbGenericModel model = new GJaxbGenericModel();
            Result result = null;
            try (Transaction tx = graphDb.beginTx()) {
                String query = parameters.getQuery();
                // Flattens newlines and tabs to spaces so a multi-line query runs as one line.
                query = query.replaceAll("\\n", " ").replaceAll("\\t", " ").replaceAll("////'", "\"");
                result = graphDb.execute(query);
                // Neo4j internal ids already added; shared across all rows and columns so a node
                // or edge seen in an earlier row is not converted again.
                List<Long> nodeIds = new ArrayList<>();
                List<Long> edgeIds = new ArrayList<>();
                while (result.hasNext()) {
                    Map<String, Object> map = result.next();
                    for (Map.Entry<String, Object> obj : map.entrySet()) {
                        // Each column of each row is analysed on its own; the column name is
                        // passed so scalar values can become named global properties.
                        analyzeResult(obj.getValue(), model, nodeIds, edgeIds, collaborationName, knowledgeSpaceName, parameters, res, obj.getKey());
                    }
                }
                LOG.debug("query: \n" + query);
                LOG.debug("number of node result for query : " + query + " => " + nodeIds.size());
                LOG.debug("number of edge result for query : " + query + " => " + edgeIds.size());
                tx.success();
            }

            // A Single result is only set when something was collected; globalProperties may exist
            // but be empty, which is why its size is checked as well.
            if (model.getNode().size() > 0 || model.getEdge().size() > 0
                    || (model.getGlobalProperties() != null && model.getGlobalProperties().getProperty().size() > 0)) {
                res.setSingle(new GJaxbQueryResponse.Single());
                res.getSingle().setGenericModel(model);

                // For every collected node, issues a second query for an incoming relationship
                // whose "type" property is 'isParentOf' and attaches the first parent returned.
                for (GJaxbNode gnode : model.getNode()) {
                    try (Transaction tx = graphDb.beginTx()) {
                        GJaxbQuery q = new GJaxbQuery();
                        // The node id is re-composed with the collaboration and knowledge names,
                        // then escaped before being spliced into the Cypher literal.
                        q.setQuery("match (n1)-[r {type: 'isParentOf'}]->(n2 {modelNodeId: '" + escapeCypherString(CoreEmbeddedUtil.createIdUsingCollaboration(gnode.getId().trim(), collaborationName, knowledgeSpaceName)) + "'}) return n1, r");
                        q.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
                        // Recursive call; since it returns nodes of its own, those nodes get their
                        // parents resolved too, so the whole ancestor chain is filled in.
                        GJaxbQueryResponse qres = query(q);
                        if (qres.getSingle() != null) {
                            List<GJaxbNode> parentsNode = qres.getSingle().getGenericModel().getNode();
                            if (parentsNode != null && !parentsNode.isEmpty()) {
                                // Only the first parent in the result is kept, even if several
                                // nodes match.
                                gnode.setParentNode(parentsNode.get(0));
                            }
                        }
                        tx.success();
                    }
                }
            }
            return res;
        } catch (Throwable e) {
            e.printStackTrace();
            LOG.error(e.getMessage(), e);
            throw new QueryFault(e.getMessage(), e);
        }
    }

    /**
     * Dispatches one result value by its runtime type. Nodes and relationships go into the shared
     * model. A Path builds a separate model inside res.multiple. A Scala sequence contributes only
     * its relationships. A Java List is walked recursively. Any other non-null value becomes a
     * string global property named by the column.
     */
    private void analyzeResult(Object obj, GJaxbGenericModel model, List<Long> nodeIds, List<Long> edgeIds, String collaborationName, String knowledgeSpaceName, GJaxbQuery parameters, GJaxbQueryResponse res, String propName) throws Exception {
        if (obj instanceof Node) {
            // Deduplicates on the Neo4j internal id, not the model id.
            if (!nodeIds.contains(((Node) obj).getId())) {
                GJaxbNode jaxbNode = CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode((Node) obj, parameters.getViewName(), collaborationName, knowledgeSpaceName);
                addNodeToModel(collaborationName, knowledgeSpaceName, model, nodeIds, jaxbNode, (Node) obj);
            }
        } else if (obj instanceof Relationship) {
            if (!edgeIds.contains(((Relationship) obj).getId())) {
                GJaxbEdge jaxbEdge = CoreEmbeddedUtil.createGJaxbEdgeFromNeo4JRelationship((Relationship) obj, parameters.getViewName(), collaborationName, knowledgeSpaceName);
                addEdgeToModel(collaborationName, knowledgeSpaceName, model, edgeIds, jaxbEdge, (Relationship) obj);
            }
        } else if (obj instanceof Path) {
            Path path = (Path) obj;
            if (res.getMultiple() == null) {
                res.setMultiple(new GJaxbQueryResponse.Multiple());
            }
            GJaxbGenericModel p = new GJaxbGenericModel();
            boolean first = true;

            for (Relationship relation : path.relationships()) {
                GJaxbNode source = CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode(relation.getStartNode(), parameters.getViewName(), collaborationName, knowledgeSpaceName);
                // Marks the start node of the first relationship with property firstInPath=true.
                // For a path a->b->c, a gets the flag and b and c do not. A path with no
                // relationships adds an empty model.
                if (first) {
                    GJaxbProperty prop = GenericModelHelper.createProperty("firstInPath", String.valueOf(first));
                    source.getProperty().add(prop);
                    first = false;
                }
                addNodeToModel(collaborationName, knowledgeSpaceName, p, nodeIds, source, relation.getStartNode());

                GJaxbNode target = CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode(relation.getEndNode(), parameters.getViewName(), collaborationName, knowledgeSpaceName);
                addNodeToModel(collaborationName, knowledgeSpaceName, p, nodeIds, target, relation.getEndNode());

                GJaxbEdge jaxbEdge = CoreEmbeddedUtil.createGJaxbEdgeFromNeo4JRelationship(relation, parameters.getViewName(), collaborationName, knowledgeSpaceName);
                addEdgeToModel(collaborationName, knowledgeSpaceName, p, edgeIds, jaxbEdge, relation);
            }
            res.getMultiple().getGenericModel().add(p);
        } else if (obj instanceof Wrappers.SeqWrapper) {
            Wrappers.SeqWrapper seq = (Wrappers.SeqWrapper) obj;
            for (Wrappers.IteratorWrapper it = (Wrappers.IteratorWrapper) seq.iterator(); it.hasNext(); ) {
                Object elmt = it.next();
                if (elmt instanceof Relationship && !edgeIds.contains(((Relationship) elmt).getId())
                        && !((Relationship) elmt).getType().name().equals("isParentOf")) {
                    GJaxbEdge jaxbEdge = CoreEmbeddedUtil.createGJaxbEdgeFromNeo4JRelationship((Relationship) elmt, parameters.getViewName(), collaborationName, knowledgeSpaceName);
                    addEdgeToModel(collaborationName, knowledgeSpaceName, model, edgeIds, jaxbEdge, (Relationship) elmt);
                }
            }
        } else if (obj instanceof List) {
            List<Object> resps = (List) obj;
            for (Object r : resps) {
                // Elements are analysed with a null column name, so scalar elements would become
                // global properties with a null name.
                analyzeResult(r, model, nodeIds, edgeIds, collaborationName, knowledgeSpaceName, parameters, res, null);
            }
        } else {
            // The container is created before the null check, so a null value leaves an empty
            // globalProperties; the size check in query handles that.
            if (model.getGlobalProperties() == null) {
                model.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
            }
            if (obj != null) {
                model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty(propName, obj.toString()));
            }
        }
    }

    /**
     * Adds an edge unless an equal one is already in the model (equality as defined by the JAXB
     * class). With a collaboration name set, only ids free of "_c__" and "_k__" are accepted. With
     * both names null every edge is accepted. With only the knowledge name set, nothing is added.
     */
    private void addEdgeToModel(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model,
                                List<Long> edgeIds, GJaxbEdge jaxbEdge, Relationship relationship) {
        if (!model.getEdge().contains(jaxbEdge)) {
            if (collaborationName != null && jaxbEdge.getId() != null && !jaxbEdge.getId().contains("_c__") && !jaxbEdge.getId().contains("_k__")) {
                model.getEdge().add(jaxbEdge);
                // Records the Neo4j id only when the edge was really added, keeping
                // nodeIds/edgeIds consistent with the model's content.
                edgeIds.add(relationship.getId());
            } else if (collaborationName == null && knowledgeSpaceName == null) {
                model.getEdge().add(jaxbEdge);
                edgeIds.add(relationship.getId());
            }
        }
    }

    /**
     * Same acceptance rules as addEdgeToModel, applied to nodes: equality check, then the
     * collaboration filter on the id markers or acceptance when both names are null.
     */
    private void addNodeToModel(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model,
                                List<Long> nodeIds, GJaxbNode jaxbNode, Node node) {
        if (!model.getNode().contains(jaxbNode)) {
            if (collaborationName != null && jaxbNode.getId() != null && !jaxbNode.getId().contains("_c__") && !jaxbNode.getId().contains("_k__")) {
                model.getNode().add(jaxbNode);
                nodeIds.add(node.getId());
            } else if (collaborationName == null && knowledgeSpaceName == null) {
                model.getNode().add(jaxbNode);
                nodeIds.add(node.getId());
            }
        }
    }

    @Override
    public GJaxbAddNodeResponse addNode(GJaxbAddNode parameters) throws AddNodeFault {
        GJaxbAddNodeResponse res = new GJaxbAddNodeResponse();
        GJaxbNode model = parameters.getNode();
        try {
            // An empty selection stands in for a missing one, so the getters below return null
            // names instead of throwing.
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }
            if (model != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    Node node = createAndIndexNode(
                            CoreEmbeddedUtil.createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                    // The collaboration and knowledge names are appended to the caller's label
                    // list before the labels are applied to the node.
                    parameters.getLabel().add(parameters.getSelectedKnowledgeSpace().getCollaborationName());
                    parameters.getLabel().add(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                    CoreEmbeddedUtil.updateNeo4JNodeFromGJaxbNode(node, model, parameters.getViewName(), parameters.getLabel());
                    tx.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new AddNodeFault(e.getMessage(), e);
                }
                // Runs after the node's transaction has closed, with the raw model id rather than
                // the composite one, plus the names needed to compose ids.
                createParent(parameters.getParentNodeId(), model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName(), parameters.getViewName());
                // Returns the caller's model id, not the composite id stored in the graph.
                res.setId(String.valueOf(model.getId()));
            }
            return res;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new AddNodeFault(e.getMessage(), e);
        }
    }

    @Override
    public GJaxbUpdateEdgeResponse updateEdge(GJaxbUpdateEdge parameters) throws UpdateEdgeFault {
        GJaxbUpdateEdgeResponse res = new GJaxbUpdateEdgeResponse();
        try {
            GJaxbEdge model = parameters.getEdge();
            try {
                if (parameters.getSelectedKnowledgeSpace() == null) {
                    parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                }
                if (model != null) {
                    // Index-only lookup; unlike nodes there is no Cypher fallback for edges.
                    Relationship foundRelation = findRelationship(
                            CoreEmbeddedUtil.createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                    if ((foundRelation == null) && parameters.isCreateIfNotExist()) {
                        // addEdge re-composes the source and target ids itself, so the raw ids
                        // from the request are passed on unchanged.
                        GJaxbAddEdge addEdge = new GJaxbAddEdge();
                        addEdge.setEdge(model);
                        addEdge.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
                        addEdge.setSourceNodeId(parameters.getSourceNodeId());
                        addEdge.setTargetNodeId(parameters.getTargetNodeId());
                        addEdge.setViewName(parameters.getViewName());
                        addEdge(addEdge);
                    } else if (foundRelation != null) {
                        // The update gets its own transaction because findRelationship has already
                        // closed the one used for the lookup.
                        try (Transaction tx = graphDb.beginTx()) {
                            CoreEmbeddedUtil.updateNeo4JEdgeFromGJaxbEdge(foundRelation, model, parameters.getViewName());
                            tx.success();
                        }
                    }
                    res.setId(String.valueOf(model.getId()));
                }
            } catch (Exception e) {
                // Inner faults are wrapped here and wrapped again by the outer catch, so callers
                // see an UpdateEdgeFault whose cause is another UpdateEdgeFault.
                throw new UpdateEdgeFault(e.getMessage(), e);
            }
            return res;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new UpdateEdgeFault(e.getMessage(), e);
        }
    }

    @Override
    public GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) throws UpdateNodeFault {
        GJaxbUpdateNodeResponse res = new GJaxbUpdateNodeResponse();
        GJaxbNode model = parameters.getNode();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }
            if (model != null) {
                Node foundNode = null;
                if (model.getId() != null) {
                    // findNode tries the index and then a Cypher property match, so nodes missing
                    // from the index are still found.
                    foundNode = findNode(
                            CoreEmbeddedUtil.createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                }
                if (foundNode == null && parameters.isCreateIfNotExist()) {
                    GJaxbAddNode addNode = new GJaxbAddNode();
                    addNode.setNode(model);
                    addNode.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
                    // Labels are copied into the add request; addNode then appends the
                    // collaboration and knowledge names itself.
                    addNode.getLabel().addAll(parameters.getLabel());
                    addNode.setViewName(parameters.getViewName());
                    addNode(addNode);
                } else if (foundNode != null) {
                    try (Transaction tx = graphDb.beginTx()) {
                        try {
                            CoreEmbeddedUtil.updateNeo4JNodeFromGJaxbNode(foundNode, model, parameters.getViewName(), parameters.getLabel());
                            tx.success();
                        } catch (Exception e1) {
                            LOG.error("Error to update node: " + parameters.getNode().getId() + " => " + e1.getMessage(), e1);
                            throw e1;
                        }
                    }
                }
                res.setId(String.valueOf(model.getId()));
                // createParent runs whether the node was updated, created, or neither.
                createParent(parameters.getParentNodeId(), model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName(), parameters.getViewName());
            }
            return res;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new UpdateNodeFault(e.getMessage(), e);
        }
    }

    @Override
    public GJaxbRemoveEdgeResponse removeEdge(GJaxbRemoveEdge parameters) throws RemoveEdgeFault {
        GJaxbRemoveEdgeResponse res = new GJaxbRemoveEdgeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }
            String id = CoreEmbeddedUtil.createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            if (id != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    // getSingle yields null when the index has no entry for the id.
                    Relationship foundRelation = edgeIndex.get("modelEdgeId", id).getSingle();
                    if (foundRelation != null) {
                        GJaxbEdge model = CoreEmbeddedUtil.createGJaxbEdgeFromNeo4JRelationship(
                                foundRelation, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()
                        );
                        res.setEdge(model);

                        // Endpoint nodes are re-resolved through findNode using their stored
                        // modelNodeId, which opens nested transactions inside this one.
                        Node sourceNode = findNode((String) foundRelation.getStartNode().getProperty("modelNodeId"));
                        model.setSource(
                                CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode(sourceNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                        res.setSourceNode(new GJaxbRemoveEdgeResponse.SourceNode());
                        res.getSourceNode().setNode(model.getSource());

                        Node targetNode = findNode((String) foundRelation.getEndNode().getProperty("modelNodeId"));
                        model.setTarget(CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode(targetNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                        res.setTargetNode(new GJaxbRemoveEdgeResponse.TargetNode());
                        res.getTargetNode().setNode(model.getTarget());

                        // The relationship is deleted first, then dropped from the index. An
                        // IllegalStateException, for example from an already deleted relationship,
                        // is only logged, and the transaction still commits.
                        try {
                            foundRelation.delete();
                            edgeIndex.remove(foundRelation);
                        } catch (IllegalStateException e) {
                            LOG.warn(e.getMessage());
                        }
                        tx.success();
                    }
                } catch (Exception e) {
                    throw new RemoveEdgeFault(e.getMessage(), e);
                }
            }
            return res;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RemoveEdgeFault(e.getMessage(), e);
        }
    }

    @Override
    public GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode parameters) throws RemoveNodeFault {
        GJaxbRemoveNodeResponse res = new GJaxbRemoveNodeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }
            String id = CoreEmbeddedUtil.createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            if (id != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    Node foundNode = nodeIndex.get("modelNodeId", id).getSingle();
                    if (foundNode != null) {
                        GJaxbNode model = CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode(foundNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                        res.setNode(model);

                        // Every attached relationship, in either direction, is deleted and
                        // unindexed first, because Neo4j cannot delete a node that still has
                        // relationships.
                        foundNode.getRelationships().forEach(relation -> {
                            relation.delete();
                            edgeIndex.remove(relation);
                        });
                        foundNode.delete();
                        nodeIndex.remove(foundNode);
                        tx.success();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RemoveNodeFault(e.getMessage(), e);
                }
            }
            return res;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RemoveNodeFault(e.getMessage(), e);
        }
    }

    @Override
    public GJaxbAddEdgeResponse addEdge(GJaxbAddEdge parameters) throws AddEdgeFault {
        GJaxbAddEdgeResponse res = new GJaxbAddEdgeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }
            GJaxbEdge model = parameters.getEdge();
            if (model != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    // At least one endpoint id is required. The fault thrown here is caught below
                    // and re-wrapped as the cause of a new AddEdgeFault.
                    if (parameters.getSourceNodeId() == null && parameters.getTargetNodeId() == null) {
                        throw new AddEdgeFault("Source and target node cannot be null at the same time!!!");
                    }
                    Node source = null;
                    // A missing id leaves its endpoint null, and findNode also returns null for an
                    // unknown id; createAndIndexEdge receives that value as is.
                    if (parameters.getSourceNodeId() != null) {
                        source = findNode(CoreEmbeddedUtil.createIdUsingCollaboration(parameters.getSourceNodeId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                    }
                    Node target = null;
                    if (parameters.getTargetNodeId() != null) {
                        target = findNode(CoreEmbeddedUtil.createIdUsingCollaboration(parameters.getTargetNodeId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                    }
                    // The relationship type name is the model type's toString(), so stored types
                    // follow that enum or object's text form.
                    Relationship relation = createAndIndexEdge(
                            CoreEmbeddedUtil.createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()), model.getType().toString(), source, target
                    );
                    CoreEmbeddedUtil.updateNeo4JEdgeFromGJaxbEdge(relation, model, parameters.getViewName());

                    tx.success();
                } catch (Exception e) {
                    throw new AddEdgeFault(e.getMessage(), e);
                }
                res.setId(String.valueOf(model.getId()));
            }
            return res;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new AddEdgeFault(e.getMessage(), e);
        }
    }

    /**
     * Resolves a composite id to a node. The index is tried first; if it has no entry, a
     * parameterised Cypher match on the modelNodeId property is run. Returns null when neither
     * finds one.
     */
    private Node findNode(String id) {
        Node foundNode = null;
        try (Transaction tx = graphDb.beginTx()) {
            foundNode = nodeIndex.get("modelNodeId", id).getSingle();
            tx.success();
        }

        // not in the index: fall back to a Cypher lookup, keeping the first node found
        if (foundNode == null) {
            try (Transaction tx = graphDb.beginTx()) {
                // Uses the {id} parameter form instead of concatenation, so the id needs no
                // escaping.
                Result result = graphDb.execute("match (n { modelNodeId: {id} }) return n",
                        Collections.<String, Object>singletonMap("id", id));

                // The labelled break leaves both the column loop and the row loop at the first
                // Node value; if several nodes share the id, the first row returned wins.
                resultLoop:
                while (result.hasNext()) {
                    Map<String, Object> map = result.next();
                    for (Map.Entry<String, Object> obj : map.entrySet()) {
                        if (obj.getValue() instanceof Node) {
                            foundNode = (Node) obj.getValue();
                            break resultLoop;
                        }
                    }
                }
                tx.success();
            }
        }

        return foundNode;
    }

    /**
     * Index-only lookup of a relationship by composite id; returns null when the index has no
     * entry.
     */
    private Relationship findRelationship(String id) {
        Relationship foundRelation = null;
        try (Transaction tx = graphDb.beginTx()) {
            foundRelation = edgeIndex.get("modelEdgeId", id).getSingle();
            tx.success();
        }
        return foundRelation;
    }

    @Override
    public GJaxbGetEdgeResponse getEdge(GJaxbGetEdge parameters) throws GetEdgeFault {
        GJaxbGetEdgeResponse res = new GJaxbGetEdgeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            String id = CoreEmbeddedUtil.createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            if (id != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    Relationship foundRelation = edgeIndex.get("modelEdgeId", id).getSingle();
                    // tx.success() only marks the outcome; the transaction stays open until the
                    // try block ends, so the reads below still run inside it.
                    tx.success();

                    if (foundRelation != null) {
                        GJaxbEdge model = CoreEmbeddedUtil.createGJaxbEdgeFromNeo4JRelationship(
                                foundRelation, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()
                        );
                        res.setEdge(model);

                        Node sourceNode = findNode((String) foundRelation.getStartNode().getProperty("modelNodeId"));
                        model.setSource(
                                CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode(sourceNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                        res.setSourceNode(new GJaxbGetEdgeResponse.SourceNode());
                        res.getSourceNode().setNode(model.getSource());

                        Node targetNode = findNode((String) foundRelation.getEndNode().getProperty("modelNodeId"));
                        model.setTarget(CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode(targetNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
                        res.setTargetNode(new GJaxbGetEdgeResponse.TargetNode());
                        res.getTargetNode().setNode(model.getTarget());
                    }
                } catch (Exception e) {
                    throw new GetEdgeFault(e.getMessage(), e);
                }
            }
            return res;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new GetEdgeFault(e.getMessage(), e);
        }
    }

    @Override
    public GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws GetNodeFault {
        LOG.debug("Executing operation getNode");
        GJaxbGetNodeResponse res = new GJaxbGetNodeResponse();
        try {
            if (parameters.getSelectedKnowledgeSpace() == null) {
                parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            String id = CoreEmbeddedUtil.createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
            if (id != null) {
                try (Transaction tx = graphDb.beginTx()) {
                    Node foundNode = nodeIndex.get("modelNodeId", id).getSingle();
                    tx.success();

                    if (foundNode != null) {
                        GJaxbNode model = CoreEmbeddedUtil.createGJaxbNodeFromNeo4JNode(foundNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
                        res.setNode(model);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new GetNodeFault(e.getMessage(), e);
                }
            }
            return res;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new GetNodeFault(e.getMessage(), e);
        }
    }

}
