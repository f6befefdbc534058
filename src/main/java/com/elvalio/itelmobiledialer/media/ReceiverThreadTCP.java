/*
 * Reads media frames from a TCP stream and passes each one to a PacketSink as a DatagramPacket.
 * Each frame is a 2-byte big-endian length followed by that many bytes. The class uses the same
 * pause, ringback and close structure as the UDP receiver: it starts paused, waits for
 * resumeReceiving, and calls play() while the provider's rbtPlaying flag is set. Read timeouts are
 * only logged. Other errors while running are reported through provider.handleTcpMediaFailure, and
 * the loop goes on. Frames are copied into one reused 800-byte buffer.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class ReceiverThreadTCP extends Thread {

    private PacketSink sink = null;
    public Socket Socket = null;
    private int receivedPackets = 0;
    private SIPProvider provider;
    public volatile boolean paused;
    private volatile boolean running;
    private RbtPlayer rbtPlayer = null;


    public ReceiverThreadTCP(SIPProvider provider, RbtPlayer rbtPlayer, PacketSink sink, Socket socket) {
        super("ReceiverThreadTCP");
        Socket = socket;
        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.sink = sink;
        running = true;
        paused = true;

        Log.d("ReceiverThreadTCP", "Receiver created");
    }

    /**
     * Sets paused false before notify, so the waiting thread's recheck under the lock lets it
     * through. It also replaces the stream the next frame is read from.
     */
    public final void resumeReceiving(Socket sc) {
        Log.i("ReceiverThreadTCP", "resumeReceiving");
        paused = false;
        Socket = sc;
        synchronized (this) {
            notify();
        }
        receivedPackets = 0;
    }

    @Override
    public final void run() {
        running = true;

        byte[] buffer = new byte[200 * 4];
        DatagramPacket rtpPacket = new DatagramPacket(buffer, buffer.length);
        Log.i("ReceiverThreadTCP", "Receiver started : " + getName());
        while (running) {
            Log.d("ReceiverThreadTCP", getName() + " zzzz furst. " + provider.rbtPlaying);
            if (provider.rbtPlaying) {
                Log.i("ReceiverThreadTCP", "Play RBT");
                rbtPlayer.play();
                continue;
            }
            if (paused) {
                synchronized (this) {
                    try {
                        Log.i("ReceiverThreadTCP", "Going to wait");
                        if (paused) wait();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("ReceiverThreadTCP", "Receiver crashed while resuming: " + ex.getMessage());
                    }
                    Log.i("ReceiverThreadTCP", "Receiver resumed");
                    if (provider.rbtPlaying) {
                        continue;
                    }
                }
            }
            try {
                // When Socket is null nothing is read, and the loop returns to the top.
                if (Socket != null) {
                    // Read first two bytes of length
                    int length;
                    // DataInputStream does not buffer, so wrapping the stream again on each pass
                    // holds back no bytes. readFully blocks until both length bytes arrive, or it
                    // fails at end of stream.
                    new DataInputStream(Socket.getInputStream()).readFully(buffer, 0, 2);
                    // Masking with 255 undoes Java's signed bytes: byte 0x90 is -112, and & 255
                    // gives 144. For example, bytes 0x01 0x2C give (1 << 8) | 44 = 300. The length
                    // ranges from 0 to 65535.
                    length = (255 & buffer[0]) << 8;
                    length = length | (255 & buffer[1]);

                    // Frames longer than the 800-byte buffer are read and dropped, so the next
                    // read starts at a length again.
                    if (length > buffer.length) {
                        new DataInputStream(Socket.getInputStream()).readFully(new byte[length]);
                        continue;
                    }

                    // Read rest of the data
                    int totalBytesRead = 0;
                    int bytesRead = 0;
                    // read may return fewer bytes than asked, so the loop keeps going until the
                    // whole frame is in. For a 300-byte frame, reads of 200 and then 100 leave
                    // totalBytesRead at 300. A zero length skips the loop, and the sink gets an
                    // empty packet.
                    while (totalBytesRead < length) {
                        bytesRead = Socket.getInputStream().read(buffer, totalBytesRead, length - totalBytesRead);
                        // End of stream fails the read, as in StreamUtil.readFully.
                        if (bytesRead < 0)
                            throw new EOFException("Stream closed");
                        totalBytesRead += bytesRead;
                    }

                    receivedPackets++;
                    // setData resets the length to 800, so setLength must come after it to trim
                    // the packet to this frame.
                    rtpPacket.setData(buffer);
                    rtpPacket.setLength(totalBytesRead);
                    Log.i("ReceiverThreadTCP", "Received data length: " + totalBytesRead);
                    sink.handlePacket(rtpPacket);
                }
            }catch (SocketTimeoutException ex){
                ex.printStackTrace();
                if (running) {
                    Log.e("ReceiverThreadTCP", "ReceivedPacket: " + receivedPackets + " Exception reading data: " + ex.getMessage() + " Port was: " + Socket.getLocalPort());
                } else {
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (running) {
                    provider.handleTcpMediaFailure();
                    Log.e("ReceiverThreadTCP", "ReceivedPacket: " + receivedPackets + " Exception reading data: " + ex.getMessage() + " Port was: " + Socket.getLocalPort());
                } else {
                    break;
                }
            }
        }
    }

    public final void close() {
        Log.d("ReceiverThreadTCP", "Requested for closing..");
        // Cleared before the socket is closed. The read that close breaks then takes the break
        // branch instead of reporting a failure.
        running = false;
        interrupt();
        if (Socket != null)
            try {
                Socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
