/*
 * Stand-in for the maker's UncheckedException (its library is not served by any registry): a
 * RuntimeException that carries a checked cause.
 */
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UncheckedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
