/*
 * Runs jobs 3 and 4 in name order on one window and one open sender connection, both set up once
 * by startProgram. Job 3 stops playback partway, and job 4 starts it again on the same connection.
 * Each job sends its own byte pattern, so the output files show which bytes each playback thread
 * wrote.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 4, on one sender's connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StopAndPlayTest {
    static recieveServer w;
    /**
     * Stays open from job 3 into job 4 and is only closed at the end of job 4.
     */
    static Socket sender;

    @BeforeClass
    public static void startProgram() throws Exception {
        w = StartTest.start();
        sender = StartTest.connect();
    }

    @Test
    public void job3_stopClosesTheLineAndEndsThePlayback() throws Exception {
        byte[] played = StartTest.audio(3, 8000);
        sender.getOutputStream().write(played);
        // 8000 bytes are 4000 two-byte frames, so the line has taken everything sent so far.
        StartTest.await(() -> recieveServer.sline != null && recieveServer.sline.getLongFramePosition() == 4000);
        Thread playback = recieveServer.playThread;
        // invokeAndWait lets the button states be checked only after the click handler has run on
        // the event thread.
        SwingUtilities.invokeAndWait(w.stopBtn::doClick);
        assertTrue(w.playBtn.isEnabled());
        assertFalse(w.stopBtn.isEnabled());
        assertFalse(recieveServer.sline.isOpen());
        // The stopped thread may be blocked in read: it ends once something arrives.
        sender.getOutputStream().write(StartTest.audio(5, 8000));
        playback.join(10000);
        assertFalse(playback.isAlive());
        assertArrayEquals(played, Files.readAllBytes(StartTest.AUDIO.toPath()));
        // The stopped playback wrote only what was played before Stop, and no numbered file has
        // been started yet.
        assertFalse(new File(StartTest.AUDIO + ".0001").exists());
    }

    @Test
    public void job4_playReadsOnOnANewThread() throws Exception {
        SwingUtilities.invokeAndWait(w.playBtn::doClick);
        assertFalse(w.playBtn.isEnabled());
        assertTrue(w.stopBtn.isEnabled());
        byte[] last = StartTest.audio(7, 8000);
        sender.getOutputStream().write(last);
        // Closing the connection ends the stream, so the new playback thread can finish.
        sender.close();
        recieveServer.playThread.join(10000);
        assertFalse(recieveServer.playThread.isAlive());
        recieveServer.sline.close();
        byte[] played = Files.readAllBytes(new File(StartTest.AUDIO + ".0001").toPath());
        // The numbered file may also hold bytes sent after Stop in job 3, so only its last 8000
        // bytes are compared.
        assertArrayEquals(last, Arrays.copyOfRange(played, played.length - 8000, played.length));
    }
}
