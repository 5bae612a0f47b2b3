/*
 * Stand-in for the maker's GenericModelHelper (its library is not served by any registry): the
 * property helpers of the generic model.
 */
package fr.belmerix.gind.models.generic.modeler;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.List;

public class GenericModelHelper {

    public static GJaxbProperty createProperty(String name, String value) {
        GJaxbProperty property = new GJaxbProperty();
        property.setName(name);
        property.setValue(value);
        return property;
    }

    /**
     * The first property with that name, else null.
     */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
        for (GJaxbProperty property : properties) {
            if (property != null && name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }
}
