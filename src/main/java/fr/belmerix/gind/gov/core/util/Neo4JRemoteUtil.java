/*
 * Gives the driver-API version of the embedded JSON conversion. It uses "nodeType" and "edgeType"
 * keys, with no shape or name, and each property becomes a single-key {key: value} object
 * converted with asObject. Because a driver relationship holds only endpoint ids, the endpoint
 * label check first fetches the nodes through CoreGovRemoteImpl.
 */
package fr.belmerix.gind.gov.core.util;

import fr.belmerix.gind.gov.core.service.CoreGovRemoteImpl;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.driver.v1.types.Node;
import org.neo4j.driver.v1.types.Relationship;

public class Neo4JRemoteUtil {

	public static JSONObject createJSONFromNode(Node node) {
		JSONObject res = new JSONObject();
		res.put("id", String.valueOf(node.id()));
		// The type is parsed as a QName when present, otherwise "".
		res.put("nodeType", node.containsKey("type") ? QName.valueOf(node.get("type").asString()) : "");
		JSONArray labels = new JSONArray();
		node.labels().forEach(label -> {
			JSONObject j = new JSONObject();
			j.put("label", label);
			labels.put(j);
		});
		res.put("labels", labels);

		JSONArray properties = new JSONArray();
		node.keys().forEach(key -> {
			JSONObject j = new JSONObject();
			// The property key itself is the JSON key here, unlike the embedded {name, value}
			// shape.
			j.put(key, node.get(key).asObject());
			properties.put(j);
		});
		res.put("properties", properties);
		return res;
	}

	public static JSONObject createJSONFromRelationShip(Relationship relation) {
		JSONObject res = new JSONObject();
		res.put("id", String.valueOf(relation.id()));
		res.put("edgeType", relation.containsKey("type") ? QName.valueOf(relation.get("type").asString()) : "");
		res.put("source", String.valueOf(relation.startNodeId()));
		res.put("target", String.valueOf(relation.endNodeId()));
		JSONArray properties = new JSONArray();
		relation.keys().forEach(key -> {
			JSONObject j = new JSONObject();
			j.put(key, relation.get(key).asObject());
			properties.put(j);
		});
		res.put("properties", properties);
		return res;
	}

	public static boolean hasSourceOrTargetNodeWithLabel(CoreGovRemoteImpl core, Relationship relation, String labelName) {
		// The start node is always fetched, even for a null labelName. The end node is fetched
		// only when the start node lacks the label, because of the short-circuit.
		return hasLabel(core.getNeo4jNodeByID(relation.startNodeId()), labelName) || hasLabel(core.getNeo4jNodeByID(relation.endNodeId()), labelName);
	}

	public static boolean hasLabel(Node node, String labelName) {
		// A null labelName matches any node.
		return labelName == null || node.hasLabel(labelName);
	}

}
