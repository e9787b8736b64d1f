/*
 * Receives raw PCM audio from one TCP sender on port 8888 and plays it through the sound card,
 * behind a small Swing window. The constructor builds the window, blocks in accept until a sender
 * connects, stores the socket stream in the shared static InputStream and starts playback itself.
 * playAudio runs a worker thread that opens the shared SourceDataLine and copies stream bytes into
 * it. playThread names the one worker allowed to keep running, so Stop and PLAY end a worker by
 * clearing or replacing that field.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class recieveServer extends JFrame implements WindowListener {
	static SourceDataLine sline;
	static Socket SC;
    static InputStream InputStream;
    final JButton playBtn = new JButton("PLAY");
    final JButton stopBtn = new JButton("Stop");
    JLabel JL;
    JLabel JL1;
	/**
	 * Volatile so a worker's loop test sees the button handlers' writes made on the Swing thread.
	 */
	static volatile Thread playThread;
	public static void main(String[] args) {
		new recieveServer();
	}
	
	public recieveServer(){
		setLayout(null);
        playBtn.setEnabled(true);
        stopBtn.setEnabled(false);
        try
        {
            JL=new JLabel("等待連線中...");
            JL.setBounds(5,5,250,20);
            // If the local host can't be resolved, the catch only prints the trace and neither
            // label is added.
            JL1=new JLabel("Local IP: "+Inet4Address.getLocalHost().getHostAddress()+" ,PORT:8888");
            JL1.setBounds(5, 25, 250, 20);
            getContentPane().add(JL);
            getContentPane().add(JL1);
        }
        catch (UnknownHostException e2)
        {
            e2.printStackTrace();
        }
		
        playBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
                playBtn.setEnabled(false);
                stopBtn.setEnabled(true);
                // Starting a new worker reassigns playThread, so any earlier worker fails its loop
                // test and stops.
                playAudio();
                }
        });        
        playBtn.setBounds(40,50,100,30);
        getContentPane().add(playBtn);
        
        stopBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {  
                playBtn.setEnabled(true);
                stopBtn.setEnabled(false);
                // After this, the worker's loop test fails on its next pass because playThread no
                // longer names it.
                sline.close();
                playThread = null;
            }
        });  
        stopBtn.setBounds(155,50,100,30);
        getContentPane().add(stopBtn);
        
        setTitle("Play AudioStream Server");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(300,120);
        setResizable(false);
        setLocationRelativeTo(null);
        addWindowListener(this);
        setVisible(true);
        try
        {
                // Both buttons stay disabled while accept blocks this thread until one sender
                // connects; only that one connection is served.
                playBtn.setEnabled(false);
                stopBtn.setEnabled(false);
                ServerSocket SS = new ServerSocket(8888);
                java.net.Socket SC=SS.accept();
                InputStream=new BufferedInputStream(SC.getInputStream());
                playBtn.setEnabled(false);
                stopBtn.setEnabled(true);
                playAudio();
                JL.setText("已連接");
        } catch (IOException e) {
                e.printStackTrace();
        }
	}
	private static void playAudio() {
        // Build runner
        
 
        Runnable runner = new Runnable() {
            public void run() {
                    try {
                            // fixed-size receive buffer
                            byte buffer[] = new byte[8000];
                            // The 8000-byte buffer holds 4000 two-byte frames, half a second of
                            // sound at this format.
                            AudioFormat format = getAudioFormat();
                            javax.sound.sampled.DataLine.Info info = new javax.sound.sampled.DataLine.Info(
                            SourceDataLine.class, format);
                            try {
                                // Kept in the shared static so Stop and window closing can close
                                // it; with no line available the worker returns without reading.
                                sline = (SourceDataLine) AudioSystem.getLine(info);
                                sline.open(format);
                                sline.start();
                            } catch (LineUnavailableException e1) {
                                e1.printStackTrace();
                                return;
                            }
                            int count;
                            // The loop ends when the sender closes the connection and read
                            // returns -1. An I/O error ends the whole process.
                            // Stop and PLAY also end it, by taking playThread from this thread.
                            while (playThread == Thread.currentThread() && (count = InputStream.read(buffer, 0, buffer.length)) != -1) {
                                // A read can end inside a frame: the next byte completes it (at the
                                // end of the stream, -1 drops the half frame).
                                if(count % format.getFrameSize() != 0){
                                    // For example, a read of 7999 bytes plus one more gives 8000;
                                    // since the buffer length is even, an odd count is always
                                    // below 8000, so index count stays inside the buffer.
                                    count += InputStream.read(buffer, count, 1);
                                }
                                    sline.write(buffer, 0, count);
                                    // drain waits until this chunk has played, so the next read is
                                    // paced by playback.
                                    sline.drain();
                            }
                    } catch (IOException e1) {
                            sline.close();
                        System.err.println("I/O problems:" + e1);
                        System.exit(-3);
                        }
                        }
        };
        playThread = new Thread(runner);
        playThread.start();
    }
    private static AudioFormat getAudioFormat() {
        // Signed 16-bit little-endian mono at 8000 Hz gives 2-byte frames and 16000 bytes per
        // second; no header is read, so the sender must use this same layout.
        float sampleRate = 8000.0F;
        int sampleSizeInBits = 16;
        int channels = 1;
        boolean signed = true;
        boolean bigEndian = false;
        return new AudioFormat(sampleRate, sampleSizeInBits, channels, signed,bigEndian);
    }
	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowClosed(WindowEvent e) {}
	@Override
	public void windowClosing(WindowEvent e) {
		// sline is set only once a worker has opened a line, hence the null check.
		if(sline != null){
        	sline.close(); 
        }
    	System.exit(-3);	
	}
	@Override
	public void windowDeactivated(WindowEvent e) {}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowIconified(WindowEvent e) {}
	@Override
	public void windowOpened(WindowEvent e) {}
}
