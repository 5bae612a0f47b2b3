/*
 * Serves the core_gov SOAP operations over a Neo4j graph reached through one Bolt driver opened in
 * the constructor. Nodes and edges carry modelNodeId and modelEdgeId properties built by
 * createIdUsingCollaboration from the caller's id plus optional collaboration and knowledge space
 * names, and lookups, merges and deletes by model id match on those properties. The service
 * operations convert between the JAXB generic model and Neo4j records through CoreRemoteUtil, and
 * the Cypher in this class runs through the static execute helper, one session and transaction per
 * statement. The service operations are synchronized on the instance, and query calls itself once
 * per returned node to attach a parent found over an isParentOf edge.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core.util.CoreRemoteUtil;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.neo4j.driver.v1.AuthTokens;
import org.neo4j.driver.v1.Driver;
import org.neo4j.driver.v1.GraphDatabase;
import org.neo4j.driver.v1.Record;
import org.neo4j.driver.v1.Session;
import org.neo4j.driver.v1.StatementResult;
import org.neo4j.driver.v1.Transaction;
import org.neo4j.driver.v1.Value;
import org.neo4j.driver.v1.Values;
import org.neo4j.driver.v1.types.Node;
import org.neo4j.driver.v1.types.Path;
import org.neo4j.driver.v1.types.Relationship;
import org.neo4j.driver.v1.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposed as the core_gov web service; the endpoint interface and the classpath WSDL fix the
 * operation signatures, so method names and parameter types here must stay in line with that
 * contract.
 */
@WebService(serviceName = "core_gov",
        portName = "core_govSOAP",
        targetNamespace = "http://www.emac.gind.fr/gov/core_gov/",
        wsdlLocation = "classpath:wsdl/core-gov.wsdl",
        endpointInterface = "fr.gind.emac.gov.core_gov.CoreGov")
public class CoreGovRemoteImpl extends AbstractCoreGov implements CoreGov {

	private static final Logger LOG = LoggerFactory.getLogger(CoreGovRemoteImpl.class.getName());

	/**
	 * Opened once in the constructor and shared by every operation and by the CoreRemoteUtil calls
	 * that receive it; shutdown closes it, after which it must not be used.
	 */
	private Driver driver = null;

	/**
	 * Reads the connection settings from the context map and fails fast with an Exception when a
	 * required key is missing, so a misconfigured service never starts with a null driver.
	 */
	public CoreGovRemoteImpl(Map<String, Object> context) throws Exception {
		if (context.get("neo4j-database-auth_enabled") == null) {
			throw new Exception("the property 'neo4j-database-auth_enabled' cannot be null!!!");
		}
		// Boolean.valueOf on the string form gives true only for "true" in any case: "TRUE"
		// enables authentication, while "yes" or "1" disable it.
		boolean auth_enabled = Boolean.valueOf(context.get("neo4j-database-auth_enabled").toString());
		if (auth_enabled) {
			if (context.get("neo4j-database-login") == null) {
				throw new Exception("the property 'neo4j-database-login' cannot be null!!!");
			}
			if (context.get("neo4j-database-pwd") == null) {
				throw new Exception("the property 'neo4j-database-pwd' cannot be null!!!");
			}
			String login = (String) context.get("neo4j-database-login");
			// Surrounding whitespace is stripped so values padded in the configuration still
			// authenticate.
			login = login.trim();
			String pwd = (String) context.get("neo4j-database-pwd");
			pwd = pwd.trim();
			driver = GraphDatabase.driver("bolt://localhost", AuthTokens.basic(login, pwd));
		} else {
			driver = GraphDatabase.driver("bolt://localhost");
		}
		// Runs at every construction so lookups on modelNodeId for nodes with the nodes label can
		// use an index.
		execute(driver, "CREATE INDEX ON :nodes(modelNodeId)");
	}

	@Override
	public void shutdown() {
		driver.close();
	}

	/**
	 * Hands out the shared driver; closing it elsewhere stops every operation of this instance.
	 */
	public Driver getDriver() {
		return driver;
	}

	/**
	 * Runs a caller-supplied Cypher statement and folds each returned column into the response:
	 * nodes and relationships go into one model under Single, each path becomes its own model
	 * under Multiple, and any other value becomes a global property named after its column.
	 */
	@Override
	public synchronized GJaxbQueryResponse query(GJaxbQuery parameters) throws QueryFault {
		LOG.debug("Executing operation query");
		GJaxbQueryResponse res = new GJaxbQueryResponse();
		try {
			// Both names stay null when no knowledge space is selected, which switches
			// addNodeToModel and addEdgeToModel to their unfiltered branch.
			String collaborationName = null;
			String knowledgeSpaceName = null;
			if (parameters.getSelectedKnowledgeSpace() != null) {
				collaborationName = parameters.getSelectedKnowledgeSpace().getCollaborationName();
				knowledgeSpaceName = parameters.getSelectedKnowledgeSpace().getKnowledgeName();
			}

			GJaxbGenericModel model = new GJaxbGenericModel();
			String query = parameters.getQuery();
			// Newlines and tabs become spaces, and four forward slashes followed by a single quote
			// become a double quote, before the statement is sent.
			query = query.replaceAll("\\n", " ").replaceAll("\\t", " ").replaceAll("////'", "\"");
			StatementResult result = execute(driver, query);
			// These lists hold Neo4j internal ids; they let a node or relationship seen in an
			// earlier record be skipped and give the counts logged after the loop.
			List<Long> nodeIds = new ArrayList<>();
			List<Long> edgeIds = new ArrayList<>();
			while (result.hasNext()) {
				Record record = result.next();
				for (Pair<String, Value> obj : record.fields()) {
					if (CoreRemoteUtil.isNode(obj.value())) {
						Node node = obj.value().asNode();
						if (!nodeIds.contains(node.id())) {
							GJaxbNode jaxbNode = CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, node, parameters.getViewName(), collaborationName, knowledgeSpaceName);
							addNodeToModel(collaborationName, knowledgeSpaceName, model, nodeIds, jaxbNode, node.id());
						}
					} else if (CoreRemoteUtil.isRelationship(obj.value())) {
						Relationship relationship = obj.value().asRelationship();
						if (!edgeIds.contains(relationship.id())) {
							// Each endpoint is fetched by internal id with its own query, because
							// the relationship only carries the ids of its start and end nodes.
							GJaxbEdge jaxbEdge = CoreRemoteUtil.createGJaxbEdgeFromNeo4JRelationship(driver, relationship, getNeo4jNodeByID(relationship.startNodeId()),
									getNeo4jNodeByID(relationship.endNodeId()), parameters.getViewName(), collaborationName, knowledgeSpaceName);
							addEdgeToModel(collaborationName, knowledgeSpaceName, model, edgeIds, jaxbEdge, relationship.id());
						}
					} else if (CoreRemoteUtil.isPath(obj.value())) {
						// A path yields one separate model, so two paths in the results give two
						// entries in Multiple even when they share nodes.
						Path path = obj.value().asPath();
						if (res.getMultiple() == null) {
							res.setMultiple(new GJaxbQueryResponse.Multiple());
						}
						GJaxbGenericModel p = new GJaxbGenericModel();
						// Only the start node of the first relationship gets firstInPath=true: for
						// a path a->b->c, a is marked and b and c are not; a path with no
						// relationships adds an empty model.
						boolean first = true;
						for (Relationship relation : path.relationships()) {
							Node sourceNeo4j = getNeo4jNodeByID(relation.startNodeId());
							GJaxbNode source = CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, sourceNeo4j, parameters.getViewName(), collaborationName, knowledgeSpaceName);
							if (first) {
								GJaxbProperty prop = GenericModelHelper.createProperty("firstInPath", String.valueOf(first));
								source.getProperty().add(prop);
								first = false;
							}
							addNodeToModel(collaborationName, knowledgeSpaceName, p, nodeIds, source, relation.startNodeId());
							Node targetNeo4j = getNeo4jNodeByID(relation.endNodeId());
							GJaxbNode target = CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, targetNeo4j, parameters.getViewName(), collaborationName, knowledgeSpaceName);
							addNodeToModel(collaborationName, knowledgeSpaceName, p, nodeIds, target, relation.endNodeId());

							GJaxbEdge jaxbEdge = CoreRemoteUtil.createGJaxbEdgeFromNeo4JRelationship(driver, relation, sourceNeo4j, targetNeo4j, parameters.getViewName(), collaborationName, knowledgeSpaceName);
							addEdgeToModel(collaborationName, knowledgeSpaceName, p, edgeIds, jaxbEdge, relation.id());
						}
						res.getMultiple().getGenericModel().add(p);
					} else {
						// Anything that is not a node, relationship or path, such as a count or a
						// string column, lands here as a property keyed by its column name.
						if (model.getGlobalProperties() == null) {
							model.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
						}
						if (obj.value() != null)
							model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty(obj.key(), String.valueOf(obj.value().asObject())));
					}
				}
			}

			LOG.debug("query: \n" + query);
			LOG.debug("number of node result for query : " + query + " => " + nodeIds.size());
			LOG.debug("number of edge result for query : " + query + " => " + edgeIds.size());

			// Single is set only when the model holds at least one node, edge or global property,
			// so an empty result returns a response with neither Single nor, unless a path was
			// returned, Multiple.
			if (model.getNode().size() > 0 || model.getEdge().size() > 0 || (model.getGlobalProperties() != null && model.getGlobalProperties().getProperty().size() > 0)) {
				res.setSingle(new GJaxbQueryResponse.Single());
				res.getSingle().setGenericModel(model);

				// I add ParentNode Info to node result of query
				for (GJaxbNode gnode : model.getNode()) {
					// The nested call takes the same synchronized path, which works because Java
					// monitors are reentrant; it also repeats this parent lookup for the parents
					// it returns, so a chain of isParentOf ancestors is walked until a node
					// without a parent.
					GJaxbQuery q = new GJaxbQuery();
					// make a no recursive search of the parent node
					q.setQuery("match (n1)-[r {type: 'isParentOf'}]->(n2 {modelNodeId: '" + escapeCypherString(createIdUsingCollaboration(gnode.getId().trim(), collaborationName, knowledgeSpaceName))
							+ "'}) return n1, r");
					// Keeping the caller's knowledge space makes the nested id built the same way
					// and applies the same filters to the parent.
					q.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
					GJaxbQueryResponse qres = query(q);
					if (qres.getSingle() != null) {
						List<GJaxbNode> parentsNode = qres.getSingle().getGenericModel().getNode();
						if (parentsNode != null && !parentsNode.isEmpty()) {
							// When several nodes point at this one with isParentOf, only the first
							// node of the nested result is kept.
							gnode.setParentNode(parentsNode.get(0));
						}
					}
				}
			}
			return res;
		} catch (Exception e) {
			// Failures from the statement, the conversions or the nested parent lookups all
			// surface as one QueryFault carrying the original message.
			LOG.error(e.getMessage(), e);
			throw new QueryFault(e.getMessage(), e);
		}
	}

	/**
	 * Adds the edge and records its internal id only if the model does not already contain it and
	 * the scope allows it: with both names set, the id must be non-null and contain neither "_c__"
	 * nor "_k__"; with both names null, it is always added; with exactly one name null, it is
	 * never added.
	 */
	private void addEdgeToModel(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, List<Long> edgeIds, GJaxbEdge jaxbEdge, long relationshipId) {
		if (!model.getEdge().contains(jaxbEdge)) {
			if (collaborationName != null && knowledgeSpaceName != null && jaxbEdge.getId() != null && !jaxbEdge.getId().contains("_c__")
					&& !jaxbEdge.getId().contains("_k__")) {
				model.getEdge().add(jaxbEdge);
				edgeIds.add(relationshipId);
			} else if (collaborationName == null && knowledgeSpaceName == null) {
				model.getEdge().add(jaxbEdge);
				edgeIds.add(relationshipId);
			}
		}
	}

	/**
	 * Same scope rules as addEdgeToModel applied to nodes: for names "c1" and "k1", a node with id
	 * "n1" is added, one whose id contains "_k__" is dropped, and with only one of the names set
	 * nothing is added.
	 */
	private void addNodeToModel(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, List<Long> nodeIds, GJaxbNode jaxbNode, long nodeId) {
		if (!model.getNode().contains(jaxbNode)) {
			if (collaborationName != null && knowledgeSpaceName != null && jaxbNode.getId() != null && !jaxbNode.getId().contains("_c__") && !jaxbNode.getId().contains("_k__")) {
				model.getNode().add(jaxbNode);
				nodeIds.add(nodeId);
			} else if (collaborationName == null && knowledgeSpaceName == null) {
				model.getNode().add(jaxbNode);
				nodeIds.add(nodeId);
			}
		}
	}

	/**
	 * Merges a node keyed by its composite id, copies the model's data onto it with the knowledge
	 * space names as extra labels, then passes the parent id to createParent; the response id is
	 * the caller's plain id.
	 */
	@Override
	public synchronized GJaxbAddNodeResponse addNode(GJaxbAddNode parameters) throws AddNodeFault {
		LOG.debug("Executing operation addNode");
		GJaxbAddNodeResponse res = new GJaxbAddNodeResponse();
		GJaxbNode model = parameters.getNode();
		try {
			// A default knowledge space object lets the later getCollaborationName and
			// getKnowledgeName calls read from an object instead of failing on null.
			if (parameters.getSelectedKnowledgeSpace() == null) {
				parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			}
			if (model != null) {
				// MERGE reuses an existing node with the same composite id, so adding the same
				// node twice updates one node rather than creating a duplicate.
				Node node = createNeo4jNode(
						createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
				// The collaboration and knowledge space names are appended to the caller's label
				// list and given to the update together with it.
				parameters.getLabel().add(parameters.getSelectedKnowledgeSpace().getCollaborationName());
				parameters.getLabel().add(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
				node = CoreRemoteUtil.updateNeo4JNodeFromGJaxbNode(driver, node, model, parameters.getViewName(), parameters.getLabel());
				res.setId(String.valueOf(model.getId()));
			}
			createParent(parameters.getParentNodeId(), model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(),
					parameters.getSelectedKnowledgeSpace().getKnowledgeName(), parameters.getViewName());
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new AddNodeFault(e.getMessage(), e);
		}
	}

	/**
	 * MERGE matches or creates exactly one node carrying this modelNodeId; single() expects that
	 * one row.
	 */
	public Node createNeo4jNode(String idUsingCollaboration) {
		String query = "MERGE (n { modelNodeId: $id }) return n";
		StatementResult result = execute(driver, query, "id", idUsingCollaboration);
		return result.single().get("n").asNode();
	}

	/**
	 * Opens a session and a transaction for this one statement and closes both in the finally
	 * block; being static and synchronized, it serialises statements on the class across all
	 * instances.
	 */
	public synchronized static StatementResult execute(Driver driver, String query, Object... keysAndValues) {
		StatementResult result = null;
		Session session = driver.session();
		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			// keysAndValues alternates names and values, as in "id", id; Values.parameters rejects
			// an odd count.
			result = tx.run(query, Values.parameters(keysAndValues));
			// Marking success makes the following close commit; when run throws, success is
			// skipped and close rolls the transaction back.
			tx.success();
		} finally {
			if (tx != null) {
				tx.close();
			}
			session.close();
		}
		return result;
	}

	/**
	 * Looks up the edge by composite id and either updates it in place, or, when it is missing and
	 * the caller asked for creation, delegates to addEdge with the given source and target ids;
	 * when it is missing without that flag nothing changes but the id is still returned.
	 */
	@Override
	public synchronized GJaxbUpdateEdgeResponse updateEdge(GJaxbUpdateEdge parameters) throws UpdateEdgeFault {
		LOG.debug("Executing operation updateEdge");
		GJaxbUpdateEdgeResponse res = new GJaxbUpdateEdgeResponse();
		try {
			GJaxbEdge model = parameters.getEdge();
			if (parameters.getSelectedKnowledgeSpace() == null) {
				parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			}
			if (model != null) {
				Relationship foundRelation = findRelationship(
						createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
				if (foundRelation == null && parameters.isCreateIfNotExist()) {
					GJaxbAddEdge addEdge = new GJaxbAddEdge();
					addEdge.setEdge(model);
					addEdge.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
					addEdge.setSourceNodeId(parameters.getSourceNodeId());
					addEdge.setTargetNodeId(parameters.getTargetNodeId());
					addEdge.setViewName(parameters.getViewName());
					addEdge(addEdge);
				} else if (foundRelation != null) {
					// Only the edge's data is rewritten; its endpoints and relationship type stay
					// as they were when it was created.
					CoreRemoteUtil.updateNeo4JEdgeFromGJaxbEdge(driver, foundRelation, model, parameters.getViewName());
				}
				res.setId(String.valueOf(model.getId()));
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error(e.getMessage(), e);
			throw new UpdateEdgeFault(e.getMessage(), e);
		}
	}

	/**
	 * Finds the node through getNeo4jNode, updates it or creates it through addNode when allowed,
	 * then passes the parent id to createParent in both cases.
	 */
	@Override
	public synchronized GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) throws UpdateNodeFault {
		LOG.debug("Executing operation updateNode");
		GJaxbUpdateNodeResponse res = new GJaxbUpdateNodeResponse();
		GJaxbNode model = parameters.getNode();
		try {
			if (parameters.getSelectedKnowledgeSpace() == null) {
				parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			}
			if (model != null) {
				Node foundNode = null;
				// Without a model id the node is treated as absent, so only the
				// create-if-not-exist path can apply.
				if (model.getId() != null) {
					GJaxbGetNode get = new GJaxbGetNode();
					get.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
					get.getSelectedKnowledgeSpace().setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
					get.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
					get.setId(model.getId());
					foundNode = getNeo4jNode(get);
				}
				if (foundNode == null && parameters.isCreateIfNotExist()) {
					GJaxbAddNode addNode = new GJaxbAddNode();
					addNode.setNode(model);
					addNode.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
					addNode.getLabel().addAll(parameters.getLabel());
					addNode.setViewName(parameters.getViewName());
					addNode(addNode);
				} else if (foundNode != null) {
					// This inner catch adds the node id to the log before rethrowing; the outer
					// catch then logs again and wraps the error in UpdateNodeFault.
					try {
						CoreRemoteUtil.updateNeo4JNodeFromGJaxbNode(driver, foundNode, model, parameters.getViewName(), parameters.getLabel());

					} catch (Exception e) {
						LOG.error("Error to update node: " + parameters.getNode().getId() + " => " + e.getMessage(), e);
						throw e;
					}
				}
				res.setId(String.valueOf(model.getId()));
				createParent(parameters.getParentNodeId(), model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(),
						parameters.getSelectedKnowledgeSpace().getKnowledgeName(), parameters.getViewName());
			}
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new UpdateNodeFault(e.getMessage(), e);
		}
	}

	/**
	 * Reads the edge and both endpoint nodes into the response before deleting, so the caller gets
	 * a description of what was removed; when no edge matches, the delete still runs and matches
	 * nothing, leaving the response empty.
	 */
	@Override
	public synchronized GJaxbRemoveEdgeResponse removeEdge(GJaxbRemoveEdge parameters) throws RemoveEdgeFault {
		LOG.debug("Executing operation removeEdge");
		GJaxbRemoveEdgeResponse res = new GJaxbRemoveEdgeResponse();

		try {
			if (parameters.getSelectedKnowledgeSpace() == null) {
				parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			}
			String id = createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
			if (id != null) {
				Relationship foundRelation = findRelationship(id);
				if (foundRelation != null) {
					Node sourceNode = getNeo4jNodeByID(foundRelation.startNodeId());
					Node targetNode = getNeo4jNodeByID(foundRelation.endNodeId());
					GJaxbEdge model = CoreRemoteUtil.createGJaxbEdgeFromNeo4JRelationship(driver, foundRelation, sourceNode, targetNode, parameters.getViewName(),
							parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
					res.setEdge(model);
					model.setSource(CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, sourceNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(),
							parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
					res.setSourceNode(new GJaxbRemoveEdgeResponse.SourceNode());
					res.getSourceNode().setNode(model.getSource());
					model.setTarget(CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, targetNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(),
							parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
					res.setTargetNode(new GJaxbRemoveEdgeResponse.TargetNode());
					res.getTargetNode().setNode(model.getTarget());
				}
				// The pattern has no arrow, so the relationship is matched whichever direction it
				// points.
				String query = "match (n1)-[r { modelEdgeId: $id }]-(n2) delete r";
				execute(driver, query, "id", id);
			}
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new RemoveEdgeFault(e.getMessage(), e);
		}
	}

	/**
	 * Converts the stored node into the response first, then deletes it by composite id.
	 */
	@Override
	public synchronized GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode parameters) throws RemoveNodeFault {
		LOG.debug("Executing operation removeNode");
		GJaxbRemoveNodeResponse res = new GJaxbRemoveNodeResponse();

		try {
			if (parameters.getSelectedKnowledgeSpace() == null) {
				parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			}
			GJaxbGetNode get = new GJaxbGetNode();
			get.setId(parameters.getId());
			get.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
			Node foundNode = getNeo4jNode(get);
			GJaxbNode model = CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, foundNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(),
					parameters.getSelectedKnowledgeSpace().getKnowledgeName());
			res.setNode(model);
			String id = createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
			if (id != null) {
				// DETACH DELETE also removes every relationship attached to the node, so the
				// node's edges disappear with it.
				String query = "match (n { modelNodeId : $id }) detach delete n";
				execute(driver, query, "id", id);
			}
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new RemoveNodeFault(e.getMessage(), e);
		}
	}

	/**
	 * Creates an edge between two existing nodes: both endpoint ids are required and each must
	 * resolve within the selected knowledge space, otherwise an AddEdgeFault names the edge that
	 * could not be placed.
	 */
	@Override
	public synchronized GJaxbAddEdgeResponse addEdge(GJaxbAddEdge parameters) throws AddEdgeFault {
		LOG.debug("Executing operation addEdge");
		GJaxbAddEdgeResponse res = new GJaxbAddEdgeResponse();

		try {
			if (parameters.getSelectedKnowledgeSpace() == null) {
				parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			}
			GJaxbEdge model = parameters.getEdge();
			if (model != null) {
				if (parameters.getSourceNodeId() == null) {
					throw new AddEdgeFault("Source node cannot be null!!!");
				}
				GJaxbGetNode get = new GJaxbGetNode();
				get.setId(parameters.getSourceNodeId());
				get.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
				Node source = getNeo4jNode(get);
				if (source == null) {
					throw new AddEdgeFault("Impossible to find source node of edge: " + model.getId());
				}
				if (parameters.getTargetNodeId() == null) {
					throw new AddEdgeFault("Target node cannot be null!!!");
				}
				// The same lookup object is reused for the target, with only its id changed.
				get.setId(parameters.getTargetNodeId());
				get.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
				Node target = getNeo4jNode(get);
				if (target == null) {
					throw new AddEdgeFault("Impossible to find target node of edge: " + model.getId());
				}
				// The model's type, as a string, becomes the Neo4j relationship type, so edges of
				// different types between the same nodes are kept apart by MERGE.
				Relationship relation = createNeo4JRelationship(
						createIdUsingCollaboration(model.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName()),
						model.getType().toString(), source, target);
				relation = CoreRemoteUtil.updateNeo4JEdgeFromGJaxbEdge(driver, relation, model, parameters.getViewName());
				res.setId(String.valueOf(model.getId()));
			}
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new AddEdgeFault(e.getMessage(), e);
		}
	}

	/**
	 * Merges a directed relationship from source to target keyed by modelEdgeId, matching the
	 * endpoints by their modelNodeId properties; returns null when the query yields no row, for
	 * example when an endpoint no longer matches.
	 */
	private Relationship createNeo4JRelationship(String id, String type, Node source, Node target) {
		// Backticks in the type are doubled so the type stays one quoted identifier: a type of a`b
		// is written as `a``b`.
		String query = "MATCH (n1 { modelNodeId: $source }), (n2 { modelNodeId: $target })  MERGE (n1)-[r:`" + type.replace("`", "``")
				+ "` { modelEdgeId: $id } ]->(n2) return r";
		StatementResult result = execute(driver, query, "source", source.get("modelNodeId").asString(), "target", target.get("modelNodeId").asString(), "id", id);
		Relationship relation = null;
		if (result.hasNext()) {
			relation = result.single().get("r").asRelationship();
		}
		return relation;
	}

	/**
	 * Matches a directed relationship by modelEdgeId; returns null when none exists, and single()
	 * expects no more than one match.
	 */
	private Relationship findRelationship(String id) {
		Relationship foundRelation = null;
		String query = "match (n1)-[r { modelEdgeId: $id } ]->(n2) return r";
		StatementResult result = execute(driver, query, "id", id);
		if (result.hasNext()) {
			foundRelation = result.single().get("r").asRelationship();
		}
		return foundRelation;
	}

	/**
	 * Returns the edge together with its source and target nodes, both on the edge itself and in
	 * the response's SourceNode and TargetNode; an unknown id gives an empty response.
	 */
	@Override
	public synchronized GJaxbGetEdgeResponse getEdge(GJaxbGetEdge parameters) throws GetEdgeFault {
		LOG.debug("Executing operation getEdge");
		GJaxbGetEdgeResponse res = new GJaxbGetEdgeResponse();

		try {
			if (parameters.getSelectedKnowledgeSpace() == null) {
				parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			}
			String id = createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
			if (id != null) {
				String query = "match (n1)-[r { modelEdgeId: $id } ]->(n2) return r";
				StatementResult result = execute(driver, query, "id", id);
				Relationship foundRelation = null;
				if (result.hasNext()) {
					foundRelation = result.single().get("r").asRelationship();
				}
				if (foundRelation != null) {
					Node sourceNode = getNeo4jNodeByID(foundRelation.startNodeId());
					Node targetNode = getNeo4jNodeByID(foundRelation.endNodeId());
					GJaxbEdge model = CoreRemoteUtil.createGJaxbEdgeFromNeo4JRelationship(driver, foundRelation, sourceNode, targetNode, parameters.getViewName(),
							parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
					res.setEdge(model);
					model.setSource(CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, sourceNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(),
							parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
					res.setSourceNode(new GJaxbGetEdgeResponse.SourceNode());
					res.getSourceNode().setNode(model.getSource());
					model.setTarget(CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, targetNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(),
							parameters.getSelectedKnowledgeSpace().getKnowledgeName()));
					res.setTargetNode(new GJaxbGetEdgeResponse.TargetNode());
					res.getTargetNode().setNode(model.getTarget());
				}
			}
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new GetEdgeFault(e.getMessage(), e);
		}
	}

	/**
	 * Returns the node converted for the given view and knowledge space, or an empty response when
	 * no node carries the composite id.
	 */
	@Override
	public synchronized GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws GetNodeFault {
		LOG.debug("Executing operation getNode");
		GJaxbGetNodeResponse res = new GJaxbGetNodeResponse();

		try {
			if (parameters.getSelectedKnowledgeSpace() == null) {
				parameters.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			}
			Node foundNode = getNeo4jNode(parameters);
			if (foundNode != null) {
				GJaxbNode model = CoreRemoteUtil.createGJaxbNodeFromNeo4JNode(driver, foundNode, parameters.getViewName(), parameters.getSelectedKnowledgeSpace().getCollaborationName(),
						parameters.getSelectedKnowledgeSpace().getKnowledgeName());
				res.setNode(model);
			}
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new GetNodeFault(e.getMessage(), e);
		}
	}

	/**
	 * Builds the composite id from the request and returns the matching node, or null when the id
	 * is null or no node matches; no query runs for a null id.
	 */
	private Node getNeo4jNode(GJaxbGetNode parameters) {
		Node foundNode = null;
		String id = createIdUsingCollaboration(parameters.getId(), parameters.getSelectedKnowledgeSpace().getCollaborationName(), parameters.getSelectedKnowledgeSpace().getKnowledgeName());
		if (id != null) {
			String query = "match (n { modelNodeId : $id}) return n";
			StatementResult result = execute(driver, query, "id", id);
			if (result.hasNext()) {
				foundNode = result.single().get("n").asNode();
			}
		}
		return foundNode;
	}

	/**
	 * Fetches a node by Neo4j internal id; single() expects exactly one row, so a missing id
	 * throws instead of returning null.
	 */
	public Node getNeo4jNodeByID(long id) {
		// The id is a long, so concatenating it puts only a number into the statement.
		String query = "match (n) where ID(n) = " + id + " return n";
		StatementResult result = execute(driver, query);
		return result.single().get("n").asNode();
	}

	/**
	 * Unwraps the QName held in a JAXB element, giving null when the element itself is null.
	 */
	public static QName getMetaModelQName(JAXBElement<QName> qname) {
		if (qname != null) {
			return qname.getValue();
		}
		return null;
	}

}
