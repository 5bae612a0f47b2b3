/*
 * Serializes Neo4j nodes and relationships into org.json objects. Ids are the database's internal
 * ids written as strings, the "type" property is parsed as a QName (an empty string if absent),
 * and all properties are listed as an array of one-key objects.
 */
package fr.belmerix.gind.gov.core.util;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

public class Neo4JUtil {

	public static JSONObject createJSONFromNode(Node node) {
		JSONObject res = new JSONObject();
		// This is the internal Neo4j id, not the stored "id" or "modelNodeId" property.
		res.put("id", String.valueOf(node.getId()));
		res.put("nodeType", node.hasProperty("type") ? QName.valueOf((String) node.getProperty("type")) : "");
		JSONArray labels = new JSONArray();
		node.getLabels().forEach(label -> {
			JSONObject j = new JSONObject();
			j.put("label", label);
			labels.put(j);
		});
		res.put("labels", labels);
		JSONArray properties = new JSONArray();
		node.getPropertyKeys().forEach(key -> {
			JSONObject j = new JSONObject();
			// Each property becomes its own one-entry object, for example
			// [{"id":"A"},{"type":"{ns}t"}].
			j.put(key, node.getProperty(key));
			properties.put(j);
		});
		res.put("properties", properties);
		return res;
	}
	
	
	public static JSONObject createJSONFromRelationShip(Relationship relation) {
		JSONObject res = new JSONObject();
		res.put("id", String.valueOf(relation.getId()));
		res.put("edgeType", relation.hasProperty("type") ? QName.valueOf((String) relation.getProperty("type")) : "");
		// Source and target are the internal ids of the start and end nodes, so they match the
		// "id" values produced by createJSONFromNode.
		res.put("source", String.valueOf(relation.getStartNode().getId()));
		res.put("target", String.valueOf(relation.getEndNode().getId()));
		JSONArray properties = new JSONArray();
		relation.getPropertyKeys().forEach(key -> {
			JSONObject j = new JSONObject();
			j.put(key, relation.getProperty(key));
			properties.put(j);
		});
		res.put("properties", properties);
		return res;
	}
	
	

}
