import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2; also the helpers that the other tests share. Runs in its own JVM (see pom.xml). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** Where the stand-in sound card writes what is played (set in pom.xml). */
    static final String AUDIO = System.getenv("RECIEVESERVER_AUDIO");
    static recieveServer w;

    /** Removes the files of earlier runs, so that the next line opened writes AUDIO itself. */
    static void clean() {
        File audio = new File(AUDIO);
        audio.getParentFile().mkdirs();
        for (File f : audio.getParentFile().listFiles())
            if (f.getName().startsWith(audio.getName())) f.delete();
    }

    /** Runs main as users do and returns its window once it waits for a sender. */
    static recieveServer start() throws Exception {
        clean();
        new Thread(() -> recieveServer.main(new String[0])).start();
        await(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof recieveServer && f.isShowing() && !((recieveServer) f).playBtn.isEnabled()) w = (recieveServer) f;
            return w != null;
        });
        return w;
    }

    static Socket connect() throws Exception {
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
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 200) fail("timed out");
            Thread.sleep(50);
        }
    }

    /** A sine tone as the program takes it: 8000 Hz, 16-bit signed, mono, little-endian. */
    static byte[] tone(double hz, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            short v = (short) (10000 * Math.sin(2 * Math.PI * hz * i / 8000));
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    @Test
    public void job1_windowWaitsForASender() throws Exception {
        assertEquals("Play AudioStream Server", w.getTitle());
        assertEquals(300, w.getWidth());
        assertEquals(120, w.getHeight());
        assertFalse(w.isResizable());
        Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        assertEquals(new Point(centre.x - 150, centre.y - 60), w.getLocation());
        assertEquals("等待連線中...", w.JL.getText());
        assertEquals("Local IP: " + InetAddress.getLocalHost().getHostAddress() + " ,PORT:8888", w.JL1.getText());
        assertFalse(w.playBtn.isEnabled());
        assertFalse(w.stopBtn.isEnabled());
    }

    @Test
    public void job2_whatArrivesIsPlayedUntilTheSenderCloses() throws Exception {
        byte[] first = tone(440, 8000), second = tone(880, 6000);
        try (Socket sender = connect()) {
            sender.getOutputStream().write(first);
            await(() -> new File(AUDIO).length() == first.length);
            sender.getOutputStream().write(second);
        }
        await(() -> "已連接".equals(w.JL.getText()));
        assertTrue(w.stopBtn.isEnabled());
        assertFalse(w.playBtn.isEnabled());
        recieveServer.playThread.join(10000);
        assertFalse(recieveServer.playThread.isAlive());
        byte[] sent = new byte[first.length + second.length];
        System.arraycopy(first, 0, sent, 0, first.length);
        System.arraycopy(second, 0, sent, first.length, second.length);
        assertArrayEquals(sent, Files.readAllBytes(Paths.get(AUDIO)));
    }
}
