// Replacement for the javax.comm API, which no registry serves: only what ObsaVan uses.
// The serial work is handed on to jSerialComm. The system property "comm." + name (for example
// -Dcomm.COM2=/tmp/obsavan-com2) gives the device path that a port name stands for.
package javax.comm;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

public class CommPortIdentifier {

    private final com.fazecast.jSerialComm.SerialPort port;

    private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        String path = System.getProperty("comm." + name, name);
        try {
            return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(path));
        } catch(SerialPortInvalidPortException e) {
            throw new NoSuchPortException(name + " (" + path + ")");
        }
    }

    public SerialPort open(String owner, int timeout) throws PortInUseException {
        if(!port.openPort()) throw new PortInUseException(port.getSystemPortPath());
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        return new SerialPort(port);
    }
}
