/*
 * Convenience layer over the CoreGov graph operations: each helper builds the matching request
 * object, optionally scopes it to a collaboration and knowledge space, calls the operation that
 * subclasses implement, and unwraps the reply. Create and update helpers send the write, then read
 * the element back by the id the reply returns, so callers get the stored form. Query helpers run
 * a query string and pull nodes or edges out of the single generic model in the response.
 * Subclasses supply the operations and the backend's shutdown.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.gind.emac.gov.core_gov.CoreGov;
import fr.gind.emac.gov.core_gov.UpdateEdgeFault;

import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

public abstract class AbstractCoreGov implements CoreGov {

    public static final String MODEL_NODE_ID_KEY = "modelNodeId";
    public static final String MODEL_EDGE_ID_KEY = "modelEdgeId";

    /**
     * Builds a scoped id by appending suffixes for each non-null name, in fixed order. For
     * example, id "n1", collaboration "c1" and knowledge space "k1" give "n1_c__c1_k__k1". With
     * only the knowledge space set, the result is "n1_k__k1".
     */
    public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
        String newId = id;
        if (collaborationName != null) {
            newId += "_c__" + collaborationName;
        }
        if (knowledgeSpaceName != null) {
            newId += "_k__" + knowledgeSpaceName;
        }
        return newId;
    }

    /**
     * Escapes a value for use inside a single-quoted Cypher string. Backslashes are doubled first
     * so the backslashes added for quotes are not doubled again. For example, O'Neil becomes
     * O\'Neil, and a\b becomes a\\b.
     */
    protected static String escapeCypherString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Releases the backend resources; CoreGovWebService calls this when the service stops.
     */
    public abstract void shutdown();

    /**
     * Returns the only node in the query result. It returns null when the response has no single
     * generic model or that model has no nodes, and it throws when the model holds more than one
     * node.
     */
    public GJaxbNode findSingleNode(String queryRequest, String collab, String knowledge) throws Exception {
        GJaxbNode res = null;
        GJaxbQuery query = new GJaxbQuery();
        query.setQuery(queryRequest);
        // A knowledge space is attached when either name is set, and the other name may stay null.
        // With both names null the query runs unscoped.
        if (collab != null || knowledge != null) {
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collab);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        // query is the CoreGov operation implemented by the concrete subclass.
        GJaxbQueryResponse queryResponse = this.query(query);
        if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null) {
            if (queryResponse.getSingle().getGenericModel().getNode().size() > 1) {
                throw new Exception("Too much nodes found");
            }
            if (queryResponse.getSingle().getGenericModel().getNode().size() == 1) {
                res = queryResponse.getSingle().getGenericModel().getNode().get(0);
            }
        }
        return res;
    }

    /**
     * Returns the response's own node list, not a copy. It returns null, not an empty list, when
     * the response has no single generic model.
     */
    public List<GJaxbNode> findMultipleNodes(String queryRequest, String collab, String knowledge) throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setQuery(queryRequest);
        if (collab != null || knowledge != null) {
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collab);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        GJaxbQueryResponse queryResponse = this.query(query);
        if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null) {
            return queryResponse.getSingle().getGenericModel().getNode();
        }
        return null;
    }

    /**
     * Edge version of findSingleNode, with the same rules: null for zero edges or no model, and an
     * exception for more than one edge.
     */
    public GJaxbEdge findSingleEdge(String queryRequest, String collab, String knowledge) throws Exception {
        GJaxbEdge res = null;
        GJaxbQuery query = new GJaxbQuery();
        query.setQuery(queryRequest);
        if (collab != null || knowledge != null) {
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collab);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        GJaxbQueryResponse queryResponse = this.query(query);
        if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null) {
            if (queryResponse.getSingle().getGenericModel().getEdge().size() > 1) {
                throw new Exception("Too much nodes found");
            }
            if (queryResponse.getSingle().getGenericModel().getEdge().size() == 1) {
                res = queryResponse.getSingle().getGenericModel().getEdge().get(0);
            }
        }
        return res;
    }

    /**
     * Returns the response's edge list, or null when there is no single generic model.
     */
    public List<GJaxbEdge> findMultipleEdges(String queryRequest, String collab, String knowledge) throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setQuery(queryRequest);
        if (collab != null || knowledge != null) {
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collab);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        GJaxbQueryResponse queryResponse = this.query(query);
        if (queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null) {
            return queryResponse.getSingle().getGenericModel().getEdge();
        }
        return null;
    }

    /**
     * Adds the node, then fetches it again using the id from the add reply. The returned object
     * comes from the backend, not the argument passed in.
     */
    public GJaxbNode createAndGet(GJaxbNode node, String collab, String knowledge, String... labels) throws Exception {
        GJaxbAddNode addNode = new GJaxbAddNode();
        addNode.setNode(node);
        if (collab != null || knowledge != null) {
            addNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            addNode.getSelectedKnowledgeSpace().setCollaborationName(collab);
            addNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        // Labels are copied in the given order; with no varargs the request carries no labels.
        for (String label : labels) {
            addNode.getLabel().add(label);
        }
        String id = addNode(addNode).getId();
        return getNode(id, collab, knowledge);
    }

    /**
     * Same write-then-read flow as createAndGet, using the update operation and the id it returns.
     */
    public GJaxbNode updateAndGet(GJaxbNode node, String collab, String knowledge, String... labels) throws Exception {
        GJaxbUpdateNode updateNode = new GJaxbUpdateNode();
        updateNode.setNode(node);
        if (collab != null || knowledge != null) {
            updateNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            updateNode.getSelectedKnowledgeSpace().setCollaborationName(collab);
            updateNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        for (String label : labels) {
            updateNode.getLabel().add(label);
        }
        String id = updateNode(updateNode).getId();
        return getNode(id, collab, knowledge);
    }

    /**
     * Returns whatever node the get reply holds, read in the same collaboration and knowledge
     * space scope as the request.
     */
    public GJaxbNode getNode(String nodeId, String collab, String knowledge) throws Exception {
        GJaxbGetNode get = new GJaxbGetNode();
        get.setId(nodeId);
        if (collab != null || knowledge != null) {
            get.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            get.getSelectedKnowledgeSpace().setCollaborationName(collab);
            get.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        return getNode(get).getNode();
    }

    /**
     * Removes by id only, so the node must be non-null, and only its id is used.
     */
    public void remove(GJaxbNode node, String collab, String knowledge) throws Exception {
        removeNode(node.getId(), collab, knowledge);
    }

    public void removeNode(String nodeId, String collab, String knowledge) throws Exception {
        GJaxbRemoveNode removeNode = new GJaxbRemoveNode();
        removeNode.setId(nodeId);
        if (collab != null || knowledge != null) {
            removeNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            removeNode.getSelectedKnowledgeSpace().setCollaborationName(collab);
            removeNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        removeNode(removeNode);
    }

    /**
     * Adds an edge between the two given node ids, then reads it back by the id from the add
     * reply.
     */
    public GJaxbEdge createAndGet(GJaxbEdge edge, String sourceNodeId, String targetNodeId, String collab, String knowledge) throws Exception {
        GJaxbAddEdge addEdge = new GJaxbAddEdge();
        addEdge.setEdge(edge);
        addEdge.setSourceNodeId(sourceNodeId);
        addEdge.setTargetNodeId(targetNodeId);
        if (collab != null || knowledge != null) {
            addEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            addEdge.getSelectedKnowledgeSpace().setCollaborationName(collab);
            addEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        String id = addEdge(addEdge).getId();
        return getEdge(id, collab, knowledge);
    }

    public GJaxbEdge getEdge(String edgeId, String collab, String knowledge) throws Exception {
        GJaxbGetEdge get = new GJaxbGetEdge();
        get.setId(edgeId);
        if (collab != null || knowledge != null) {
            get.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            get.getSelectedKnowledgeSpace().setCollaborationName(collab);
            get.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        return getEdge(get).getEdge();
    }

    /**
     * Updates the edge and its endpoints, then re-reads it by the id in the update reply.
     */
    public GJaxbEdge updateAndGet(GJaxbEdge edge, String sourceNodeId, String targetNodeId, String collab, String knowledge) throws Exception {
        GJaxbUpdateEdge updateEdge = new GJaxbUpdateEdge();
        updateEdge.setEdge(edge);
        updateEdge.setSourceNodeId(sourceNodeId);
        updateEdge.setTargetNodeId(targetNodeId);
        if (collab != null || knowledge != null) {
            updateEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            updateEdge.getSelectedKnowledgeSpace().setCollaborationName(collab);
            updateEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        String id = updateEdge(updateEdge).getId();
        return getEdge(id, collab, knowledge);
    }

    /**
     * Removes by the edge's id only, so the edge must be non-null.
     */
    public void remove(GJaxbEdge edge, String collab, String knowledge) throws Exception {
        removeEdge(edge.getId(), collab, knowledge);
    }

    public void removeEdge(String edgeId, String collab, String knowledge) throws Exception {
        GJaxbRemoveEdge removeEdge = new GJaxbRemoveEdge();
        removeEdge.setId(edgeId);
        if (collab != null || knowledge != null) {
            removeEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            removeEdge.getSelectedKnowledgeSpace().setCollaborationName(collab);
            removeEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledge);
        }
        removeEdge(removeEdge);
    }

    /**
     * Links parent to child with an "isParentOf" edge in the given view. It does nothing when the
     * parent id is null, empty or only whitespace.
     */
    public void createParent(String parentNodeID, String childID, String collaborationName, String knowledgeSpaceName, String viewName) {
        if (parentNodeID != null && !parentNodeID.trim().isEmpty()) {
            GJaxbEdge edge = new GJaxbEdge();
            edge.setType(new QName("isParentOf"));
            GJaxbUpdateEdge updateEdge = new GJaxbUpdateEdge();
            try {
                updateEdge.setEdge(edge);
                // As in the other helpers, a knowledge space is attached when either name is set.
                if (collaborationName != null || knowledgeSpaceName != null) {
                    updateEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                    updateEdge.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                    updateEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                }
                updateEdge.setSourceNodeId(parentNodeID);
                updateEdge.setTargetNodeId(childID);
                // A random UUID makes the id unique on every call. For example, parent "p1" and
                // child "c1" give "specModel_p1_c1_" followed by the UUID.
                edge.setId("specModel_" + updateEdge.getSourceNodeId() + "_" + updateEdge.getTargetNodeId() + "_"
                        + UUID.randomUUID().toString());
                updateEdge.setViewName(viewName);
                // Lets the update create the edge when it does not yet exist, so this single call
                // serves as both create and update.
                updateEdge.setCreateIfNotExist(true);
                updateEdge(updateEdge);

            } catch (UpdateEdgeFault e) {
                // The fault is printed and swallowed, so callers get no sign that the edge was not
                // written; other runtime exceptions still propagate.
                System.err.println("Impossible to add edge " + e.getLocalizedMessage());
            }
        }
    }
}
