package obsavan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ObsaVanTest {

    @TempDir
    static Path dir;

    /** Runs main on the typed lines and returns what it printed, standard error included. */
    static String run(String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true);
        try {
            System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes()));
            System.setOut(capture);
            System.setErr(capture);
            ObsaVan.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    void noDeviceAtThePortEndsTheProgram() {
        System.setProperty("comm.COM2", dir.resolve("none").toString());
        String out = run("halt");
        assertTrue(out.startsWith("Getting port..."), out);
        assertTrue(out.contains("javax.comm.NoSuchPortException"), out);
        assertFalse(out.contains("Opening"), out);
    }
}
