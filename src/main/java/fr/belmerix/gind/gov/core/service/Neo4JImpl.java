/*
 * Answers Cypher queries sent through a SOAP web service and returns the matching graph as a JSON
 * string holding "nodes" and "edges" arrays. The query call picks one of two paths from the
 * runtime type of the core object: an embedded graph database run inside a transaction, or a
 * remote driver. Both paths clean the query text, walk every column of every result row, keep the
 * nodes, relationships and path members whose labels match the selected collaboration and
 * knowledge space, and drop repeats by their "id" field. The embedded path can instead stop early
 * and return a single long value.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core.util.CoreRemoteUtil;
import fr.belmerix.gind.gov.core.util.Neo4JEmbeddedUtil;
import fr.belmerix.gind.gov.core.util.Neo4JRemoteUtil;
import fr.belmerix.gind.neo4j.GJaxbQuery;
import fr.belmerix.gind.neo4j.GJaxbQueryResponse;
import fr.gind.emac.gov.core_gov.CoreGov;
import fr.gind.emac.neo4j.Neo4J;
import fr.gind.emac.neo4j.QueryFault;

import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.driver.v1.Driver;
import org.neo4j.driver.v1.Record;
import org.neo4j.driver.v1.StatementResult;
import org.neo4j.driver.v1.Value;
import org.neo4j.driver.v1.types.Node;
import org.neo4j.driver.v1.types.Path;
import org.neo4j.driver.v1.types.Relationship;
import org.neo4j.driver.v1.util.Pair;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.convert.Wrappers;

/**
 * Published as a JAX-WS endpoint whose operations come from the Neo4J interface and the WSDL on
 * the classpath.
 */
@WebService(serviceName = "neo4jService", portName = "neo4jSOAPEndpoint", targetNamespace = "http://www.emac.gind.fr/neo4j/", wsdlLocation = "classpath:wsdl/neo4j.wsdl", endpointInterface = "fr.gind.emac.neo4j.Neo4J")
public class Neo4JImpl implements Neo4J {

    private static final Logger LOG = LoggerFactory.getLogger(Neo4JImpl.class.getName());

    /**
     * Backend set at construction. Its concrete class decides which query path runs, so it must be
     * a CoreGovEmbeddedImpl or a CoreGovRemoteImpl, because every other type is cast to the remote
     * one.
     */
    private CoreGov core = null;

    public Neo4JImpl(CoreGov core) throws Exception {
        this.core = core;
    }

    @Override
    public GJaxbQueryResponse query(GJaxbQuery parameters) throws QueryFault {
        // The choice is made per call from the core's class and not from the request, so one
        // instance always uses the same path.
        if (core instanceof CoreGovEmbeddedImpl) {
            return embeddedQuery(parameters);
        } else {
            return remoteQuery(parameters);
        }
    }

    private GJaxbQueryResponse remoteQuery(GJaxbQuery parameters) throws QueryFault {
        LOG.debug("Executing operation query");
        // The cast happens before the try block, so a core of the wrong type surfaces as a
        // ClassCastException and not as a QueryFault.
        Driver driver = ((CoreGovRemoteImpl) core).getDriver();
        JSONArray nodes = new JSONArray();
        JSONArray edges = new JSONArray();
        try {
            String collaborationName = null;
            String knowledgeSpaceName = null;
            if (parameters.getSelectedKnowledgeSpace() != null) {
                collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
                knowledgeSpaceName = parameters.getSelectedKnowledgeSpace().getKnowledgeName();
            }

            // Blank names become null. Here the literal string "null" is kept as a label name,
            // while the embedded path turns it into null.
            if (collaborationName != null && collaborationName.trim().isEmpty()) {
                collaborationName = null;
            }
            if (knowledgeSpaceName != null && knowledgeSpaceName.trim().isEmpty()) {
                knowledgeSpaceName = null;
            }
            String query = parameters.getQuery();
            // Newlines and tabs become spaces, and the regex "////'" (four slashes and then a
            // single quote) is replaced by a double quote.
            query = query.replaceAll("\\n", " ").replaceAll("\\t", " ").replaceAll("////'", "\"");
            StatementResult result = CoreGovRemoteImpl.execute(driver, query);

            // These count only the items actually added, so they end equal to the array lengths.
            // They are used only in the debug logs.
            int cptNode = 0;
            int cptEdge = 0;

            while (result.hasNext()) {
                Record record = result.next();

                // Each column of a record is handled on its own, so a row that returns a node, a
                // relationship and a path adds all three.
                for (Pair<String, Value> obj : record.fields()) {
                    if (CoreRemoteUtil.isNode(obj.value())) {
                        Node node = obj.value().asNode();
                        // A node is kept only when both label checks pass. What a null name does
                        // in hasLabel is decided by Neo4JRemoteUtil.
                        if (Neo4JRemoteUtil.hasLabel(node, collaborationName) && Neo4JRemoteUtil.hasLabel(node, knowledgeSpaceName)) {
                            JSONObject jsonNode = Neo4JRemoteUtil.createJSONFromNode(node);
                            if (!contains(jsonNode, nodes)) {
                                nodes.put(jsonNode);
                                cptNode++;
                            }
                        }
                    } else if (CoreRemoteUtil.isRelationship(obj.value())) {
                        Relationship relationship = obj.value().asRelationship();
                        // A relationship passes when its source or target carries each label. The
                        // two checks may be met by different endpoints.
                        if (Neo4JRemoteUtil.hasSourceOrTargetNodeWithLabel((CoreGovRemoteImpl) core,
                                relationship, collaborationName)
                                && Neo4JRemoteUtil.hasSourceOrTargetNodeWithLabel((CoreGovRemoteImpl) core,
                                relationship, knowledgeSpaceName)) {
                            JSONObject jsonRelation = Neo4JRemoteUtil.createJSONFromRelationShip(relationship);
                            if (!contains(jsonRelation, edges)) {
                                edges.put(jsonRelation);
                                cptEdge++;
                            }
                        }
                    } else if (CoreRemoteUtil.isPath(obj.value())) {
                        Path path = obj.value().asPath();
                        // Each endpoint of a path relationship is fetched again by id through the
                        // core and filtered on its own. The edge is still added when neither
                        // endpoint passes.
                        for (Relationship relation : path.relationships()) {
                            if (Neo4JRemoteUtil.hasSourceOrTargetNodeWithLabel((CoreGovRemoteImpl) core, relation, collaborationName)
                                    && Neo4JRemoteUtil.hasSourceOrTargetNodeWithLabel((CoreGovRemoteImpl) core, relation, knowledgeSpaceName)) {
                                Node sourceNode = ((CoreGovRemoteImpl) core).getNeo4jNodeByID(relation.startNodeId());
                                if (Neo4JRemoteUtil.hasLabel(sourceNode, collaborationName) && Neo4JRemoteUtil.hasLabel(sourceNode, knowledgeSpaceName)) {
                                    JSONObject jsonNode = Neo4JRemoteUtil.createJSONFromNode(sourceNode);
                                    if (!contains(jsonNode, nodes)) {
                                        nodes.put(jsonNode);
                                        cptNode++;
                                    }
                                }
                                Node targetNode = ((CoreGovRemoteImpl) core).getNeo4jNodeByID(relation.endNodeId());
                                if (Neo4JRemoteUtil.hasLabel(targetNode, collaborationName) && Neo4JRemoteUtil.hasLabel(targetNode, knowledgeSpaceName)) {
                                    JSONObject jsonNode = Neo4JRemoteUtil.createJSONFromNode(targetNode);
                                    if (!contains(jsonNode, nodes)) {
                                        nodes.put(jsonNode);
                                        cptNode++;
                                    }
                                }
                                JSONObject jsonRelation = Neo4JRemoteUtil.createJSONFromRelationShip(relation);
                                if (!contains(jsonRelation, edges)) {
                                    edges.put(jsonRelation);
                                    cptEdge++;
                                }
                            }
                        }
                    } else {
                        // One value of an unhandled type aborts the whole query. The catch below
                        // turns this into a QueryFault.
                        throw new Exception("Type unknown: " + obj.value().getClass());
                    }
                }
            }
            LOG.debug("query: \n" + query);
            LOG.debug("number of node result for query : " + query + " => " + cptNode);
            LOG.debug("number of edge result for query : " + query + " => " + cptEdge);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new QueryFault(e.getMessage(), e);
        }

        // Response shape: {"nodes":[...],"edges":[...]}, with each element built by the util's
        // createJSON methods.
        JSONObject res = new JSONObject();
        res.put("nodes", nodes);
        res.put("edges", edges);
        GJaxbQueryResponse response = new GJaxbQueryResponse();
        response.setJsonResponse(res.toString());
        return response;
    }

    private GJaxbQueryResponse embeddedQuery(GJaxbQuery parameters) throws QueryFault {
        LOG.debug("Executing operation query");

        GraphDatabaseService graphDb = ((CoreGovEmbeddedImpl) core).getGraphDb();
        JSONArray nodes = new JSONArray();
        JSONArray edges = new JSONArray();
        try {
            String collaborationName = null;
            String knowledgeSpaceName = null;
            if (parameters.getSelectedKnowledgeSpace() != null) {
                collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
                knowledgeSpaceName = parameters.getSelectedKnowledgeSpace().getKnowledgeName();
            }

            // && binds tighter than ||, so the test reads (not null and blank) or equals "null".
            // For example, "  " and "null" both become null, while "Team" is kept.
            if (collaborationName != null && collaborationName.trim().isEmpty() || "null".equals(collaborationName)) {
                collaborationName = null;
            }
            if (knowledgeSpaceName != null && knowledgeSpaceName.trim().isEmpty() || "null".equals(knowledgeSpaceName)) {
                knowledgeSpaceName = null;
            }
            // The result is read fully inside the transaction because node and relationship
            // objects are accessed while it is still open.
            try (Transaction tx = graphDb.beginTx()) {

                String query = parameters.getQuery();
                query = query.replaceAll("\\n", " ").replaceAll("\\t", " ").replaceAll("////'", "\"");
                Result result = graphDb.execute(query);

                while (result.hasNext()) {
                    Map<String, Object> map = result.next();

                    for (Map.Entry<String, Object> obj : map.entrySet()) {
                        // Null columns, as an OPTIONAL MATCH can produce, are logged and skipped
                        // and do not fail the query.
                        if (obj.getValue() != null) {
                            // A non-null response means a Long was found. It is returned at once,
                            // the nodes and edges gathered so far are dropped, and the transaction
                            // closes without success() being called.
                            GJaxbQueryResponse response = analyzeResult(obj.getValue(), nodes, edges, collaborationName, knowledgeSpaceName);
                            if (response != null) {
                                return response;
                            }
                        } else {
                            LOG.warn("obj.getValue() is null");
                        }
                    }
                }
                LOG.debug("query: \n" + query);
                LOG.debug("number of node result for query : " + query + " => " + nodes.length());
                LOG.debug("number of edge result for query : " + query + " => " + edges.length());
                // Marks the transaction successful just before try-with-resources closes it.
                tx.success();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new QueryFault(e.getMessage(), e);
        }

        JSONObject res = new JSONObject();
        res.put("nodes", nodes);
        res.put("edges", edges);
        GJaxbQueryResponse response = new GJaxbQueryResponse();
        response.setJsonResponse(res.toString());
        return response;
    }

    /**
     * Adds matching graph items to the caller's shared arrays and returns null. It returns a
     * response only when a Long is met, directly or inside a List, which ends the whole query.
     */
    private GJaxbQueryResponse analyzeResult(Object obj, JSONArray nodes, JSONArray edges, String collaborationName, String knowledgeSpaceName) throws Exception {
        if (obj instanceof org.neo4j.graphdb.Node) {
            // By precedence this is (collaboration set and labelled, and knowledge space set and
            // labelled) or collaboration null. With collaboration null every node passes whatever
            // the knowledge space is. With collaboration "A" and knowledge space null, no node
            // passes. With "A" and "K", the node needs both labels.
            if (collaborationName != null && Neo4JEmbeddedUtil.hasLabel((org.neo4j.graphdb.Node) obj, collaborationName) && knowledgeSpaceName != null && Neo4JEmbeddedUtil.hasLabel((org.neo4j.graphdb.Node) obj, knowledgeSpaceName) || collaborationName == null) {
                JSONObject jsonNode = Neo4JEmbeddedUtil.createJSONFromNode((org.neo4j.graphdb.Node) obj);
                if (!contains(jsonNode, nodes)) {
                    nodes.put(jsonNode);
                }
            }
        } else if (obj instanceof org.neo4j.graphdb.Relationship) {
            if (collaborationName != null && Neo4JEmbeddedUtil.hasSourceOrTargetNodeWithLabel((org.neo4j.graphdb.Relationship) obj, collaborationName)
                    && knowledgeSpaceName != null && Neo4JEmbeddedUtil.hasSourceOrTargetNodeWithLabel((org.neo4j.graphdb.Relationship) obj, knowledgeSpaceName)
                    || collaborationName == null) {
                JSONObject jsonRelation = Neo4JEmbeddedUtil.createJSONFromRelationShip((org.neo4j.graphdb.Relationship) obj);
                if (!contains(jsonRelation, edges)) {
                    edges.put(jsonRelation);
                }
            }
        } else if (obj instanceof org.neo4j.graphdb.Path) {
            org.neo4j.graphdb.Path path = (org.neo4j.graphdb.Path) obj;
            // Each path relationship is filtered first. Its start and end nodes are then checked
            // on their own against the same rule, and the edge is added even if neither endpoint
            // is.
            for (org.neo4j.graphdb.Relationship relation : path.relationships()) {
                if (collaborationName != null && Neo4JEmbeddedUtil.hasSourceOrTargetNodeWithLabel(relation, collaborationName)
                        && knowledgeSpaceName != null && Neo4JEmbeddedUtil.hasSourceOrTargetNodeWithLabel(relation, knowledgeSpaceName)
                        || collaborationName == null) {

                    if (collaborationName != null && Neo4JEmbeddedUtil.hasLabel(relation.getStartNode(), collaborationName)
                            && knowledgeSpaceName != null && Neo4JEmbeddedUtil.hasLabel(relation.getStartNode(), knowledgeSpaceName)
                            || collaborationName == null) {
                        JSONObject jsonNode = Neo4JEmbeddedUtil.createJSONFromNode(relation.getStartNode());
                        if (!contains(jsonNode, nodes)) {
                            nodes.put(jsonNode);
                        }
                    }

                    if (collaborationName != null && Neo4JEmbeddedUtil.hasLabel(relation.getEndNode(), collaborationName)
                            && knowledgeSpaceName != null && Neo4JEmbeddedUtil.hasLabel(relation.getEndNode(), knowledgeSpaceName)
                            || collaborationName == null) {
                        JSONObject jsonNode = Neo4JEmbeddedUtil.createJSONFromNode(relation.getEndNode());
                        if (!contains(jsonNode, nodes)) {
                            nodes.put(jsonNode);
                        }
                    }

                    JSONObject jsonRelation = Neo4JEmbeddedUtil.createJSONFromRelationShip(relation);
                    if (!contains(jsonRelation, edges)) {
                        edges.put(jsonRelation);
                    }
                }
            }
        } else if (obj instanceof Wrappers.SeqWrapper) {
            Wrappers.SeqWrapper seq = (Wrappers.SeqWrapper) obj;
            Wrappers.IteratorWrapper it = (Wrappers.IteratorWrapper) seq.iterator();
            while (it.hasNext()) {
                Object elmt = it.next();

                if (elmt instanceof org.neo4j.graphdb.Relationship) {
                    if (collaborationName != null && Neo4JEmbeddedUtil.hasSourceOrTargetNodeWithLabel((org.neo4j.graphdb.Relationship) elmt, collaborationName)
                            && knowledgeSpaceName != null && Neo4JEmbeddedUtil.hasSourceOrTargetNodeWithLabel((org.neo4j.graphdb.Relationship) elmt, knowledgeSpaceName)
                            || collaborationName == null) {

                        JSONObject jsonRelation = Neo4JEmbeddedUtil.createJSONFromRelationShip((org.neo4j.graphdb.Relationship) elmt);
                        if (!contains(jsonRelation, edges)) {
                            edges.put(jsonRelation);
                        }
                    }
                } else {
                    throw new Exception("Not implemented for now: " + elmt.getClass());
                }
            }
        } else if (obj instanceof Long) {
            JSONObject res = new JSONObject();
            res.put("long", obj);
            GJaxbQueryResponse response = new GJaxbQueryResponse();
            response.setJsonResponse(res.toString());
            return response;
        } else if (obj instanceof List) {
            // Items are processed in order through recursion, so nested lists work too. The first
            // Long found anywhere wins, and items added before it are left out of the response.
            List<Object> resps = (List<Object>) obj;
            for (Object r : resps) {
                GJaxbQueryResponse response = analyzeResult(r, nodes, edges, collaborationName, knowledgeSpaceName);
                if (response != null) {
                    return response;
                }
            }
        } else {
            // Any other type, such as a String, Double or Map, throws. embeddedQuery catches this
            // and rethrows it as a QueryFault.
            throw new Exception("Type unknown: " + obj.getClass());
        }

        return null;
    }

    /**
     * Linear scan that treats two items as the same when their "id" values are equal under
     * Object.equals, so both ids must have the same boxed type. A missing "id" makes org.json's
     * get throw. Since every add first scans the whole array, the cost grows with the square of
     * the result size.
     */
    private boolean contains(JSONObject jsonNode, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.get("id").equals(jsonNode.get("id"))) {
                return true;
            }
        }
        return false;
    }
}
