/*
 * Holds the helpers that every test class shares, plus jobs 1 and 2, which run on the window that
 * startProgram opens once for this class. start deletes output from earlier runs, runs main on a
 * thread of its own and polls the open frames until the window is ready. connect and await poll
 * every 50 ms for about ten seconds before giving up. audio builds a byte pattern whose step tells
 * apart what each job sends.
 */
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2, and the helpers of all tests. Each test class has a JVM of its own (pom.xml). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** What the stand-in sound card plays into (pom.xml). */
    static final File AUDIO = new File(System.getenv("RECIEVESERVER_AUDIO"));
    /**
     * Set by start; the ordered jobs of a class all share this window.
     */
    static recieveServer w;

    /** Removes earlier runs' files, runs main as users do and returns its window. */
    static recieveServer start() throws Exception {
        // Every file whose name begins with AUDIO's name is deleted, which also covers numbered
        // files such as AUDIO.0001.
        for (File f : AUDIO.getParentFile().listFiles())
            if (f.getName().startsWith(AUDIO.getName())) f.delete();
        // main runs on a thread of its own, so start can go on polling while it keeps running.
        new Thread(() -> recieveServer.main(null)).start();
        await(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof recieveServer && f.isShowing()) w = (recieveServer) f;
            // Ready means a showing recieveServer frame whose play button exists and is disabled.
            return w != null && w.playBtn != null && !w.playBtn.isEnabled();
        });
        return w;
    }

    static Socket connect() throws Exception {
        // Retries while nothing listens on port 8888 yet: the 202nd refused attempt rethrows,
        // after 201 sleeps of 50 ms, about ten seconds.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 8888);
            } catch (ConnectException e) {
                if (i > 200) throw e;
                Thread.sleep(50);
            }
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, and the test fails on the 202nd false check,
        // after about ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 200) fail("timed out");
            Thread.sleep(50);
        }
    }

    static byte[] audio(int step, int bytes) {
        byte[] b = new byte[bytes];
        // Each byte is i*step cut to its low eight bits; with step 3, i = 100 gives 300, stored as
        // 44.
        for (int i = 0; i < bytes; i++) b[i] = (byte) (i * step);
        return b;
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    @Test
    public void job1_windowWaitsForASender() throws Exception {
        assertEquals("Play AudioStream Server", w.getTitle());
        assertEquals(new Dimension(300, 120), w.getSize());
        assertFalse(w.isResizable());
        Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        // Centring the 300 by 120 window puts its corner half its size, 150 and 60, above and to
        // the left of the screen's centre.
        assertEquals(new Point(centre.x - 150, centre.y - 60), w.getLocation());
        assertEquals("等待連線中...", w.JL.getText());
        assertEquals("Local IP: " + InetAddress.getLocalHost().getHostAddress() + " ,PORT:8888", w.JL1.getText());
        assertFalse(w.stopBtn.isEnabled());
    }

    @Test
    public void job2_whatArrivesIsPlayedUntilTheSenderCloses() throws Exception {
        byte[] sent = audio(3, 14000);
        try (Socket sender = connect()) {
            sender.getOutputStream().write(sent, 0, 8001);
            // Frames are two bytes here, so position 4000 means the first 8000 bytes have reached
            // the line.
            await(() -> recieveServer.sline != null && recieveServer.sline.getLongFramePosition() == 4000);
            Thread.sleep(1000); // the next read takes the 8001st byte alone: half a frame
            // 8001 + 5999 = 14000 bytes, a whole number of frames; the file only matches if the
            // lone byte is joined with what follows.
            sender.getOutputStream().write(sent, 8001, 5999);
        }
        // Leaving the try block closed the sender, ending the stream the playback thread reads.
        await(() -> "已連接".equals(w.JL.getText()));
        assertTrue(w.stopBtn.isEnabled());
        assertFalse(w.playBtn.isEnabled());
        recieveServer.playThread.join(10000);
        assertFalse(recieveServer.playThread.isAlive());
        recieveServer.sline.close(); // the stand-in writes the line's last buffer (0.5 s) on close
        // The file must hold the whole stream in order, the split frame included.
        assertArrayEquals(sent, Files.readAllBytes(AUDIO.toPath()));
    }
}
