// Replacement for the javax.comm API, which no registry serves: only what ObsaVan uses.
package javax.comm;

public class PortInUseException extends Exception {
    public PortInUseException(String message) {
        super(message);
    }
}
