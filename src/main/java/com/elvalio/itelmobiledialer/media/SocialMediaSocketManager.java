package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/* Class for handling Social Media packet sending.
 * Host application should create an instance of this class when it needs to enable Social Bypass of calls.
 * After that sending UDP data to this instance will be sent via bypass server (by modifying to address of the packets with existing bypass addresses list).
 * After a configured number of packets it switches to a newly created socket and closes the old one.
 * This class will also receive data on newly created sockets and forward it using provided packet sink interface.
 */
public final class SocialMediaSocketManager {

    private SIPProvider provider = null;


    private DatagramSocket sockets[] = null;

    private ReceiverThread receivers[] = null;

    private boolean[] socketClosing = null;
    private int socketCount;

    private int currentIndex;
    private int addressIndex = 0;
    private int packetsSent;
    private RbtPlayer rbtPlayer = null;


    public SocialMediaSocketManager(SIPProvider provider) {
        this.provider = provider;

        // The socket count is clamped to 2..25; for example a setting of 40 gives 25 sockets and
        // receiver threads.
        socketCount = SIPProvider.getSettings().socialMediaSocketCount;
        if (socketCount < 2)
            socketCount = 2;
        if (socketCount > 25)
            socketCount = 25;

        sockets = new DatagramSocket[socketCount];
        receivers = new ReceiverThread[socketCount];
        socketClosing = new boolean[socketCount];


        rbtPlayer = RbtPlayer.create(this.provider);

        for (int i = 0; i < socketCount; i++) {
            socketClosing[i] = false;

            // currentIndex is 0 and the sockets array is still empty here, so every receiver
            // starts with a null socket and waits until send2 rotates a socket to it.
            receivers[i] = new ReceiverThread(this.provider, rbtPlayer, provider.packetSink, sockets[currentIndex]);
            receivers[i].start();
        }


        currentIndex = 0;
        packetsSent = 0;
    }


    private DatagramSocket current;

    public final void send2(DatagramPacket packet) {
        Log.i("MediaDelayTest", "in SocialMediaSocketManager send ");
        try {
            // With bypass on and addresses available, the destination is rewritten to the current
            // bypass address.
            if (SIPProvider.getSettings().enableSocialBypass == 1 && !SIPProvider.socialAddresses.isEmpty()) {
                packet.setSocketAddress(SIPProvider.socialAddresses.get(addressIndex));
                Log.i("SocialMediaSocket", "sending to address " + SIPProvider.socialAddresses.get(addressIndex) + " socialPacketSendingLimit " +   SIPProvider.getSettings().socialPacketSendingLimit) ;
            }

            if (sockets[currentIndex] != null) {
                sockets[currentIndex].send(packet);
                Log.i("SocialMediaSocket", "sending data Length: " + packet.getLength() + " from port: " + sockets[currentIndex].getLocalPort() + " to: " + packet.getSocketAddress());
                packetsSent++;
            }
        } catch (Exception ex) {
            Log.e("SocialMediaSocket", "trying to send to but failed:  " + ex.getMessage());
            ex.printStackTrace();
        }

        // The rotation point is every socialPacketSendingLimit packets; a limit of 0 makes this
        // throw ArithmeticException. A failed send leaves packetsSent unchanged, so the rotation
        // runs again on the next call.
        if (packetsSent % SIPProvider.getSettings().socialPacketSendingLimit == 0)
        {
            if (SIPProvider.getSettings().enableSocialBypass == 1 && !SIPProvider.socialAddresses.isEmpty()) {
                // Each rotation also moves to the next bypass address, wrapping around the list.
                addressIndex = (addressIndex + 1) % SIPProvider.socialAddresses.size();
            }
            packetsSent = 0;
            // The slot advanced to is replaced with a new socket; its old socket is the oldest in
            // the ring.
            currentIndex = (currentIndex + 1) % socketCount;

            current = createSocket();


            socketClosing[currentIndex] = true;

            Log.d("SocialMediaSocket", "closing old socket " + socketClosing[currentIndex]);

            if (socketClosing[currentIndex]) {
                try {
                    // A paused receiver is woken with the new socket; a running one has its socket
                    // field swapped and picks it up on its next receive.
                    if(receivers[currentIndex].paused)
                        receivers[currentIndex].resumeReceiving(current);
                    else
                        receivers[currentIndex].Socket = current;

                    // The old socket is closed after the receiver has been moved to the new one,
                    // so its pending receive fails and the loop continues on the new socket.
                    if (sockets[currentIndex] != null)
                        sockets[currentIndex].close();

                    sockets[currentIndex] = null;
                }
                catch (Exception ex) {
                    Log.e("SocialMediaSocket", "Could not close old socket : " + ex.getMessage());

                    ex.printStackTrace();

                }
                socketClosing[currentIndex] = false;
            }

            // Future sends go out from the new socket, which its receiver also listens on.
            sockets[currentIndex] = current;
        }

    }

    /**
     * Stops the receiver threads and closes their sockets, which ends a blocked receive and frees
     * the port.
     */
    public final void close2() {
        for (int i = 0; i < socketCount; i++) {
            if (sockets[i] != null)
                sockets[i].close();
            if (receivers[i] != null) {
                receivers[i].close();
                receivers[i] = null;
            }
        }
    }



    /**
     * Retries random ports until one binds; loops forever if none can be bound.
     */
    private static DatagramSocket createSocket() {
        DatagramSocket sc = null;

        while (sc == null) {
            // The value already falls in 4000..53999; the mask and modulo fold the top into
            // 4000..49999, for example 52000 gives 2000 and then 6000.
            int port = ((int) (Math.random() * 50000) + 4000);

            port &= 0xffff;
            port %= 50000;

            if (port < 4000)
                port += 4000;

            try {
                Log.d("SocialMediaSocket", "Trying to create new Socket at: " + port);
                return new DatagramSocket(port);
            } catch (SocketException ex) {
                Log.w("SocialMediaSocket", "Could not create new Socket at: " + port + " for : " + ex.getMessage());
            }
        }

        return sc;
    }

}
