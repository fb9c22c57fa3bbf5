/*
 * Runs ObsaVan.main end to end against the device program, which is started once in a child JVM
 * and reached through the COM2 name that a system property maps to its link path. Each test feeds
 * typed lines through a replaced System.in and captures standard output and error together. It
 * then checks that text and what the device printed. deviceLog returns only the text added since
 * its previous call, so a call marks where a test's own device output starts. The one device
 * process serves every test, so chip contents written by one test stay for the next.
 */
package obsavan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import device.Device;

/** Each test types lines into main, with the device stand-in on the far end of a socat pair. */
public class ObsaVanTest {

    /**
     * Expected bytes from compiling "A4 R2 C+8" at temp 2, reused as the file that other tests
     * flash or play.
     */
    static final byte[] MELODY = { 46, 80, 0, 40, 61, (byte)160, 0, 0 };

    @TempDir
    static Path dir;
    static Process device;
    static File deviceLog;
    /**
     * Count of log characters already handed out by deviceLog.
     */
    static int deviceRead;

    @BeforeAll
    static void startDevice() throws Exception {
        // The device makes a link at this path and talks through the other end, at this path plus
        // ".device".
        String link = dir.resolve("com2").toString();
        deviceLog = dir.resolve("device.log").toFile();
        // Starts the same java executable with the class path Device was loaded from, a jar or a
        // classes folder. Its output and error go together into the log file.
        device = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
                new File(Device.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "device.Device", link).redirectErrorStream(true).redirectOutput(deviceLog).start();
        // Polls for at most 200 × 50 ms, about 10 s. Each deviceLog call here also moves
        // deviceRead past the start-up text.
        for(int i = 0; (i < 200) && !deviceLog().contains("Device waiting"); i++) Thread.sleep(50);
        // The javax.comm stub reads "comm.COM2" to turn the port name into this path.
        System.setProperty("comm.COM2", link);
    }

    @AfterAll
    static void stopDevice() throws Exception {
        device.destroy();
        // Waits so that the process has ended before JUnit removes the temporary directory it
        // writes to.
        device.waitFor();
    }

    /** What the stand-in printed since the last call. */
    static String deviceLog() throws Exception {
        String all = Files.readString(deviceLog.toPath());
        // Works because the log only grows: if 30 characters were returned before and the file now
        // holds 45, the last 15 are returned.
        String s = all.substring(deviceRead);
        deviceRead = all.length();
        return s;
    }

    /** Runs main on the typed lines and returns what it printed. */
    static String run(String... lines) throws Exception {
        // Discards earlier device output, so that a deviceLog call after this run sees only what
        // this run caused.
        deviceLog();
        InputStream in = System.in;
        // The trailing newline completes the last line; run("halt") feeds "halt\n".
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
        try {
            return printed(() -> ObsaVan.main(new String[0]));
        } finally {
            System.setIn(in);
        }
    }

    /** What the call printed, standard error included. */
    static String printed(Runnable call) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, and one buffer for both streams, keep printed text and printed exceptions in
        // the order they were written. The no-device test relies on this.
        PrintStream capture = new PrintStream(buf, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            call.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    /**
     * With null data only a path is built and no file is made, for names the program is to write;
     * otherwise the bytes are written first.
     */
    static String file(String name, byte[] data) throws Exception {
        Path p = dir.resolve(name);
        if(data != null) Files.write(p, data);
        return p.toString();
    }

    @Test
    void connectShowsTheHelp() throws Exception {
        String out = run("halt");
        assertTrue(out.startsWith("Getting port...\nOpening COM2...\n"), out);
        assertTrue(out.contains("Waiting ready code...\ncode = 5\n"), out);
        assertTrue(out.contains("  code = 8\nConnection established!\nread    - read chip\n"), out);
    }

    @Test
    void noDeviceAtThePortEndsTheProgram() throws Exception {
        // A missing path makes the port lookup fail. The finally block restores the real link so
        // that later tests can connect.
        System.setProperty("comm.COM2", dir.resolve("none").toString());
        String out;
        try {
            out = run("halt");
        } finally {
            System.setProperty("comm.COM2", dir.resolve("com2").toString());
        }
        assertTrue(out.startsWith("Getting port...\njavax.comm.NoSuchPortException"), out);
        assertFalse(out.contains("Opening"), out);
    }

    @Test
    void helpAndUnknownWords() throws Exception {
        String out = run("?", "hello", "halt");
        // Three pieces mean two occurrences: the help printed on connect and the one printed for
        // "?".
        assertEquals(3, out.split("this screen").length, out);
        assertTrue(out.contains("> Invalid command (type '?' to help)\n"), out);
    }

    @Test
    void compileWritesNoteAndDurationPairs() throws Exception {
        String name = file("compiled", null);
        run("compile", "A4 R2 C+8", "2", name, "halt");
        assertArrayEquals(MELODY, Files.readAllBytes(Path.of(name)));
        String bad = file("bad", null);
        // The unknown token aborts the compile before the file is opened, so no file is left
        // behind.
        assertTrue(run("compile", "A4 C", "1", bad, "halt").contains("ERROR! Invalid melody: C\n> Power OFF"));
        assertFalse(new File(bad).exists());
    }

    @Test
    void flashSendsPaddedPages() throws Exception {
        byte[] data = new byte[100];
        Arrays.fill(data, (byte)7);
        String out = run("flash", "2", file("flash", data), "halt");
        assertTrue(out.contains("Page 1 of 2\n"), out);
        // 100 bytes fill the first 64-byte page and 36 bytes of the second. The dump row at 0x60
        // shows bytes 96 to 99 as 07, then zero padding.
        assertTrue(out.contains("\n0060: 07 07 07 07 00 00"), out);
        String log = deviceLog();
        assertTrue(log.contains("chip a0: stored at 0000: 07 07"), log);
        // The second page, stored at 0x40, holds 36 data bytes and 28 zero pad bytes, 64 in all.
        assertTrue(log.contains("chip a0: stored at 0040:" + " 07".repeat(36) + " 00".repeat(28) + "\n"), log);
    }

    @Test
    void readSavesTheWholeChip() throws Exception {
        String name = file("chip", null);
        String out = run("flash", "0", file("melody", MELODY), "read", "1", name, "halt");
        assertTrue(out.contains("7ff0: ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff     | 100%\n"), out);
        byte[] chip = Files.readAllBytes(Path.of(name));
        assertEquals(0x8000, chip.length);
        assertArrayEquals(MELODY, Arrays.copyOf(chip, 8));
        // Byte 63 is the zero padding of the one flashed page, and byte 64 onward is still erased
        // 0xFF (-1 as a Java byte).
        assertEquals(0, chip[63]);
        assertEquals(-1, chip[64]);
        assertEquals(-1, chip[0x7FFF]);
    }

    @Test
    void playChipPlaysUpToTheClosingPair() throws Exception {
        String out = run("flash", "1", file("melody", MELODY), "play", "2", "halt");
        // 39 is 0x27, the reply the device sends once it has played.
        assertTrue(out.contains("Device response: 39\nPlay done!"), out);
        // The device stops at the zero-zero pair, so it does not appear here, unlike in the melody
        // test.
        assertTrue(deviceLog().contains("chip a0: play\nplay note 46 duration 80\nplay note 0 duration 40\n"
                + "play note 61 duration 160\npower off\n"));
    }

    @Test
    void melodySendsEveryPair() throws Exception {
        run("melody", file("melody", MELODY), "halt");
        assertTrue(deviceLog().contains("play note 46 duration 80\nplay note 0 duration 40\n"
                + "play note 61 duration 160\nplay note 0 duration 0\npower off\n"));
    }

    @Test
    void notePlaysOneNote() throws Exception {
        // 108 and 255 are the largest values accepted; the invalid-numbers test rejects 109 and
        // 256.
        String out = run("note", "108", "255", "halt");
        assertTrue(out.contains("Play note done!"), out);
        assertTrue(deviceLog().contains("play note 108 duration 255\npower off\n"));
    }

    @Test
    void mergeJoinsTheFiles() throws Exception {
        String name = file("merged", null);
        // File names are read until a blank line, and then the output name is read.
        run("merge", file("a", new byte[] { 1, 2 }), file("b", new byte[] { 3 }), "", name, "halt");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(Path.of(name)));
    }

    @Test
    void haltPowersOffAndTheDeviceTakesTheNextConnection() throws Exception {
        String out = run("halt");
        assertTrue(out.endsWith("Waiting CODE_MODE_OFF code...\n  code = 5\n"), out);
        // Code 5 also resets the device's handshake stage, so the next run below can connect
        // again.
        assertEquals("handshake\nconnected\npower off\n", deviceLog());
        assertTrue(run("halt").contains("Connection established!"));
    }

    @Test
    void playMelodyCompilesAndPlaysEachPair() throws Exception {
        deviceLog();
        ObsaVan bd = new ObsaVan();
        assertTrue(bd.open("COM2"));
        // Compiles and plays without flashing; the log shows a closing zero-zero pair after the
        // two notes.
        bd.playMelody("A4 C+8", 2);
        bd.powerOff();
        assertTrue(deviceLog().contains("play note 46 duration 80\nplay note 61 duration 160\nplay note 0 duration 0\n"));
    }

    @Test
    void notesTableHasOctavesZeroToEight() {
        String[] lines = printed(ObsaVan::printNotesTable).split("\n");
        // Nine octaves of 12 notes each give 108 lines. Index 57 is note 58, 4-A at 440 Hz.
        assertEquals(108, lines.length);
        assertTrue(lines[0].startsWith("1\t0-C\t16.35"), lines[0]);
        assertEquals("58\t4-A\t440.0000 Hz\t1136 uS\t49\t2\t(1136 us)", lines[57]);
        assertTrue(lines[107].startsWith("108\t8-B\t"), lines[107]);
    }

    @Test
    void invalidNumbersGoBackToThePrompt() throws Exception {
        // After each rejected number the prompt returns, so the next typed word is read as a
        // command. "0" and "two" give the two temp errors.
        String out = run("read", "3", "play", "x", "compile", "A4", "0", "compile", "A4", "two",
                "note", "109", "note", "1", "256", "halt");
        assertFalse(out.contains("Save chip data to:"), out);
        assertTrue(out.contains("ERROR! Invalid chip number"), out);
        assertEquals(3, out.split("ERROR! Invalid temp").length, out);
        assertTrue(out.contains("ERROR! Invalid note"), out);
        assertTrue(out.contains("ERROR! Invalid duration"), out);
        assertFalse(deviceLog().contains("play"));
    }

    @Test
    void blankOrMissingFilesCancel() throws Exception {
        // Blank names cancel read, compile, melody and merge before any file or device work. The
        // missing flash file fails when it is opened, so no page is sent.
        String out = run("read", "0", "", "compile", "A4", "1", " ", "melody", "", "merge", "", "",
                "flash", "0", file("missing", null), "halt");
        assertFalse(out.contains("Saving file"), out);
        assertFalse(out.contains("Sending CODE_MODE_READ"), out);
        assertTrue(out.contains("java.io.FileNotFoundException"), out);
        assertFalse(out.contains("Page 0"), out);
    }
}
