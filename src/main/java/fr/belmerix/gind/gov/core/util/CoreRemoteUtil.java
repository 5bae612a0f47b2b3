/*
 * Converts between Neo4j driver nodes and relationships and the generic model's GJaxbNode and
 * GJaxbEdge objects, in both directions. Reading copies "property_"-prefixed keys into model
 * properties. It takes per-view UI data from "ui_..._in_<view>" keys, falling back to "_in_null"
 * keys, and turns the stored single-quoted JSON back into double-quoted JSON before unmarshalling.
 * Writing builds one Cypher MATCH ... SET ... RETURN string that finds the entity by its stored
 * modelNodeId or modelEdgeId. It runs the string through CoreGovRemoteImpl.execute and returns the
 * single updated entity. The static initializer registers the core_gov ObjectFactory with the
 * shared JSONJAXBContext when the class loads, before any method runs.
 */
package fr.belmerix.gind.gov.core.util;

import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.gov.core.service.CoreGovRemoteImpl;
import fr.belmerix.gind.gov.core_gov.ObjectFactory;
import fr.belmerix.gind.modeler.genericmodel.GJaxbDimension;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.neo4j.driver.v1.Driver;
import org.neo4j.driver.v1.StatementResult;
import org.neo4j.driver.v1.Value;
import org.neo4j.driver.v1.types.Node;
import org.neo4j.driver.v1.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreRemoteUtil {
	/**
	 * Used only for warnings about empty labels and properties that carry no value.
	 */
	private static Logger LOG = LoggerFactory.getLogger(CoreRemoteUtil.class.getName());

	static {
		// Runs once at class load; a RuntimeException thrown here makes class initialization fail,
		// so the class cannot be used afterwards.
		try {
			JSONJAXBContext.getInstance().addOtherObjectFactory(new Class[] { ObjectFactory.class });
		} catch (SOAException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Written to the node_status key; here only ACTIF is ever set, and only when a node has no
	 * status yet.
	 */
	public enum nodeStatus {
		ACTIF, FREEZE;
	}

	/**
	 * Without a modelNodeId key, every raw key is copied as a property and nothing else is mapped.
	 * With one, the id has the "_c__" + collaborationName and "_k__" + knowledgeSpaceName
	 * fragments removed wherever they occur. For example, "task1_c__collabA_k__ksB" with
	 * collaborationName "collabA" and knowledgeSpaceName "ksB" gives "task1".
	 */
	public static GJaxbNode createGJaxbNodeFromNeo4JNode(Driver driver, Node node, String viewName, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbNode model = new GJaxbNode();
		// The blank-view default matches the one the update methods use, so keys written without a
		// view are found again on read.
		if (viewName == null || viewName.trim().isEmpty())
			viewName = "anyView";

		if (node.containsKey("modelNodeId")) {
			model.setId(node.get("modelNodeId").asString().replace("_c__" + collaborationName, "").replace("_k__" + knowledgeSpaceName, ""));
			model.setType(QName.valueOf(node.get("type").asString()));

			if (node.containsKey("role")) {
				String storedRoles = node.get("role").asString();
				// Roles are stored in List.toString form: "[a, b]" loses its brackets, is split on
				// commas and each part is trimmed, giving "a" and "b". A stored "[]" gives one
				// empty-string role.
				String[] roles = storedRoles.replace("[", "").replace("]", "").split(",");
				for (int i = 0; i < roles.length; i++) {
					model.getRole().add(roles[i].trim());
				}
			}

			for (String key : node.keys()) {
				// Only prefixed keys become properties, with the prefix removed, so
				// "property_name" becomes "name".
				if (key.startsWith("property_")) {
					model.getProperty().add(GenericModelHelper.createProperty(key.substring("property_".length()), node.get(key).asString()));
				}
			}

			// The view-specific key wins over the "_in_null" key. Single quotes are swapped back
			// to double quotes because the writers store JSON that way.
			if (node.containsKey("ui_dimension_in_" + viewName)) {
				model.setDimension((GJaxbDimension) JSONJAXBContext.getInstance().unmarshall(node.get("ui_dimension_in_" + viewName).asString().replace("'", "\""), GJaxbDimension.class));
			} else if (node.containsKey("ui_dimension_in_null")) {
				model.setDimension((GJaxbDimension) JSONJAXBContext.getInstance().unmarshall(node.get("ui_dimension_in_null").asString().replace("'", "\""), GJaxbDimension.class));
			}
			if (node.containsKey("ui_position_in_" + viewName)) {
				model.setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall(node.get("ui_position_in_" + viewName).asString().replace("'", "\""), GJaxbPosition.class));
			} else if (node.containsKey("ui_position_in_null")) {
				model.setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall(node.get("ui_position_in_null").asString().replace("'", "\""), GJaxbPosition.class));
			}
			// Color has no JSON, so it is copied as is; its fallback key is "ui_color_in_mm_null".
			if (node.containsKey("ui_color_in_" + viewName)) {
				model.setColor(node.get("ui_color_in_" + viewName).asString());
			} else if (node.containsKey("ui_color_in_mm_null")) {
				model.setColor(node.get("ui_color_in_mm_null").asString());
			}
			if (node.containsKey("geoLocalisation")) {
				// geoLocalisation and view are stored as a bare JSON body and are not per view.
				// Each is wrapped in an object keyed by its element name so that it unmarshalls
				// into the wrapper class.
				model.setGeoLocalisation((GJaxbNode.GeoLocalisation) JSONJAXBContext.getInstance().unmarshall("{ \"geoLocalisation\" : " + node.get("geoLocalisation").asString().replace("'", "\"") + " }", GJaxbNode.GeoLocalisation.class));
			}
			if (node.containsKey("view")) {
				model.setView((GJaxbNode.View) JSONJAXBContext.getInstance().unmarshall("{ \"view\" : " + node.get("view").asString().replace("'", "\"") + " }", GJaxbNode.View.class));
			}
		} else {
			// Every value is read with asString, so each raw key here must hold a string value.
			for (String key : node.keys()) {
				model.getProperty().add(GenericModelHelper.createProperty(key, node.get(key).asString()));
			}
		}
		return model;
	}

	/**
	 * SET only adds or overwrites, so existing keys and labels missing from the model stay on the
	 * node. result.single() needs exactly one matching record, otherwise the driver throws.
	 */
	public static Node updateNeo4JNodeFromGJaxbNode(Driver driver, Node node, GJaxbNode model, String viewName, List<String> labels) throws Exception {
		if (viewName == null || viewName.trim().isEmpty())
			viewName = "anyView";
		// The stored id is the value of the "name" property when one exists, otherwise the model
		// id.
		String name = ((GenericModelHelper.findProperty("name", model.getProperty()) != null) ? GenericModelHelper.findProperty("name", model.getProperty()).getValue() : model.getId());
		// Each double-quoted literal passes through escapeString, and each backquoted name through
		// escapeName.
		String params = "n.id= \"" + escapeString(name) + "\"";
		if (model.getType() != null) {
			params += ", n.type= \"" + escapeString(model.getType().toString().trim()) + "\"";
		}

		// Every updated node gets the "nodes" label, plus one backquoted label for each cleaned
		// role and for each non-empty entry in labels.
		String addlabels = ":nodes";
		if (model.getRole() != null && !model.getRole().isEmpty()) {
			List<String> cleanRole = cleanList(model.getRole());
			// Stored in the "[a, b]" form that createGJaxbNodeFromNeo4JNode parses back.
			params += ", n.role= \"" + escapeString(cleanRole.toString()) + "\"";
			for (String role : cleanRole) {
				addlabels += ":`" + escapeName(role) + "`";
			}
		}

		// labels must not be null; null or empty entries are skipped with a warning.
		for (String label : labels) {
			if (label != null && !label.isEmpty()) {
				addlabels += ":`" + escapeName(label) + "`";
			} else {
				LOG.warn("No label on node!!!");
			}
		}

		// value is used before bigValue. A property with neither is not written, only logged.
		// Double quotes in values become single quotes, so `say "hi"` reads back as `say 'hi'`.
		for (GJaxbProperty prop : model.getProperty()) {
			if (prop.getValue() != null) {
				params += ", n.`property_" + escapeName(prop.getName()) + "` = \"" + cleanPropertyValue(prop.getValue()) + "\"";
			} else if (prop.getBigValue() != null && !prop.getBigValue().isNil()) {
				params += ", n.`property_" + escapeName(prop.getName()) + "` = \"" + cleanPropertyValue(prop.getBigValue().getValue()) + "\"";
			} else {
				LOG.warn("Impossible to add property value '" + prop.getName() + "' on node " + name);
			}
		}

		// A missing key gives a null Value, so only an absent or blank status becomes ACTIF, and
		// an existing FREEZE is kept.
		if (node.get("node_status").isNull() || node.get("node_status").isEmpty() || node.get("node_status").asString().trim().isEmpty()) {
			params += ", n.node_status = \"" + nodeStatus.ACTIF.name() + "\"";
		}

		if (model.getDimension() != null) {
			// The marshalled JSON has its double quotes turned into single quotes and is then
			// escaped; the reader reverses the quote swap.
			params += ", n.`ui_dimension_in_" + escapeName(viewName) + "`= \"" + escapeString(JSONJAXBContext.getInstance().marshallAnyElement(model.getDimension()).replace("\"", "'")) + "\"";
		}
		if (model.getPosition() != null) {
			params += ", n.`ui_position_in_" + escapeName(viewName) + "`= \"" + escapeString(JSONJAXBContext.getInstance().marshallAnyElement(model.getPosition()).replace("\"", "'")) + "\"";
		}
		if (model.getColor() != null) {
			params += ", n.`ui_color_in_" + escapeName(viewName) + "`= \"" + escapeString(model.getColor().trim()) + "\"";
		}
		if (model.getGeoLocalisation() != null) {
			params += ", n.`geoLocalisation` = \"" + escapeString(JSONJAXBContext.getInstance().marshallAnyElement(model.getGeoLocalisation()).replace("\"", "'")) + "\"";
		}
		if (model.getView() != null) {
			params += ", n.`view` = \"" + escapeString(JSONJAXBContext.getInstance().marshallAnyElement(model.getView()).replace("\"", "'")) + "\"";
		}
		// For example, roles "r" and labels "L" give the prefix "n:nodes:`r`:`L`, " ahead of the
		// property assignments.
		String newLabels = "";
		if (!addlabels.trim().isEmpty()) {
			newLabels = "n" + addlabels + ", ";
		}
		// The node is matched by its own stored modelNodeId value, not by the model id.
		String query = "match (n { modelNodeId : \"" + escapeString(node.get("modelNodeId").asString()) + "\"}) set " + newLabels + params + "  return n";
		StatementResult result = CoreGovRemoteImpl.execute(driver, query);
		return result.single().get("n").asNode();
	}

	/**
	 * Double quotes become single quotes rather than being escaped, and then backslashes are
	 * doubled: a\b"c becomes a\\b'c.
	 */
	private static String cleanPropertyValue(String value) {
		return value.replace("\"", "'").replace("\\", "\\\\");
	}

	private static String escapeString(String value) {
		// null passes through unchanged. Backslashes are doubled first so that the backslash added
		// before each quote is not doubled too: a"b becomes a\"b.
		return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String escapeName(String name) {
		// Doubling a backquote keeps it literal inside a backquoted identifier: a`b becomes a``b.
		return name == null ? null : name.replace("`", "``");
	}

	/**
	 * Returns a new list, leaving the input untouched. Each role is trimmed and loses every
	 * newline and tab, wherever they occur.
	 */
	private static List<String> cleanList(List<String> roles) {
		List<String> list = new ArrayList<>();
		roles.forEach(role -> list.add(role.trim().replace("\n", "").replace("\t", "")));
		return list;
	}

	/**
	 * Follows the node update but sets no labels and no status. The relationship is matched by its
	 * stored modelEdgeId in any outgoing pattern, and exactly one record must come back.
	 */
	public static Relationship updateNeo4JEdgeFromGJaxbEdge(Driver driver, Relationship edge, GJaxbEdge model, String viewName) throws Exception {
		if (viewName == null || viewName.trim().isEmpty())
			viewName = "anyView";
		String name = (GenericModelHelper.findProperty("name", model.getProperty()) != null) ? GenericModelHelper.findProperty("name", model.getProperty()).getValue() : model.getId();
		String params = "r.id= \"" + escapeString(name) + "\"";

		if (model.getType() != null) {
			params += ", r.type= \"" + escapeString(model.getType().toString().trim()) + "\"";
		}
		if (!model.getRole().isEmpty()) {
			params += ", r.role= \"" + escapeString(cleanList(model.getRole()).toString()) + "\"";
		}
		for (GJaxbProperty prop : model.getProperty()) {
			if (prop.getValue() != null) {
				params += ", r.`property_" + escapeName(prop.getName()) + "` = \"" + cleanPropertyValue(prop.getValue()) + "\"";
			} else if (prop.getBigValue() != null && !prop.getBigValue().isNil()) {
				params += ", r.`property_" + escapeName(prop.getName()) + "` = \"" + cleanPropertyValue(prop.getBigValue().getValue()) + "\"";
			} else {
				LOG.warn("Impossible to add property value '" + prop.getName() + "' on edge " + name);
			}
		}
		// Only the inner position is stored, not its SourcePosition or TargetPosition wrapper, per
		// view.
		if (model.getSourcePosition() != null) {
			params += ", r.`ui_source_position_in_" + escapeName(viewName) + "`= \"" + escapeString(JSONJAXBContext.getInstance().marshallAnyElement(model.getSourcePosition().getPosition()).replace("\"", "'")) + "\"";
		}
		if (model.getTargetPosition() != null) {
			params += ", r.`ui_target_position_in_" + escapeName(viewName) + "`= \"" + escapeString(JSONJAXBContext.getInstance().marshallAnyElement(model.getTargetPosition().getPosition()).replace("\"", "'")) + "\"";
		}
		String query = "match (n1)-[r { modelEdgeId: \"" + escapeString(edge.get("modelEdgeId").asString()) + "\" } ]->(n2) set " + params + " return r";
		StatementResult result = CoreGovRemoteImpl.execute(driver, query);
		return result.single().get("r").asRelationship();
	}

	/**
	 * Applies the same id stripping and role parsing as nodes. Source and target are converted
	 * with the same view and names, but only when modelEdgeId is present; otherwise they stay
	 * unset and every raw key becomes a property.
	 */
	public static GJaxbEdge createGJaxbEdgeFromNeo4JRelationship(Driver driver, Relationship relation, Node source, Node target, String viewName, String collaborationName, String knowledgeSpaceName) throws Exception {
		if (viewName == null || viewName.trim().isEmpty())
			viewName = "anyView";
		GJaxbEdge model = new GJaxbEdge();
		if (relation.containsKey("modelEdgeId")) {
			model.setId(relation.get("modelEdgeId").asString().replace("_c__" + collaborationName, "").replace("_k__" + knowledgeSpaceName, ""));
			model.setType(QName.valueOf(relation.get("type").asString()));

			if (relation.containsKey("role")) {
				String storedRoles = relation.get("role").asString();
				String[] roles = storedRoles.replace("[", "").replace("]", "").split(",");
				for (int i = 0; i < roles.length; i++) {
					model.getRole().add(roles[i].trim());
				}
			}

			model.setSource(createGJaxbNodeFromNeo4JNode(driver, source, viewName, collaborationName, knowledgeSpaceName));
			model.setTarget(createGJaxbNodeFromNeo4JNode(driver, target, viewName, collaborationName, knowledgeSpaceName));

			for (String key : relation.keys()) {
				if (key.startsWith("property_")) {
					model.getProperty().add(GenericModelHelper.createProperty(key.substring("property_".length()), relation.get(key).asString()));
				}
			}
			if (relation.containsKey("ui_source_position_in_" + viewName)) {
				// The wrapper is created only when a key is found, so getSourcePosition() stays
				// null otherwise.
				model.setSourcePosition(new GJaxbEdge.SourcePosition());
				model.getSourcePosition().setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall(relation.get("ui_source_position_in_" + viewName).asString().replace("'", "\""), GJaxbPosition.class));
			} else if (relation.containsKey("ui_source_position_in_null")) {
				model.setSourcePosition(new GJaxbEdge.SourcePosition());
				model.getSourcePosition().setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall(relation.get("ui_source_position_in_null").asString().replace("'", "\""), GJaxbPosition.class));
			}
			if (relation.containsKey("ui_target_position_in_" + viewName)) {
				model.setTargetPosition(new GJaxbEdge.TargetPosition());
				model.getTargetPosition().setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall(relation.get("ui_target_position_in_" + viewName).asString().replace("'", "\""), GJaxbPosition.class));
			} else if (relation.containsKey("ui_target_position_in_null")) {
				model.setTargetPosition(new GJaxbEdge.TargetPosition());
				model.getTargetPosition().setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall(relation.get("ui_target_position_in_null").asString().replace("'", "\""), GJaxbPosition.class));
			}
		} else {
			for (String key : relation.keys()) {
				model.getProperty().add(GenericModelHelper.createProperty(key, relation.get(key).asString()));
			}
		}
		return model;
	}

	/**
	 * Probes the type by attempting the conversion: any exception, including one from a null val,
	 * gives false.
	 */
	public static boolean isNode(Value val) {
		try {
			val.asNode();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the same probing as isNode, but for relationships.
	 */
	public static boolean isRelationship(Value val) {
		try {
			val.asRelationship();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Uses the same probing as isNode, but for paths.
	 */
	public static boolean isPath(Value val) {
		try {
			val.asPath();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
