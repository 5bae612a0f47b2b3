/*
 * Stand-in for the maker's SOAException (its library is not served by any registry): the checked
 * exception of the JSON binding.
 */
package fr.belmerix.gind.commons.utils.jaxb;

public class SOAException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOAException(Throwable cause) {
        super(cause);
    }
}
