/*
 * Stand-in for javax.jnlp.ServiceManager of Java Web Start (JNLP API), which no registry serves.
 * No Web Start host runs here, so every lookup fails as it does outside Web Start.
 */
package javax.jnlp;

public final class ServiceManager {
    private ServiceManager() { }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("No Java Web Start host: " + name);
    }
}
