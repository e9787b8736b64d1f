import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 4, on one sender's connection; runs in its own JVM (see pom.xml). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StopAndPlayTest {
    static recieveServer w;
    static Socket sender;

    @BeforeClass
    public static void startProgram() throws Exception {
        w = StartTest.start();
        sender = StartTest.connect();
    }

    @Test
    public void job3_stopClosesTheLineAndEndsThePlayback() throws Exception {
        byte[] played = StartTest.tone(440, 8000);
        sender.getOutputStream().write(played);
        StartTest.await(() -> new File(StartTest.AUDIO).length() == played.length);
        Thread playback = recieveServer.playThread;
        SwingUtilities.invokeAndWait(w.stopBtn::doClick);
        assertTrue(w.playBtn.isEnabled());
        assertFalse(w.stopBtn.isEnabled());
        assertFalse(recieveServer.sline.isOpen());
        // The stopped thread may be blocked in read: it ends once something arrives.
        sender.getOutputStream().write(StartTest.tone(880, 8000));
        playback.join(10000);
        assertFalse(playback.isAlive());
        assertArrayEquals(played, Files.readAllBytes(Paths.get(StartTest.AUDIO)));
        assertFalse(new File(StartTest.AUDIO + ".0001").exists());
    }

    @Test
    public void job4_playReadsOnOnANewThread() throws Exception {
        Thread stopped = recieveServer.playThread;
        SwingUtilities.invokeAndWait(w.playBtn::doClick);
        assertFalse(w.playBtn.isEnabled());
        assertTrue(w.stopBtn.isEnabled());
        Thread playback = recieveServer.playThread;
        assertNotSame(stopped, playback);
        byte[] last = StartTest.tone(660, 8000);
        sender.getOutputStream().write(last);
        sender.close();
        playback.join(10000);
        assertFalse(playback.isAlive());
        byte[] played = Files.readAllBytes(Paths.get(StartTest.AUDIO + ".0001"));
        assertTrue(played.length >= last.length);
        assertArrayEquals(last, Arrays.copyOfRange(played, played.length - last.length, played.length));
    }
}
