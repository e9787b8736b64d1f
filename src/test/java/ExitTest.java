/*
 * Runs the program in a child JVM for the two jobs that end the process, so the exit cannot stop
 * the test runner. The child is either this class's own main, which starts the program through
 * StartTest.start and then closes the window, or recieveServer itself, which job 6 feeds and then
 * resets. exitsWithMinus3 waits for the child, reads the stderr captured in ERR and checks the
 * exit status.
 */
import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Jobs 5 and 6 end the process, so the program runs in a child JVM. */
public class ExitTest {
    /**
     * Captures the child's stderr; each child overwrites it, and exitsWithMinus3 reads it back as
     * the assertion message.
     */
    static final File ERR = new File("target/child.err");

    /** Job 5's child: the program, its window closed before any sender connects. */
    public static void main(String[] args) throws Exception {
        recieveServer w = StartTest.start();
        SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    static Process child(String mainClass) throws Exception {
        // Uses the test's own Java binary and classpath, so the child can load both the program
        // and the test classes that ExitTest's main needs.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass)
                .redirectOutput(Redirect.INHERIT).redirectError(ERR).start();
    }

    /** Asserts that the child exits with status -3, and returns its stderr. */
    static String exitsWithMinus3(Process child) throws Exception {
        try {
            assertTrue("no exit", child.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Kills the child if it did not exit within the wait, so it cannot outlive the test.
            child.destroyForcibly();
        }
        String printed = new String(Files.readAllBytes(ERR.toPath()), "UTF-8");
        // A status of -3 reaches the parent as its low eight bits, 253.
        assertEquals(printed, 253, child.exitValue());
        return printed;
    }

    @Test
    public void job5_closingTheWindowBeforeAnySenderExits() throws Exception {
        String printed = exitsWithMinus3(child("ExitTest"));
        assertFalse(printed, printed.contains("Exception"));
    }

    @Test
    public void job6_aResetConnectionExits() throws Exception {
        StartTest.AUDIO.delete();
        Process program = child("recieveServer");
        try (Socket sender = StartTest.connect()) {
            sender.getOutputStream().write(StartTest.audio(3, 16000));
            // Waits until played audio has reached the file, so the connection has been accepted
            // and is being read before it is reset.
            StartTest.await(() -> StartTest.AUDIO.length() > 0);
            // With linger on and a zero timeout, closing the socket sends a reset instead of a
            // normal end of stream.
            sender.setSoLinger(true, 0);
        } catch (Throwable e) {
            program.destroyForcibly();
            throw e;
        }
        assertTrue(exitsWithMinus3(program).contains("I/O problems:"));
    }
}
