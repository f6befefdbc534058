/*
 * Receives UDP datagrams on a socket and passes each one to a PacketSink. The thread starts paused
 * and waits on its own monitor until resumeReceiving supplies a socket and wakes it. While the
 * provider's rbtPlaying flag is set, the loop calls rbtPlayer.play() instead of reading. close
 * clears running and interrupts the thread, which ends the loop. One buffer and one DatagramPacket
 * are reused for every datagram, so the next receive overwrites the data the sink was handed.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class ReceiverThread extends Thread {

    private PacketSink sink = null;
    public DatagramSocket Socket = null;
    private int receivedPackets = 0;
    private SIPProvider provider;
    /**
     * Starts true. While it is set, run waits on this object's monitor. resumeReceiving clears it.
     */
    public volatile boolean paused;
    private volatile boolean running;
    private RbtPlayer rbtPlayer = null;


    public ReceiverThread(SIPProvider provider, RbtPlayer rbtPlayer, PacketSink sink, DatagramSocket socket) {
        super("ReceiverThread");
        Socket = socket;
        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.sink = sink;
        running = true;
        paused = true;

        Log.d("ReceiverThread","Receiver created");
    }

    /**
     * Clears paused before notifying, so the woken thread's recheck under the lock finds it false.
     * The socket is swapped first, so the next receive uses sc.
     */
    public final void resumeReceiving(DatagramSocket sc) {
        Log.i("ReceiverThread", "resumeReceiving");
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

        // Java's DatagramSocket cuts datagrams longer than 800 bytes to the buffer size.
        byte[] buffer = new byte[200 * 4];
        DatagramPacket rtpPacket = new DatagramPacket(buffer, buffer.length);
        Log.i("ReceiverThread", "Receiver started : " + getName());
        while (running) {
            Log.d("ReceiverThread", getName() + " zzzz furst. " + provider.rbtPlaying);
            // While the flag stays set, the loop goes straight back to play() and never reads the
            // socket.
            if (provider.rbtPlaying) {
                Log.i("ReceiverThread", "Play RBT");
                rbtPlayer.play();
                continue;
            }
            if (paused) {
                synchronized (this) {
                    try {
                        Log.i("ReceiverThread", "Going to wait");
                        // Woken by resumeReceiving's notify or by interrupt from close; an
                        // interrupt lands in the catch below and the loop then rechecks running.
                        // paused is read again under the lock, so a resume that came after the
                        // first check is not missed.
                        if (paused) wait();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("ReceiverThread", "Receiver crashed while resuming: " + ex.getMessage());
                    }
                    Log.i("ReceiverThread", "Receiver resumed");
                    // If ringback started while the thread was waiting, go back to the top and
                    // play it instead of reading.
                    if (provider.rbtPlaying) {
                        continue;
                    }
                }
            }
            try {
                // setData resets the packet length to the full 800 bytes. Without this, the length
                // left by the last receive would cut off the next datagram. For example, after a
                // 160-byte packet, a 300-byte packet would arrive as only 160 bytes.
                rtpPacket.setData(buffer);
                if (Socket != null) {
                    Socket.receive(rtpPacket);
                } else {
                    // With no socket, the loop just spins back to the top until resumeReceiving
                    // sets one.
                    continue;
                }

                Log.i("ReceiverThread", "receiving data Length: " + rtpPacket.getLength() + " to local port: " + Socket.getLocalPort() + " from: " + rtpPacket.getSocketAddress());
                receivedPackets++;
                sink.handlePacket(rtpPacket);
            } catch (Exception ex) {
                // running tells apart errors caused by close from real read errors. After close,
                // the loop breaks and the thread ends.
                if (running) {
                    Log.e("ReceiverThread", "ReceivedPacket: " + receivedPackets + " Exception reading data: " + ex.getMessage() + " Port was: " + Socket.getLocalPort());
                } else {
                    break;
                }
            }
        }
    }

    public final void close() {
        Log.d("ReceiverThread", "Requested for closing..");
        // Cleared before interrupt, so a wait or receive that fails because of close sees running
        // false and exits.
        running = false;
        interrupt();
        if (Socket != null)
            Socket.disconnect();
    }

}
