// Replacement for the javax.comm API, which no registry serves: only what ObsaVan uses.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
