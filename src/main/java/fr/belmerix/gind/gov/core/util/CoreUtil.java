/*
 * Converts between the generic modeler's JAXB nodes and edges and Neo4j nodes and relationships,
 * in both directions. Model properties are stored under a "property_" prefix, and roles are stored
 * as a bracketed list string. UI data that belongs to one metamodel (dimension, position, color,
 * edge type) is stored as JSON or text under keys suffixed with that metamodel's QName. The read
 * methods strip the collaboration and knowledge-space suffixes that createIdUsingCollaboration
 * appends. The static initializer registers the ObjectFactory with the shared JSON JAXB context
 * before any of these conversions run.
 */
package fr.belmerix.gind.gov.core.util;

import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.gov.core_gov.ObjectFactory;
import fr.belmerix.gind.modeler.genericmodel.GJaxbDimension;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

public class CoreUtil {

	/**
	 * Used only for warnings when a property value is null and cannot be written.
	 */
	private static Logger LOG = Logger.getLogger(CoreUtil.class.getName());

	static {
		// If registration fails, the RuntimeException escapes the static initializer, so the class
		// fails to initialize and none of its methods can be used.
		try {
			JSONJAXBContext.getInstance().addOtherObjectFactory(ObjectFactory.class);
		} catch (SOAException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Values for the "node_status" property; this class writes only ACTIF, and only as a default.
	 */
	public static enum nodeStatus {
		ACTIF, FREEZE
	}

	/**
	 * Each call adds another JVM shutdown hook, which closes the database in its own thread when
	 * the JVM exits.
	 */
	public static void registerShutdownHook(final GraphDatabaseService graphDb) {

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				graphDb.shutdown();
			}
		});
	}

	// permettant de garantir l'unicite d'un Id par collaboration et par
	// espace de connaissance
	public static String createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
		// Example: id "A", collaboration "c1", space "k1" gives "A_c__c1_k__k1"; a null part is
		// left out, and with both null the id is returned unchanged.
		String newId = id;
		if (collaborationName != null) {
			newId = newId + "_c__" + collaborationName;
		}

		if (knowledgeSpaceName != null) {
			newId = newId + "_k__" + knowledgeSpaceName;
		}

		return newId;
	}

	
	/**
	 * Nodes with a "modelNodeId" are read as model nodes; any other node has every raw property
	 * copied under its unprefixed key. In both cases a value that is not a String fails the cast
	 * with ClassCastException.
	 */
	public static GJaxbNode createGJaxbNodeFromNeo4JNode(Node node, QName metaModel, String collaborationName, String knowledgeSpaceName) throws Exception {

		GJaxbNode model = new GJaxbNode();

		if (node.hasProperty("modelNodeId")) {
			// Removes the suffixes added by createIdUsingCollaboration, so "A_c__c1_k__k1" read
			// with c1 and k1 gives back "A".
			model.setId(((String) node.getProperty("modelNodeId")).replace("_c__" + collaborationName, "").replace("_k__" + knowledgeSpaceName, ""));
			// The type is stored in QName.toString form such as "{ns}local", which QName.valueOf
			// parses back.
			model.setType(QName.valueOf((String) node.getProperty("type")));
			
			// plusieurs role possible
			if (node.hasProperty("role")) {
				String storedRoles = (String) node.getProperty("role");
				System.out.println("roles = "+storedRoles);
				// Parses the List.toString format written by the update methods: "[r1, r2]"
				// becomes "r1" and "r2" after the brackets are removed, the string is split at
				// commas and each part is trimmed.
				String[] roles =storedRoles.replace("[", "").replace("]", "").split(",");
				for (int i = 0; i < roles.length; i++) {
					model.getRole().add(roles[i].trim()); 	
				}
			}

			// Only prefixed keys become model properties, with the prefix removed, so
			// "property_name" becomes "name"; "id", "type", "role" and the UI keys are skipped.
			for (String key : node.getPropertyKeys()) {
				if (key.startsWith("property_")) {
					model.getProperty().add(GenericModelHelper.createProperty(key.substring("property_".length()), (String) node.getProperty(key)));
					
				}
			}

			// The UI keys end with metaModel.toString(); when metaModel is null, no dimension,
			// position or color is read.
			if (metaModel != null) {
				if (node.hasProperty("ui_dimension_in_mm_" + metaModel)) {
					model.setDimension((GJaxbDimension) JSONJAXBContext.getInstance().unmarshall((String) node.getProperty("ui_dimension_in_mm_" + metaModel), GJaxbDimension.class));
				}
				if (node.hasProperty("ui_position_in_mm_" + metaModel)) {
					model.setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall((String) node.getProperty("ui_position_in_mm_" + metaModel), GJaxbPosition.class));
				}
				if (node.hasProperty("ui_color_in_mm_" + metaModel)) {
					model.setColor((String) node.getProperty("ui_color_in_mm_" + metaModel));
				}
			}
		} else {
			// Non-model nodes are read with no type, roles or UI data.
			for (String key : node.getPropertyKeys()) {
				model.getProperty().add(GenericModelHelper.createProperty(key, (String) node.getProperty(key)));
			}
		}

		return model;
	}

	/**
	 * Only adds or overwrites data; properties and labels already on the node that are absent from
	 * the model are kept.
	 */
	public static void updateNeo4JNodeFromGJaxbNode(Node node, GJaxbNode model, QName metaModel, List<String> labels) throws Exception {

		// The "id" property takes the model's "name" property if there is one, otherwise the model
		// id.
		String name = GenericModelHelper.findProperty("name", model.getProperty()) != null ? GenericModelHelper.findProperty("name", model.getProperty()).getValue() : model.getId();
		node.setProperty("id", name);

		if (model.getType() != null) {
			node.setProperty("type", model.getType().toString().trim());
		}

		// plusieurs role possible
		if (model.getRole() != null && !model.getRole().isEmpty()) {
			// Stored in the "[r1, r2]" form that the read methods parse back.
			List<String> cleanRole = cleanList(model.getRole());
			node.setProperty("role", cleanRole.toString());
			// ajout des roles comme labels aux noeuds
			cleanRole.forEach(role -> {
				// Each cleaned role is also added to the node as a label with the same name.
				node.addLabel(new Label() {
					public String name() {
						return role.trim();
					}
				});
			});
		}

		// Ajout des labels
		labels.forEach(label -> {
			// The labels list itself must not be null; null entries in it are skipped.
			if (label != null) {
				node.addLabel(new Label() {
					public String name() {
						return label.trim();
					}
				});
			}
		});

		for (GJaxbProperty prop : model.getProperty()) {
			if (prop.getValue() != null) {
				// A property named "x" is stored under "property_x"; properties with a null value
				// are skipped with a warning.
				node.setProperty("property_"+prop.getName(), prop.getValue());
			} else {
				LOG.warning("Impossible to add property value '"+prop.getName()+"' on node "+name);
			}
		}

		// Set only when the node has no status yet, so a status already stored, such as FREEZE, is
		// kept.
		if (!node.hasProperty("node_status")) {
			node.setProperty("node_status", nodeStatus.ACTIF.name());
		}

		// UI attributes are written under the same metamodel-suffixed keys that
		// createGJaxbNodeFromNeo4JNode reads.
		if (metaModel != null) {
			if (model.getDimension() != null) {
				node.setProperty("ui_dimension_in_mm_" + metaModel, JSONJAXBContext.getInstance().marshallAnyElement(model.getDimension()));
			}
			if (model.getPosition() != null) {
				node.setProperty("ui_position_in_mm_" + metaModel, JSONJAXBContext.getInstance().marshallAnyElement(model.getPosition()));
			}
			if (model.getColor() != null) {
				node.setProperty("ui_color_in_mm_" + metaModel, model.getColor().trim());
			}
		}

	}

	/**
	 * Trims each role and removes its newline and tab characters. The input list is left
	 * unchanged.
	 */
	private static List<String> cleanList(List<String> roles) {
		List<String> list = new ArrayList<>();
		roles.forEach(role -> {
			list.add(role.trim().replace("\n", "").replace("\t", ""));
		});
		return list;
	}

	/**
	 * Follows the same storage scheme as updateNeo4JNodeFromGJaxbEdge for nodes, but adds no
	 * labels and no node_status.
	 */
	public static void updateNeo4JEdgeFromGJaxbEdge(Relationship relation, GJaxbEdge model, QName metaModel) throws Exception {

		String name = GenericModelHelper.findProperty("name", model.getProperty()) != null ? GenericModelHelper.findProperty("name", model.getProperty()).getValue() : model.getId();
		relation.setProperty("id", name);

		if (model.getType() != null) {
			relation.setProperty("type", model.getType().toString().trim());
		}

		// plusieurs role possible
		if (!model.getRole().isEmpty()) {
			// The role list is cleaned the same way as for nodes and stored in the same bracketed
			// form.
			relation.setProperty("role", cleanList(model.getRole()).toString());
		}

		for (GJaxbProperty prop : model.getProperty()) {
			if (prop.getValue() != null) {
				relation.setProperty("property_"+prop.getName(), prop.getValue());
			} else {
				LOG.warning("Impossible to add property value '"+prop.getName()+"' on edge "+name);
			}
		}

		if (metaModel != null) {
			if (model.getSourcePosition() != null) {
				// Only the inner position is stored; the reading side wraps it again in
				// SourcePosition.
				relation.setProperty("ui_source_position_in_mm_" + metaModel, JSONJAXBContext.getInstance().marshallAnyElement(model.getSourcePosition().getPosition()));
			}
			if (model.getTargetPosition() != null) {
				relation.setProperty("ui_target_position_in_mm_" + metaModel, JSONJAXBContext.getInstance().marshallAnyElement(model.getTargetPosition().getPosition()));
			}
			if (model.getEdgeType() != null) {
				relation.setProperty("ui_edge_type_in_mm_" + metaModel,model.getEdgeType().trim());
			}
			
		}
	}

	/**
	 * Works like createGJaxbNodeFromNeo4JNode, keyed on "modelEdgeId". For model edges it also
	 * builds the source and target endpoints from the start and end nodes.
	 */
	public static GJaxbEdge createGJaxbEdgeFromNeo4JRelationship(Relationship relation, QName metaModel, String collaborationName, String knowledgeSpaceName) throws Exception {

		GJaxbEdge model = new GJaxbEdge();

		if (relation.hasProperty("modelEdgeId")) {
			// Removes the suffixes the same way as for node ids.
			model.setId(((String) relation.getProperty("modelEdgeId")).replace("_c__" + collaborationName, "").replace("_k__" + knowledgeSpaceName, ""));
			model.setType(QName.valueOf((String) relation.getProperty("type")));

			// plusieurs role possible
			if (relation.hasProperty("role")) {
				String storedRoles = (String) relation.getProperty("role");
				System.out.println("roles = "+storedRoles);
				String[] roles =storedRoles.replace("[", "").replace("]", "").split(",");
				for (int i = 0; i < roles.length; i++) {
					model.getRole().add(roles[i].trim()); 	
				}
			}

			// Each endpoint is converted on its own, with the same metamodel and suffixes, so an
			// endpoint without "modelNodeId" comes back as a raw node.
			model.setSource(CoreUtil.createGJaxbNodeFromNeo4JNode(relation.getStartNode(), metaModel, collaborationName, knowledgeSpaceName));
			model.setTarget(CoreUtil.createGJaxbNodeFromNeo4JNode(relation.getEndNode(), metaModel, collaborationName, knowledgeSpaceName));

			for (String key : relation.getPropertyKeys()) {
				if (key.startsWith("property_")) {
					model.getProperty().add(GenericModelHelper.createProperty(key.substring("property_".length()), (String) relation.getProperty(key)));
				}
			}

			if (metaModel != null) {
				if (relation.hasProperty("ui_source_position_in_mm_" + metaModel)) {
					// The wrapper must exist before its position is set, because
					// getSourcePosition() is read straight back.
					model.setSourcePosition(new GJaxbEdge.SourcePosition());
					model.getSourcePosition().setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall((String) relation.getProperty("ui_source_position_in_mm_" + metaModel), GJaxbPosition.class));
				}

				if (relation.hasProperty("ui_target_position_in_mm_" + metaModel)) {
					model.setTargetPosition(new GJaxbEdge.TargetPosition());
					model.getTargetPosition().setPosition((GJaxbPosition) JSONJAXBContext.getInstance().unmarshall((String) relation.getProperty("ui_target_position_in_mm_" + metaModel), GJaxbPosition.class));
				}
				if (relation.hasProperty("ui_edge_type_in_mm_" + metaModel)) {
					model.setEdgeType((String) relation.getProperty("ui_edge_type_in_mm_" + metaModel));
				}
			}

		} else {
			// Non-model relationships are read with every raw property only, and with no
			// endpoints.
			for (String key : relation.getPropertyKeys()) {
				model.getProperty().add(GenericModelHelper.createProperty(key, (String) relation.getProperty(key)));
			}
		}

		return model;

	}

	/**
	 * Returns the first relationship of the named type in the given direction, or null if there is
	 * none. When several match, the one returned depends on the order in which Neo4j iterates
	 * them.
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
		} else {
			return null;
		}
	}

}
