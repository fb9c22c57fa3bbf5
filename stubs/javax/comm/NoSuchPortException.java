// Replacement for the javax.comm API, which no registry serves: only what ObsaVan uses.
package javax.comm;

public class NoSuchPortException extends Exception {
    public NoSuchPortException(String message) {
        super(message);
    }
}
