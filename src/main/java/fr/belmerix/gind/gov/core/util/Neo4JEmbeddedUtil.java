/*
 * Turns embedded-API nodes and relationships into org.json objects. Each object carries the
 * internal id as a string, a "Node" or "Edge" shape tag, a name, a type parsed as a QName, and a
 * list of {name, value} property entries. Label checks treat a null label name as matching any
 * node.
 */
package fr.belmerix.gind.gov.core.util;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

public class Neo4JEmbeddedUtil {

	/**
	 * "name" and "type" are QNames parsed from the property_name and type properties, or "" when
	 * they are absent. Both properties must be Strings, or the cast fails.
	 */
	public static JSONObject createJSONFromNode(Node node) {
		JSONObject res = new JSONObject();
		res.put("id", String.valueOf(node.getId()));
		res.put("shape", "Node");
		res.put("name", node.hasProperty("property_name") ? QName.valueOf((String) node.getProperty("property_name")) : "");
		res.put("type", node.hasProperty("type") ? QName.valueOf((String) node.getProperty("type")) : "");
		JSONArray labels = new JSONArray();
		node.getLabels().forEach(label -> {
			JSONObject j = new JSONObject();
			j.put("label", label);
			labels.put(j);
		});
		res.put("labels", labels);

		JSONArray properties = new JSONArray();
		// Lists every key, including type and property_name, with its raw stored value.
		node.getPropertyKeys().forEach(key -> {
			JSONObject j = new JSONObject();
			j.put("name", key);
			j.put("value", node.getProperty(key));
			properties.put(j);
		});
		res.put("properties", properties);
		return res;
	}

	public static JSONObject createJSONFromRelationShip(Relationship relation) {
		JSONObject res = new JSONObject();
		res.put("id", String.valueOf(relation.getId()));
		res.put("shape", "Edge");
		res.put("type", relation.hasProperty("type") ? QName.valueOf((String) relation.getProperty("type")) : "");
		// The name is the local part of the type QName: a type of "{ns}flow" gives the name
		// "flow", and a missing type gives "".
		QName name = relation.hasProperty("type") ? (QName) res.get("type") : new QName("");
		res.put("name", name.getLocalPart());
		res.put("source", String.valueOf(relation.getStartNode().getId()));
		res.put("target", String.valueOf(relation.getEndNode().getId()));
		JSONArray properties = new JSONArray();
		relation.getPropertyKeys().forEach(key -> {
			JSONObject j = new JSONObject();
			j.put("name", key);
			j.put("value", relation.getProperty(key));
			properties.put(j);
		});
		res.put("properties", properties);
		return res;
	}

	/**
	 * True when either endpoint carries the label, and always true for a null labelName.
	 */
	public static boolean hasSourceOrTargetNodeWithLabel(Relationship relation, String labelName) {
		return hasLabel(relation.getStartNode(), labelName) || hasLabel(relation.getEndNode(), labelName);
	}

	public static boolean hasLabel(Node node, String labelName) {
		if(labelName == null) {
			return true;
		}
		// The node is checked against an anonymous Label whose name() returns labelName.
		return node.hasLabel(new Label() {
			@Override
			public String name() {
				return labelName;
			}
		});
	}

}
