import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Jobs 5 and 6: both end the process, so the program runs in a child JVM. */
public class ExitTest {
    /** The child of job 5: starts the program and closes its window before any sender connects. */
    public static void main(String[] args) throws Exception {
        recieveServer w = StartTest.start();
        SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    /** Starts mainClass in a child JVM; its stderr goes to err. */
    static Process child(String mainClass, File err) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
                .redirectOutput(Redirect.INHERIT).redirectError(err).start();
    }

    /** Waits for the child to end, asserts status -3 and returns what it printed on stderr. */
    static String exitsWithMinus3(Process child, File err) throws Exception {
        try {
            assertTrue("the program did not exit", child.waitFor(30, TimeUnit.SECONDS));
        } finally {
            child.destroyForcibly();
        }
        String printed = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        assertEquals(printed, 253, child.exitValue());
        return printed;
    }

    @Test
    public void job5_closingTheWindowBeforeAnySenderExits() throws Exception {
        File err = File.createTempFile("job5", ".err");
        String printed = exitsWithMinus3(child("ExitTest", err), err);
        assertFalse(printed, printed.contains("Exception"));
    }

    @Test
    public void job6_aResetConnectionExits() throws Exception {
        File err = File.createTempFile("job6", ".err");
        StartTest.clean();
        Process program = child("recieveServer", err);
        try (Socket sender = StartTest.connect()) {
            sender.getOutputStream().write(StartTest.tone(440, 8000));
            StartTest.await(() -> new File(StartTest.AUDIO).length() > 0);
            sender.setSoLinger(true, 0);
        } catch (Throwable e) {
            program.destroyForcibly();
            throw e;
        }
        assertTrue(exitsWithMinus3(program, err).contains("I/O problems:"));
    }
}
