/*
 * Console tool that drives a device on a serial port at 2400 baud, 8 data bits, 1 stop bit and no
 * parity, and moves chip contents and melodies between that device and local files. open must run
 * first: it sets the shared port and streams and does a three-step handshake, and each device
 * method then starts with sendAndWaitResponseCode, sending a mode code and waiting for the device
 * to echo it. main reads commands from standard input, asks for chip numbers, file names and
 * parameters, and calls the device, file and melody methods. Files hold one byte per int element,
 * and compiled melodies are note and duration pairs that end with a 0,0 pair. Failures are printed
 * to standard output and the command returns normally.
 */
package obsavan;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class ObsaVan {
    
    /**
     * The port identifier, port and both streams are set only by open; until then they are null,
     * so every device method needs a successful open first.
     */
    private CommPortIdentifier portId;
    private SerialPort sPort;
    private InputStream is;
    private OutputStream os;

    /**
     * Bytes of the link protocol; CODE_DEV_READY and CODE_MODE_OFF share the value 0x05, and which
     * one a byte means depends on the step that reads it.
     */
    static final int CODE_SERV_INIT = 0xAA;
    static final int CODE_DEV_READY = 0x05;
    static final int CODE_DEV_FINALY = 0x08;
    static final int CODE_SERV_READY = 0x10;
    /**
     * Each mode code is sent to start a command, and the device acknowledges by sending the same
     * code back, so every command method passes it as both send and response code.
     */
    static final int CODE_MODE_READ = 0x01;
    static final int CODE_MODE_WRITE = 0x02;
    static final int CODE_MODE_PLAY = 0x03;
    static final int CODE_MODE_NOTE = 0x04;
    static final int CODE_MODE_OFF = 0x05;
    static final int CODE_DEV_OK = 0x27;
    /**
     * Indexed by chip number 0..2; the address byte follows the mode code in read, write and play
     * commands, and each of the three chips holds 0x8000 = 32768 bytes.
     */
    static final int[] chipAddr = { 0xA0, 0xA0, 0xA0 };
    static final int[] chipSize = { 0x8000, 0x8000, 0x8000 };
    /**
     * writeChip cuts data into pages of this many bytes, and each page goes out as a separate
     * write command with its own start address.
     */
    static final int WRITE_PAGE_SIZE = 64;

    
    /**
     * Set by open even when the handshake throws, and cleared by close; close checks it, so a
     * second close does nothing.
     */
    private boolean opened;
    
    /**
     * Sends codeSend, then polls the input without blocking until codeResp arrives, printing and
     * dropping every other byte; there is no limit on retries, so this blocks until the device
     * answers or the stream throws, and the exception is only printed.
     */
    public final void sendAndWaitResponseCode(int codeSend, int codeResp,
            String strSendCode, String strRespCode) {
        System.out.println("Sending " + strSendCode + " code");
        System.out.println("Waiting " + strRespCode + " code...");
        // Starts one above the expected code so the loop cannot end before a byte has really been
        // read.
        int c = codeResp + 1;
        try {
            os.write(codeSend);
            int emptyCount = 0;
            do {
                  if(is.available() > 0) {
                        c = is.read();
                        System.out.println("  code = " + c);
                  } else {
                        emptyCount++;
                        // emptyCount is not reset when a byte arrives, so codeSend is written
                        // again on every sixth empty poll, that is after five 100 ms sleeps, about
                        // every 500 ms of silence.
                        if(emptyCount > 5) {
                              emptyCount = 0;
                              os.write(codeSend);
                        } else {
                              Thread.sleep(100);
                        }
                  }
            } while(c != codeResp);
        } catch(Exception ex) {
            System.out.println("> " + ex);
        }
    }

    /**
     * Returns false if the port cannot be found, opened within 30000 ms, given streams or set to
     * 2400 8N1, closing the port in the last two cases; after setup it always returns true.
     */
    public final boolean open(String name) {
        System.out.println("Getting port...");
        try {
            portId = CommPortIdentifier.getPortIdentifier(name);
        } catch(NoSuchPortException e) {
            e.printStackTrace();
            return false;
        }
        System.out.println("Opening " + name + "...");
        try {
            sPort = (SerialPort)portId.open("ObsaVan", 30000);
        } catch(PortInUseException e) {
            e.printStackTrace();
            return false;
        }
        System.out.println("Setting io...");
        try {
            os = sPort.getOutputStream();
            is = sPort.getInputStream();
        } catch(IOException e) {
            sPort.close();
            e.printStackTrace();
            return false;
        }
        System.out.println("Setting params...");
        try {
            sPort.setSerialPortParams(
                2400,
                SerialPort.DATABITS_8,
                SerialPort.STOPBITS_1,
                SerialPort.PARITY_NONE);
        } catch(UnsupportedCommOperationException e) {
            sPort.close();
            e.printStackTrace();
            return false;
        }
        // Handshake: send CODE_SERV_INIT until any byte is waiting, read bytes until
        // CODE_DEV_READY, then send CODE_SERV_READY and wait for CODE_DEV_FINALY.
        try {
            int c;
            System.out.println("Waiting for device...");
            while(is.available() <= 0) os.write(CODE_SERV_INIT);
            System.out.println("Waiting ready code...");
            do {
                  c = is.read();
                  System.out.println("code = " + c);
            } while(c != CODE_DEV_READY);
            sendAndWaitResponseCode(CODE_SERV_READY, CODE_DEV_FINALY, "ready", "finality");
            System.out.println("Connection established!");
        } catch(Exception ex) {
            System.out.println("> " + ex);
        }
        opened = true;
        return true;
    }
            
    /**
     * Returns an array of the chip's size; on an exception it returns what was read so far, with
     * zeros after it.
     */
    public final int[] readChip(int chipNum) {
        int[] result = new int[chipSize[chipNum]];
        int i, c, linesCnt, size, pages;
        String s;
        for(i = 0; i < result.length; i++) result[i] = 0;
        size = 0;
        try {
            sendAndWaitResponseCode(CODE_MODE_READ, CODE_MODE_READ, "CODE_MODE_READ", "CODE_MODE_READ");
            System.out.println("chip number = " + chipNum);
            os.write(chipAddr[chipNum]);
            // The device is asked for whole 255-byte blocks: 32768 / 255 = 128 with remainder 128,
            // so 129 is sent, one byte, and 129 * 255 = 32895 bytes will arrive.
            pages = (chipSize[chipNum] / 255);
            if((chipSize[chipNum] % 255) != 0) pages++;
            System.out.println("pages count = " + pages);
            os.write(pages);
            System.out.println("DATA (" + chipSize[chipNum] + "bytes):");
            System.out.print("0000: ");
            linesCnt = 0;
            while(size < chipSize[chipNum]) {
                c = is.read();
                result[size++] = c;
                s = Integer.toHexString(c);
                if(s.length() < 2) s = "0" + s;
                System.out.print(s + " ");
                // Post-increment makes a line break after every 16 bytes, followed by the
                // percentage done and the next offset as four hex digits; after the first line,
                // 100 * 16 / 32768 prints 0 by integer division.
                if((linesCnt++) >= 15) {
                    linesCnt = 0;
                    System.out.println("    | " + (100 * size / chipSize[chipNum]) + "%");
                    s = Integer.toHexString(size);
                    while(s.length() < 4) s = "0" + s;
                    System.out.print(s + ": ");
                    System.out.flush();
                }
            }
            // Reads and discards the bytes past the chip size, 32895 - 32768 = 127 here, so none
            // are left in the stream for the next command.
            while(size < (pages * 255)) {
                is.read();
                size++;
            }
            System.out.println("\nDONE! " + size + " bytes readed");
        } catch(Exception ex) {
            System.out.println("> " + ex);
        }
        return result;
    }
    
    /**
     * Sends the write code, the chip address, the start address as high byte then low byte, and
     * exactly 64 bytes from data[offset] on; data must have at least offset + 64 elements, and
     * nothing is read back after the data.
     */
    public final void writeChipPage(int chipNum, int[] data, int offset, int addres) {
        int i, c, linesCnt, cnt;
        String s;
        cnt = 0;
        try {
            sendAndWaitResponseCode(CODE_MODE_WRITE, CODE_MODE_WRITE, "CODE_MODE_WRITE", "CODE_MODE_WRITE");
            System.out.println("chip number = " + chipNum);
            os.write(chipAddr[chipNum]);
            System.out.println("addres = " + addres);
            os.write((addres >> 8) & 0xFF);
            os.write(addres & 0xFF);
            System.out.println("DATA:");
            s = Integer.toHexString(addres);
            while(s.length() < 4) s = "0" + s;
            System.out.print(s + ": ");
            System.out.flush();
            linesCnt = 0;
            for(i = 0; i < WRITE_PAGE_SIZE; i++) {
                c = data[offset+i];
                s = Integer.toHexString(c);
                if(s.length() < 2) s = "0" + s;
                System.out.print(s + " ");
                if((linesCnt++) >= 15) {
                    linesCnt = 0;
                    System.out.println("");
                    System.out.flush();
                    // Printed after byte i, so the label is the address of the next byte: with
                    // start 0x0040, after i = 15 the label is 0050.
                    s = Integer.toHexString(addres + i + 1);
                    while(s.length() < 4) s = "0" + s;
                    System.out.print(s + ": ");
                    System.out.flush();
                }
                // OutputStream.write sends only the low 8 bits of c.
                os.write(c);
                cnt++;
            }
        } catch(Exception ex) {
            System.out.println("> " + ex);
        }
        // Runs after an exception too, and cnt then counts only the bytes sent before it.
        System.out.println("\nDONE! " + cnt + " bytes writed");
    }

    /**
     * File offset maps straight to chip address, page by page from address 0; empty data writes no
     * pages.
     */
    public final void writeChip(int chipNum, int[] data) {
        // Data longer than the chip is cut to chipSize, and 32768 is a multiple of 64, so the
        // padding below only runs when data is shorter than the chip and tmp.length < size.
        int i, page, size = (data.length > chipSize[chipNum]) ? chipSize[chipNum] : data.length;
        if((size % WRITE_PAGE_SIZE) != 0) {
            int[] tmp = data;
            // Rounds up to whole pages and pads with zeros: 100 bytes become 128, sent as pages at
            // addresses 0 and 64.
            size = (size / WRITE_PAGE_SIZE + 1) * WRITE_PAGE_SIZE;
            data = new int[size];
            for(i = 0; i < tmp.length; i++) data[i] = tmp[i];
            for(i = tmp.length; i < size; i++) data[i] = 0;
        }
        for(page = 0; page < (size / WRITE_PAGE_SIZE); page++) {
            System.out.println("Page " + page + " of " + (size / WRITE_PAGE_SIZE));
            writeChipPage(chipNum, data, page*WRITE_PAGE_SIZE, page*WRITE_PAGE_SIZE);
        }
    }
    
    /**
     * After the play code and chip address, blocks reading until CODE_DEV_OK (0x27), printing
     * every other byte the device sends meanwhile.
     */
    public final void playChip(int chipNum) {
        int c;
        try {
            sendAndWaitResponseCode(CODE_MODE_PLAY, CODE_MODE_PLAY, "CODE_MODE_PLAY", "CODE_MODE_PLAY");
            System.out.println("chip number = " + chipNum);
            os.write(chipAddr[chipNum]);
            System.out.println("Waiting end playing...");
            do {
                c = is.read();
                System.out.println("Device response: " + c);
            } while(c != CODE_DEV_OK);
            System.out.println("Play done!");
        } catch(Exception ex) {
            System.out.println("> " + ex);
        }
    }
    
    /**
     * Sends note and duration as one byte each, then blocks until CODE_DEV_OK; main limits a typed
     * note to 0..108 and a duration to 0..255.
     */
    public final void playNote(int note, int duration) {
        int c;
        try {
            sendAndWaitResponseCode(CODE_MODE_NOTE, CODE_MODE_NOTE, "CODE_MODE_NOTE", "CODE_MODE_NOTE");
            System.out.println("note = " + note);
            os.write(note);
            System.out.println("duration = " + duration);
            os.write(duration);
            System.out.println("Waiting end playing...");
            do {
                c = is.read();
                System.out.println("Device response: " + c);
            } while(c != CODE_DEV_OK);
            System.out.println("Play note done!");
        } catch(Exception ex) {
            System.out.println("> " + ex);
        }
    }
    
    /**
     * Waits for the device to echo the off code, then closes the streams and the port.
     */
    public final void powerOff() {
        System.out.println("Power OFF");
        sendAndWaitResponseCode(CODE_MODE_OFF, CODE_MODE_OFF, "CODE_MODE_OFF", "CODE_MODE_OFF");
        close();
    }

    /**
     * Closes both streams before the port; an IOException is printed and the port is still closed.
     */
    public final void close() {
        if(!opened) return;
        if(sPort != null) {
            try {
                os.close();
                is.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            sPort.close();
        }
        opened = false;
    }

    /**
     * Sizes the array from FileInputStream.available, the bytes left in the file, and stores each
     * byte as 0..255; returns null if the file cannot be opened, and an empty file gives a
     * zero-length array.
     */
    public static final int[] loadFile(String fileName) {
        int[] result = null;
        try {
            FileInputStream f = new FileInputStream(fileName);
            System.out.println("Loading file " + fileName + " (" + f.available() + " bytes)...");
            result = new int[f.available()];
            int i = 0;
            while(f.available() > 0) result[i++] = f.read();
            f.close();
        } catch(Exception ex) {
            System.out.println("> " + ex);
        }
        return result;
    }
    
    /**
     * FileOutputStream.write keeps only the low 8 bits of each element, so every value is saved as
     * one byte; errors, null data included, are only printed.
     */
    public static final void saveFile(String fileName, int[] data) {
        try {
            FileOutputStream f = new FileOutputStream(fileName);
            System.out.println("Saving file " + fileName + " (" + data.length + " bytes)...");
            for(int i = 0; i < data.length; i++) f.write(data[i]);
            f.close();
        } catch(Exception ex) {
            System.out.println("> " + ex);
        }
    }
    
    static final String[] names = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
    static final int notes_count = 12;

    /**
     * Walks note numbers from 0 through 11 octaves, with frequency 440 * 2^((num - 69) / 12), and
     * prints only octaves 0..8 (num 12..119), labelled num - 11, so 1..108.
     */
    public static final void printNotesTable() {
        int num = 0;
        for(int o = -1; o < 10; o++) {
            for(int n = 0; n < notes_count; n++) {
                double f = 440.0 * Math.pow(2, 1.0 * (num - 69) / notes_count);
                // The appended zeros guarantee at least 8 characters for substring; 16.351597...
                // prints as 16.35159.
                String fs = "" + f + "000000";
                fs = fs.substring(0, 8);
                // Half the period in microseconds, 500000 / f, cut at the decimal point: for A at
                // num 69, 500000 / 440 = 1136.36 gives us = 1136.
                String ts = "" + (500.0 / f * 1000.0);
                ts = ts.substring(0, ts.indexOf('.'));
                int us = Integer.parseInt(ts);
                int ush, usl, realUs;
                // For us <= 522, ush is 0 and realUs = 12 + 2 * usl: num 108 gives f = 4186.0, us
                // = 119, usl = 53, realUs = 118.
                if(us <= 522) {
                    ush = 0;
                    usl = (us - 12) / 2;
                    realUs = 12 + 2 * usl;
                } else {
                    // Takes as many 514 steps as fit, and the rest in steps of 2: us = 1136 gives
                    // ush = 1124 / 514 = 2, usl = (1136 - 10 - 1028) / 2 = 49, realUs = 10 + 98 +
                    // 1028 = 1136.
                    ush = (us - 12) / 514;
                    usl = (us - 10 - 514 * ush) / 2;
                    // Keeps usl within 1..255, so realUs can differ from us when the clamp acts.
                    if(usl == 0) usl = 1;
                    else if(usl > 255) usl = 255;
                    realUs = 10 + 2 * usl + 514 * ush;
                }
                if((o >= 0) && (o < 9)) System.out.println((num - 11) + "\t" + o + "-" + names[n] + "\t" + fs + " Hz\t" + ts + " uS\t" + usl + "\t" + ush + "\t(" + realUs + " us)");
                num++;
            }
        }
    }

    /**
     * Splits the text at spaces, with runs of spaces collapsed by trim, and gives each token a
     * note and a duration; temp must not be 0, since it divides, and empty text gives just the 0,0
     * terminator.
     */
    public final int[] compileMelody(String melody, int temp) {
        Vector m = new Vector();
        String note;
        int pos;
        int odelta = 12;
        while(melody.trim().length() > 0) {
            melody = melody.trim();
            pos = melody.indexOf(' ');
            note = (pos > 0) ? melody.substring(0, pos) : melody;
            melody = (pos > 0) ? melody.substring(pos).trim() : "";
            m.addElement(note.trim());
        }
        int[] result = new int[m.size() * 2 + 2];
        for(int i = 0; i < m.size(); i++) {
            String s = (String)m.elementAt(i);
            // each token is a note name followed by a one-digit duration
            String sn = s.substring(0, s.length()-1);
            String sd = s.substring(s.length()-1);
            int d;
            try {
                d = Integer.parseInt(sd);
            } catch(NumberFormatException ex) {
                System.out.println("ERROR! Invalid melody: " + s);
                return null;
            }
            int dur = d * 40 / temp;
            int nt = 0;
            // A "-" suffix marks the low range and "+" the high one, giving consecutive numbers
            // 36..66; "R" and any unknown name give note 0.
            if(sn.equals("B-"))   nt = 24 + odelta;
            else if(sn.equals("C-"))   nt = 25 + odelta;
            else if(sn.equals("C#-"))  nt = 26 + odelta;
            else if(sn.equals("D-"))   nt = 27 + odelta;
            else if(sn.equals("D#-"))  nt = 28 + odelta;
            else if(sn.equals("E-"))   nt = 29 + odelta;
            else if(sn.equals("F-"))   nt = 30 + odelta;
            else if(sn.equals("F#-"))  nt = 31 + odelta;
            else if(sn.equals("G-"))   nt = 32 + odelta;
            else if(sn.equals("G#-"))  nt = 33 + odelta;
            else if(sn.equals("A"))    nt = 34 + odelta;
            else if(sn.equals("A#"))   nt = 35 + odelta;
            else if(sn.equals("B"))    nt = 36 + odelta;
            else if(sn.equals("C"))    nt = 37 + odelta;
            else if(sn.equals("C#"))   nt = 38 + odelta;
            else if(sn.equals("D"))    nt = 39 + odelta;
            else if(sn.equals("D#"))   nt = 40 + odelta;
            else if(sn.equals("E"))    nt = 41 + odelta;
            else if(sn.equals("F"))    nt = 42 + odelta;
            else if(sn.equals("F#"))   nt = 43 + odelta;
            else if(sn.equals("G"))    nt = 44 + odelta;
            else if(sn.equals("G#"))   nt = 45 + odelta;
            else if(sn.equals("A+"))   nt = 46 + odelta;
            else if(sn.equals("A#+"))  nt = 47 + odelta;
            else if(sn.equals("B+"))   nt = 48 + odelta;
            else if(sn.equals("C+"))   nt = 49 + odelta;
            else if(sn.equals("C#+"))  nt = 50 + odelta;
            else if(sn.equals("D+"))   nt = 51 + odelta;
            else if(sn.equals("D#+"))  nt = 52 + odelta;
            else if(sn.equals("E+"))   nt = 53 + odelta;
            else if(sn.equals("F+"))   nt = 54 + odelta;
            else if(sn.equals("R"))    nt = 0;
            result[2 * i] = nt;
            result[2 * i + 1] = dur;
        }
        // Two slots past the notes stay 0 as an end marker, so the result always has 2n + 2
        // elements.
        result[result.length - 2] = 0;
        result[result.length - 1] = 0;
        return result;
    }
    
    /**
     * Plays every pair, the 0,0 end pair included; a null from compileMelody plays nothing.
     */
    public final void playMelody(String melody, int temp) {
        int i;
        int[] m = compileMelody(melody, temp);
        if(m == null) return;
        for(i = 0; i < m.length / 2; i++) playNote(m[2 * i], m[2 * i + 1]);
    }

    public static final void showHelp() {
        System.out.println("read    - read chip");
        System.out.println("flash   - flash chip");
        System.out.println("halt    - disable device and exit"); 
        System.out.println("play    - play chip");
        System.out.println("compile - compile melody");
        System.out.println("melody  - play melody");
        System.out.println("note    - play note");
        System.out.println("merge   - merge files");
        System.out.println("?       - this screen");
        System.out.println("");
    }

    /**
     * One reader is shared by all prompts; main also reads number inputs from it directly.
     */
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Returns -1 when the line is not a number, is missing, or is outside 0..2; only a parse
     * failure prints an error.
     */
    public final int inputChipNumber() {
        System.out.print("Chip number(0,1,2): ");
        System.out.flush();
        int chipN = 0;
        try {
            chipN = Integer.parseInt(stdin.readLine().trim());
        } catch(Exception ex) {
            System.out.println("ERROR! Invalid chip number");
            return -1;
        }
        if((chipN < 0) || (chipN > 2)) return -1;
        return chipN;
    }
    
    /**
     * Returns an empty string on a read failure, which every command treats as cancel; the end
     * of input ends the program.
     */
    public final String inputString(String request) {
        String result;
        System.out.print(request);
        System.out.flush();
        try {
            result = stdin.readLine();
            if(result == null) System.exit(0);
            result = result.trim();
        } catch(Exception ex) {
            return "";
        }
        return result;
    }
    
    /**
     * The port name is fixed, and the program quits if open fails; each command reads its own
     * inputs and a blank file name or a bad number returns to the prompt.
     */
    public static void main(String[] args) {
        ObsaVan bd = new ObsaVan();
        if(!bd.open("COM2")) return;
        int chipN, data[];
        String fileName, cmd, sMelody;

        showHelp();

        while(true) {
            cmd = bd.inputString("> ").toLowerCase();
            if(cmd.equals("read")) {
                chipN = bd.inputChipNumber();
                if(chipN < 0) continue;
                fileName = bd.inputString("Save chip data to: ");
                if(fileName.trim().length() == 0) continue;
                data = bd.readChip(chipN);
                saveFile(fileName, data);
            } else if(cmd.equals("flash")) {
                chipN = bd.inputChipNumber();
                if(chipN < 0) continue;
                fileName = bd.inputString("Load data from: ");
                if(fileName.trim().length() == 0) continue;
                data = loadFile(fileName);
                if(data == null) continue;
                bd.writeChip(chipN, data);
            } else if(cmd.equals("halt")) {
                bd.powerOff();
                return;
            } else if(cmd.equals("play")) {
                chipN = bd.inputChipNumber();
                if(chipN < 0) continue;
                bd.playChip(chipN);
            } else if(cmd.equals("compile")) {
                sMelody = bd.inputString("Melody: ");
                System.out.print("Temp (1, 2, 3, ...): ");
                int temp = 1;
                try {
                    // Read straight from stdin rather than through inputString, so a missing line
                    // or a value <= 0 lands in the catch and cancels the command.
                    temp = Integer.parseInt(bd.stdin.readLine());
                    if(temp <= 0) throw new Exception("invalid temp");
                } catch(Exception ex) {
                    System.out.println("ERROR! Invalid temp");
                    continue;
                }
                fileName = bd.inputString("Save to file: ");
                if(fileName.trim().length() == 0) continue;
                data = bd.compileMelody(sMelody, temp);
                if(data == null) continue;
                saveFile(fileName, data);
            } else if(cmd.equals("melody")) {
                fileName = bd.inputString("Load melody from: ");
                if(fileName.trim().length() == 0) continue;
                data = loadFile(fileName);
                if(data == null) continue;
                // Plays each stored pair in order, the trailing 0,0 pair included; an odd last
                // byte is ignored.
                for(int i = 0; i < data.length/2; i++) {
                    bd.playNote(data[2 * i], data[2 * i + 1]);
                }
            } else if(cmd.equals("note")) {
                System.out.print("Note (0..108): ");
                int note = 0;
                try {
                    note = Integer.parseInt(bd.stdin.readLine().trim());
                    if((note < 0) || (note > 108)) throw new Exception("invalid note");
                } catch(Exception ex) {
                    System.out.println("ERROR! Invalid note");
                    continue;
                }
                System.out.print("Duration (x25 ms): ");
                int duration = 0;
                try {
                    duration = Integer.parseInt(bd.stdin.readLine().trim());
                    if((duration < 0) || (duration > 255)) throw new Exception("invalid duration");
                } catch(Exception ex) {
                    System.out.println("ERROR! Invalid duration");
                    continue;
                }
                bd.playNote(note, duration);
            } else if(cmd.equals("merge")) {
                // Joins up to five files in the order given, stopping at the first blank name or
                // unreadable file: files of 100 and 50 bytes give 150 bytes, the second starting
                // at offset 100.
                String[] files = new String[5];
                int[][] data_src = new int[5][];
                int[] data_dst;
                int size = 0;
                int pos, i, j;

                for(i = 0; i < files.length; i++) {
                    files[i] = bd.inputString("File " + i + ": ").trim();
                    if(files[i].length() == 0) {
                        files[i] = null;
                        break;
                    }
                    data_src[i] = loadFile(files[i]);
                    if(data_src[i] == null) {
                        files[i] = null;
                        break;
                    }
                    size += data_src[i].length;
                }
                data_dst = new int[size];

                pos = 0;
                // Every slot before the first null was loaded, and size summed exactly their
                // lengths, so pos ends at data_dst.length.
                for(i = 0; (i < files.length) && (files[i] != null); i++) {
                    for(j = 0; j < data_src[i].length; j++) {
                        data_dst[pos++] = data_src[i][j];
                    }
                }

                fileName = bd.inputString("Save to file: ").trim();
                if(fileName.length() == 0) continue;
                saveFile(fileName, data_dst);

            } else if(cmd.equals("?")) {
                showHelp();
            } else {
                System.out.println("Invalid command (type '?' to help)");
            }
        }
    }

}
