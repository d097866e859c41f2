/*
 * Stand-in for javax.jnlp.UnavailableServiceException of Java Web Start (JNLP API).
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {
    public UnavailableServiceException(String message) {
        super(message);
    }
}
