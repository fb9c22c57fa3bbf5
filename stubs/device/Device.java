// Stand-in for the music device (a board with EEPROM chips and a speaker), which is not rebuilt.
// It starts socat for a pseudo-terminal pair, opens the far end and answers the program as
// shared/DEVICE.md tells: chips of 0x8000 bytes kept in memory per address byte, erased (0xFF) at
// start. It sounds nothing; it prints what it received, stored and played.
// Start: java -cp target/obsavan.jar device.Device /tmp/obsavan-com2
// and the program with -Dcomm.COM2=/tmp/obsavan-com2.
package device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Device {

    static final int CHIP_SIZE = 0x8000;

    static Map<Integer, byte[]> chips = new HashMap<Integer, byte[]>();
    static InputStream in;
    static OutputStream out;

    static byte[] chip() throws Exception {
        int addr = in.read();
        byte[] chip = chips.get(addr);
        if(chip == null) {
            chip = new byte[CHIP_SIZE];
            Arrays.fill(chip, (byte)0xFF);
            chips.put(addr, chip);
        }
        System.out.print("chip " + Integer.toHexString(addr) + ": ");
        return chip;
    }

    static void play(int note, int duration) {
        System.out.println("play note " + note + " duration " + duration);
    }

    public static void main(String[] args) throws Exception {
        File end = new File(args[0] + ".device");
        final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + args[0],
                "pty,raw,echo=0,link=" + end).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        while(!end.exists()) Thread.sleep(50);
        in = new FileInputStream(end);
        out = new FileOutputStream(end);
        System.out.println("Device waiting on " + args[0]);
        int stage = 0, c, i;
        byte[] chip;
        while((c = in.read()) >= 0) {
            // Handshake: the first 0xAA is answered with 0x05, then 0x10 with 0x08; repeats are
            // ignored.
            if(stage < 2) {
                if((stage == 0) && (c == 0xAA)) out.write(0x05);
                else if((stage == 1) && (c == 0x10)) out.write(0x08);
                else continue;
                System.out.println((++stage == 2) ? "connected" : "handshake");
                continue;
            }
            if((c < 1) || (c > 5)) continue;
            if(c == 5) System.out.println("power off");
            out.write(c);
            if(c == 1) {
                chip = chip();
                int pages = in.read();
                System.out.println("read " + pages + " pages");
                byte[] data = new byte[pages * 255];
                Arrays.fill(data, (byte)0xFF);
                System.arraycopy(chip, 0, data, 0, Math.min(data.length, CHIP_SIZE));
                out.write(data);
            } else if(c == 2) {
                chip = chip();
                int addr = (in.read() << 8) | in.read();
                StringBuilder s = new StringBuilder("stored at " + String.format("%04x", addr) + ":");
                for(i = 0; i < 64; i++) {
                    c = in.read();
                    if(addr + i < CHIP_SIZE) chip[addr + i] = (byte)c;
                    s.append(String.format(" %02x", c));
                }
                System.out.println(s);
            } else if(c == 3) {
                chip = chip();
                System.out.println("play");
                for(i = 0; i + 1 < CHIP_SIZE; i += 2) {
                    if((chip[i] == 0) && (chip[i + 1] == 0)) break;
                    play(chip[i] & 0xFF, chip[i + 1] & 0xFF);
                }
                out.write(0x27);
            } else if(c == 4) {
                play(in.read(), in.read());
                out.write(0x27);
            } else {
                stage = 0;
            }
        }
    }
}
