/*
 * Reads media records through a PseudoTLSSocket and passes each one to a PacketSink as a
 * DatagramPacket. The class uses the same pause, ringback and close structure as the UDP and TCP
 * receivers. A read timeout is set on the socket in the constructor and again on each resume.
 * Timeouts are only logged. Any other error while running, including a missing socket, goes to
 * provider.handleTlsMediaFailure. Records are read into one reused 800-byte buffer.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public final class ReceiverThreadTLS extends Thread {

    private PacketSink sink = null;
    public PseudoTLSSocket tlsSocket = null;
    private int receivedPackets = 0;
    private SIPProvider provider;
    public volatile boolean paused;
    private volatile boolean running;
    private RbtPlayer rbtPlayer = null;

    public ReceiverThreadTLS(SIPProvider provider, RbtPlayer rbtPlayer, PacketSink sink, PseudoTLSSocket socket) {
        super("ReceiverThreadTLS");
        tlsSocket = socket;
        try {
            // The same 5000 value is set again in resumeReceiving, so a replacement socket gets it
            // too. A failure here is only printed.
            tlsSocket.setReadTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.sink = sink;
        running = true;
        paused = true;

        Log.d("ReceiverThreadTLS", "Receiver created");
    }

    /**
     * Clears paused before notify, so the waiting thread's recheck under the lock lets it through.
     */
    public final void resumeReceiving(PseudoTLSSocket sc) {
        Log.i("ReceiverThreadTLS", "resumeReceiving");
        paused = false;

        tlsSocket = sc;
        try {
            tlsSocket.setReadTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        Log.i("ReceiverThreadTLS", "Receiver started : " + getName());
        while (running) {
            Log.d("ReceiverThreadTLS", getName() + " zzzz furst. " + provider.rbtPlaying);
            if (provider.rbtPlaying) {
                Log.i("ReceiverThreadTLS", "Play RBT");
                rbtPlayer.play();
                continue;
            }
            if (paused) {
                synchronized (this) {
                    try {
                        Log.i("ReceiverThreadTLS", "Going to wait");
                        // paused is read again under the lock, so a resume that came after the
                        // first check is not missed.
                        if (paused) wait();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("ReceiverThreadTLS", "Receiver crashed while resuming: " + ex.getMessage());
                    }
                }

                // Unlike the UDP and TCP receivers, this log and the ringback check run after the
                // lock is released.
                Log.i("ReceiverThreadTLS", "Receiver resumed");
                if (provider.rbtPlaying) {
                    continue;
                }
            }
            try {
                // A missing socket is thrown as an IOException so it goes through the general
                // catch. There it triggers handleTlsMediaFailure on every pass while running.
                if (tlsSocket == null) {
                    Log.i("ReceiverThreadTLS", "Socket is null");
                    throw new IOException("TLS Socket is null please reconnect..");
                }

                // Read one record into the buffer
                int length = tlsSocket.readTlsRecord(buffer);

                // A length above 800 does not fit the packet, so the record is not passed to the
                // sink.
                if (length > buffer.length) {
                    continue;
                }

                receivedPackets++;
                // setData resets the length to the whole buffer, so setLength must follow it.
                rtpPacket.setData(buffer);
                rtpPacket.setLength(length);
                Log.i("ReceiverThreadTLS", "Received data length: " + length);
                sink.handlePacket(rtpPacket);
            }catch (SocketTimeoutException ex){
                ex.printStackTrace();
                if (running) {
                    Log.e("ReceiverThreadTLS", "ReceivedPacket: " + receivedPackets + " Exception reading data: " + ex.getMessage());
                } else {
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (running) {
                    provider.handleTlsMediaFailure();
                    Log.e("ReceiverThreadTLS", "ReceivedPacket: " + receivedPackets + " Exception reading data: " + ex.getMessage());
                } else {
                    break;
                }
            }


        }
    }

    public final void close() {
        Log.d("ReceiverThreadTLS", "Requested for closing..");
        // Cleared before the socket is closed, so a read failing because of close takes the break
        // branch instead of calling handleTlsMediaFailure.
        running = false;
        interrupt();
        if (tlsSocket != null)
            try {
                tlsSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

}
