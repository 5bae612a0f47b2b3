/*
 * Converts between Neo4j graph nodes and relationships and the generic-model GJaxbNode and
 * GJaxbEdge objects, and back again. Model properties are stored under a "property_" key prefix,
 * and roles as a list string. Dimension, position, color, path type and breakpoints are stored
 * under per-view keys "ui_..._in_<view>", with "anyView" used when no view is given. Complex
 * values are kept as JSON strings made by the shared JSONJAXBContext. The create methods reverse
 * what the update methods write, and edge reading builds its source and target through the node
 * reader, so key names must stay in step across these methods.
 */
package fr.belmerix.gind.gov.core.util;

import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.gov.core_gov.ObjectFactory;
import fr.belmerix.gind.modeler.genericmodel.GJaxbBreakpoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbDimension;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPathEdgeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreEmbeddedUtil {

	private static Logger LOG = LoggerFactory.getLogger(CoreEmbeddedUtil.class.getName());

	static {
		try {
			// Runs once when the class loads, so the core_gov types are known to the shared JSON
			// context before any marshalling here; a failure is rethrown unchecked, which makes
			// class initialization fail.
			JSONJAXBContext.getInstance().addOtherObjectFactory(new Class<?>[] { ObjectFactory.class });
		} catch (SOAException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only ACTIF is written in this class, and only on nodes that have no "node_status" yet.
	 */
	public enum nodeStatus {
		ACTIF, FREEZE
	}

	/**
	 * Each call adds another hook, so the database is shut down when the JVM exits; calling it
	 * twice for one database registers two shutdowns.
	 */
	public static void registerShutdownHook(final GraphDatabaseService graphDb) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				graphDb.shutdown();
			}
		});
	}

	/**
	 * A null part is skipped, so id "n1" with collaboration "c" and knowledge space "k" gives
	 * "n1_c__c_k__k", and with both null gives "n1"; the create methods strip these same suffixes.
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
	 * A node with "modelNodeId" is read as a model node with id, type, roles, properties and UI
	 * data; any other node comes back with only its raw properties.
	 */
	public static GJaxbNode createGJaxbNodeFromNeo4JNode(Node node, String viewName, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbNode model = new GJaxbNode();
		if (viewName == null || viewName.trim().isEmpty()) {
			viewName = "anyView";
		}
		// The suffixes from createIdUsingCollaboration are removed with the same names, so
		// "n1_c__c_k__k" read with "c" and "k" gives id "n1".
		if (node.hasProperty("modelNodeId")) {
			// we remove the suffix c__ and k__
			model.setId(((String) node.getProperty("modelNodeId")).replace("_c__" + collaborationName, "").replace("_k__" + knowledgeSpaceName, ""));
			// The stored type is QName.toString() output such as "{ns}local", which QName.valueOf
			// parses back.
			model.setType(QName.valueOf((String) node.getProperty("type")));

			if (node.hasProperty("role")) {
				// roles are stored as a serialized list string
				String storedRoles = (String) node.getProperty("role");
				// This reverses the List.toString() format written by
				// updateNeo4JNodeFromGJaxbNode, so "[a, b]" gives roles "a" and "b".
				String[] roles = storedRoles.replace("[", "").replace("]", "").split(",");
				for (int i = 0; i < roles.length; i++) {
					model.getRole().add(roles[i].trim());
				}
			}
			// load properties
			for (String key : node.getPropertyKeys()) {
				if (key.startsWith("property_")) {
					// The prefix is cut off, so key "property_name" gives property "name"; a value
					// stored as "bigValue##..." is returned with that prefix as a plain value.
					model.getProperty().add(GenericModelHelper.createProperty(key.substring("property_".length()), String.valueOf(node.getProperty(key))));
				}
			}
			/**
			 * UI RELATIFS
			 */
			if (node.getProperty("ui_dimension_in_" + viewName, null) != null) {
				// Position and color are read only from the view whose dimension exists, so a view
				// without a dimension falls back to all of the "anyView" UI data.
				configurePropertiesOfNode(model, node, viewName);
			} else if (node.getProperty("ui_dimension_in_" + "anyView", null) != null) {
				configurePropertiesOfNode(model, node, "anyView");
			}
			if (node.hasProperty("geoLocalisation")) {
				// The stored JSON came from marshallAnyElement, and it is put under a
				// "geoLocalisation" key before it is unmarshalled into the class.
				model.setGeoLocalisation((GJaxbNode.GeoLocalisation) JSONJAXBContext.getInstance().unmarshall("{ \"geoLocalisation\" : " + node.getProperty("geoLocalisation") + " }", GJaxbNode.GeoLocalisation.class));
			}
			if (node.hasProperty("view")) {
				model.setView((GJaxbNode.View) JSONJAXBContext.getInstance().unmarshall("{ \"view\" : " + node.getProperty("view") + " }", GJaxbNode.View.class));
			}

		} else {
			for (String key : node.getPropertyKeys()) {
				// Every key is copied as it stands, and no id or type is set.
				model.getProperty().add(GenericModelHelper.createProperty(key, String.valueOf(node.getProperty(key))));
			}
		}
		return model;
	}

	/**
	 * Each missing key leaves its field null, so a view may carry a dimension without a position
	 * or color.
	 */
	private static void configurePropertiesOfNode(GJaxbNode model, Node node, String viewName) throws SOAException {
		if (node.hasProperty("ui_dimension_in_" + viewName)) {
			model.setDimension((GJaxbDimension) JSONJAXBContext.getInstance().unmarshall((String) node.getProperty("ui_dimension_in_" + viewName), GJaxbDimension.class));
		}
		if (node.hasProperty("ui_position_in_" + viewName)) {
			model.setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall((String) node.getProperty("ui_position_in_" + viewName), GJaxbPosition.class));
		}
		if (node.hasProperty("ui_color_in_" + viewName)) {
			model.setColor((String) node.getProperty("ui_color_in_" + viewName));
		}
	}

	/**
	 * Only sets values and never removes existing properties or labels, so repeated updates add to
	 * the node; labels must not be null because it is iterated directly.
	 */
	public static void updateNeo4JNodeFromGJaxbNode(Node node, GJaxbNode model, String viewName, List<String> labels) throws Exception {
		// The node's "id" holds the model's "name" property when present, otherwise the model id.
		String name = (GenericModelHelper.findProperty("name", model.getProperty()) != null) ? GenericModelHelper.findProperty("name", model.getProperty()).getValue() : model.getId();
		node.setProperty("id", name);

		if (viewName == null || viewName.trim().isEmpty()) {
			viewName = "anyView";
		}

		if (model.getType() != null) {
			node.setProperty("type", model.getType().toString().trim());
		}

		if (model.getRole() != null && !model.getRole().isEmpty()) {
			List<String> cleanRole = cleanList(model.getRole());
			// Stored as List.toString(), for example "[a, b]", which the create methods read back
			// by splitting on commas.
			node.setProperty("role", cleanRole.toString());
			/** adding LABEL from model to node * */
			cleanRole.forEach(role -> node.addLabel(new Label() {
				public String name() {
					return role.trim();
				}
			}));
		}

		// add the given labels
		labels.forEach(label -> {
			// Null or empty labels are skipped with a warning, not added.
			if (label != null && !label.isEmpty())
				node.addLabel(new Label() {
					public String name() {
						return label.trim();
					}
				});
			else {
				LOG.warn("No label on node!!!");
			}
		});

		// create or update node Properties
		for (GJaxbProperty prop : model.getProperty()) {
			if (prop != null) {
				// A plain value wins over a big value; a big value is stored with a "bigValue##"
				// prefix, and a property with neither is logged and not stored; null entries are
				// skipped.
				if (prop.getValue() != null) {
					node.setProperty("property_" + prop.getName(), prop.getValue());
				} else if (prop.getBigValue() != null && !prop.getBigValue().isNil()) {
					node.setProperty("property_" + prop.getName(), "bigValue##" + prop.getBigValue().getValue());
				} else {
					LOG.warn("Impossible to add property value '" + prop.getName() + "' on node " + name);
				}
			}
		}

		// Set only when absent, so a status already on the node, such as FREEZE, survives later
		// updates.
		if (!node.hasProperty("node_status")) {
			node.setProperty("node_status", nodeStatus.ACTIF.name());
		}

		// Keys carry the view name, so writing one view leaves the UI data of other views
		// unchanged.
		if (model.getDimension() != null) {
			node.setProperty("ui_dimension_in_" + viewName, JSONJAXBContext.getInstance().marshallAnyElement(model.getDimension()));
		}
		if (model.getPosition() != null) {
			node.setProperty("ui_position_in_" + viewName, JSONJAXBContext.getInstance().marshallAnyElement(model.getPosition()));
		}
		if (model.getColor() != null) {
			node.setProperty("ui_color_in_" + viewName, model.getColor().trim());
		}
		// an existing geolocalisation is only overwritten by one that has a point, shape, area or polyline set
		if (model.getGeoLocalisation() != null && !node.hasProperty("geoLocalisation")) {
			// With no stored geolocalisation the first one given is stored even if empty; later it
			// is replaced only by the branch below.
			node.setProperty("geoLocalisation", JSONJAXBContext.getInstance().marshallAnyElement(model.getGeoLocalisation()));

		} else if (model.getGeoLocalisation() != null && (model.getGeoLocalisation().isSetPoint() || model.getGeoLocalisation().isSetPredefinedShape() || model.getGeoLocalisation().isSetArea()
				|| model.getGeoLocalisation().isSetPolyline())) {
			node.setProperty("geoLocalisation", JSONJAXBContext.getInstance().marshallAnyElement(model.getGeoLocalisation()));
		}

		if (model.getView() != null) {
			node.setProperty("view", JSONJAXBContext.getInstance().marshallAnyElement(model.getView()));
		}
	}

	/**
	 * Returns a new list and leaves the input unchanged; " a\n" becomes "a".
	 */
	private static List<String> cleanList(List<String> roles) {
		List<String> list = new ArrayList<>();
		roles.forEach(role -> list.add(role.trim().replace("\n", "").replace("\t", "")));
		return list;
	}

	/**
	 * Mirrors the node update for a relationship but adds no labels and no "node_status"; the
	 * relationship "id" is the "name" property or else the model id.
	 */
	public static void updateNeo4JEdgeFromGJaxbEdge(Relationship relation, GJaxbEdge model, String viewName) throws Exception {
		String name = (GenericModelHelper.findProperty("name", model.getProperty()) != null) ? GenericModelHelper.findProperty("name", model.getProperty()).getValue() : model.getId();

		if (viewName == null || viewName.trim().isEmpty()) {
			viewName = "anyView";
		}

		relation.setProperty("id", name);
		if (model.getType() != null) {
			relation.setProperty("type", model.getType().toString().trim());
		}
		if (!model.getRole().isEmpty()) {
			relation.setProperty("role", cleanList(model.getRole()).toString());
		}

		for (GJaxbProperty prop : model.getProperty()) {
			if (prop.getValue() != null) {
				relation.setProperty("property_" + prop.getName(), prop.getValue());
			} else if (prop.getBigValue() != null && !prop.getBigValue().isNil()) {
				relation.setProperty("property_" + prop.getName(), "bigValue##" + prop.getBigValue().getValue());
			} else {
				LOG.warn("Impossible to add property value '" + prop.getName() + "' on edge " + name);
			}
		}
		if (model.getPathType() != null) {
			// Stored by the enum's value(), which GJaxbPathEdgeType.fromValue reads back.
			relation.setProperty("ui_path_type_in_" + viewName, model.getPathType().value());
		}
		if (model.getSourcePosition() != null) {
			relation.setProperty("ui_source_position_in_" + viewName, JSONJAXBContext.getInstance().marshallAnyElement(model.getSourcePosition().getPosition()));
		}
		if (model.getTargetPosition() != null) {
			relation.setProperty("ui_target_position_in_" + viewName, JSONJAXBContext.getInstance().marshallAnyElement(model.getTargetPosition().getPosition()));

		}
		// Each breakpoint is marshalled to a JSON object, and the whole list is stored as one JSON
		// array string per view.
		if (!model.getBreakpoint().isEmpty()) {
			JSONArray breaks = new JSONArray();
			for (GJaxbBreakpoint bp : model.getBreakpoint()) {
				breaks.put(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(bp)));
			}
			relation.setProperty("ui_breakpoints_in_" + viewName, breaks.toString());
		}
	}

	/**
	 * Reads back what updateNeo4JEdgeFromGJaxbEdge wrote; relationships without "modelEdgeId" come
	 * back with raw properties only.
	 */
	public static GJaxbEdge createGJaxbEdgeFromNeo4JRelationship(Relationship relation, String viewName, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbEdge model = new GJaxbEdge();
		if (viewName == null || viewName.trim().isEmpty()) {
			viewName = "anyView";
		}
		if (relation.hasProperty("modelEdgeId")) {
			model.setId(((String) relation.getProperty("modelEdgeId")).replace("_c__" + collaborationName, "").replace("_k__" + knowledgeSpaceName, ""));
			model.setType(QName.valueOf((String) relation.getProperty("type")));

			if (relation.hasProperty("role")) {
				// roles are stored as a serialized list string
				String storedRoles = (String) relation.getProperty("role");
				String[] roles = storedRoles.replace("[", "").replace("]", "").split(",");
				for (int i = 0; i < roles.length; i++) {
					model.getRole().add(roles[i].trim());
				}
			}

			// source and target nodes
			model.setSource(createGJaxbNodeFromNeo4JNode(relation.getStartNode(), viewName, collaborationName, knowledgeSpaceName));
			// Both end nodes are converted with the same view and suffixes, so each edge carries
			// full copies of its source and target.
			model.setTarget(createGJaxbNodeFromNeo4JNode(relation.getEndNode(), viewName, collaborationName, knowledgeSpaceName));

			// load properties
			for (String key : relation.getPropertyKeys()) {
				if (key.startsWith("property_")) {
					// Values are cast to String, unlike the node reader's String.valueOf, so a
					// non-string property value throws ClassCastException here.
					model.getProperty().add(GenericModelHelper.createProperty(key.substring("property_".length()), (String) relation.getProperty(key)));
				}
			}

			// Unlike nodes, there is no fallback to "anyView" when the given view has no UI keys.
			if (relation.hasProperty("ui_path_type_in_" + viewName)) {
				model.setPathType(GJaxbPathEdgeType.fromValue((String) relation.getProperty("ui_path_type_in_" + viewName)));
			}
			if (relation.hasProperty("ui_source_position_in_" + viewName)) {
				model.setSourcePosition(new GJaxbEdge.SourcePosition());
				model.getSourcePosition().setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall((String) relation.getProperty("ui_source_position_in_" + viewName), GJaxbPosition.class));
			}
			if (relation.hasProperty("ui_target_position_in_" + viewName)) {
				model.setTargetPosition(new GJaxbEdge.TargetPosition());
				model.getTargetPosition().setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall((String) relation.getProperty("ui_target_position_in_" + viewName), GJaxbPosition.class));
			}
			if (relation.hasProperty("ui_breakpoints_in_" + viewName)) {
				JSONArray breaks = new JSONArray((String) relation.getProperty("ui_breakpoints_in_" + viewName));
				for (int i = 0; i < breaks.length(); i++) {
					// Each array element is turned back into a string and unmarshalled separately,
					// matching how they were written one by one.
					model.getBreakpoint().add((GJaxbBreakpoint) JSONJAXBContext.getInstance().unmarshall(breaks.getJSONObject(i).toString(), GJaxbBreakpoint.class));
				}
			}
		} else {
			for (String key : relation.getPropertyKeys()) {
				model.getProperty().add(GenericModelHelper.createProperty(key, (String) relation.getProperty(key)));
			}
		}
		return model;
	}

	/**
	 * Returns the first relationship of that type and direction in Neo4j's iteration order, or
	 * null when there is none.
	 */
	public static Relationship findRelation(Node node, String relationType, Direction direction) {
		Iterable<Relationship> it = node.getRelationships(new RelationshipType() {
			@Override
			public String name() {
				return relationType;
			}
		}, direction);
		if (it.iterator().hasNext()) {
			return it.iterator().next();
		}
		return null;
	}
}
