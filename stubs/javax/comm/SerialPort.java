// Replacement for the javax.comm API, which no registry serves: only what ObsaVan uses.
// The serial work is handed on to jSerialComm.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a jSerialComm port, passing streams, line settings and close straight to it; rejected
 * settings throw UnsupportedCommOperationException.
 */
public class SerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

    private final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if(!port.setComPortParameters(baudRate, dataBits, stopBits, parity))
            throw new UnsupportedCommOperationException(port.getSystemPortPath());
    }

    public void close() {
        port.closePort();
    }
}
