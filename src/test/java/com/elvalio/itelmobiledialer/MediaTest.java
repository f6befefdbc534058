/*
 * Starts the service with the social bypass on and a limit of 3 packets per socket, routes the
 * provider's packetSink into a queue, and feeds each receiver from loopback peers. The UDP, TCP
 * and TLS tests check delivery, the socket swap, dropping of 900-byte payloads and reconnection.
 * The ring-back test checks the written tone cadence and that packets wait until the tone stops.
 * The bypass test answers provisioning with two relays and checks how the sends rotate.
 */
package com.elvalio.itelmobiledialer;

import static com.elvalio.itelmobiledialer.Loopback.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.media.PacketSink;
import com.elvalio.itelmobiledialer.media.RbtPlayer;
import com.elvalio.itelmobiledialer.media.ReceiverThread;
import com.elvalio.itelmobiledialer.media.ReceiverThreadTCP;
import com.elvalio.itelmobiledialer.media.ReceiverThreadTLS;
import com.elvalio.itelmobiledialer.media.SocialMediaSocketManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTLSSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The media receivers, ring-back and the social bypass, joined to the provider as the app's call code joins them. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private final BlockingQueue<String> packets = new LinkedBlockingQueue<>();
    /**
     * The offset-length slice of each packet is decoded as a string and queued, so next returns
     * payloads in arrival order.
     */
    private final PacketSink sink = packet -> packets.add(new String(packet.getData(), packet.getOffset(), packet.getLength()));
    private DatagramSocket stun;
    private DialerService service;
    private SIPProvider provider;

    @Before
    public void startService() throws Exception {
        stun = udp();
        // Only the bypass test answers the provisioning request on stun; the others work without a
        // switch.
        service = Loopback.startService(stun, "social_bypass", "1", "social_packet_limit", "3");
        provider = service.provider;
        provider.packetSink = sink;
    }

    @After
    public void stopService() {
        service.onDestroy();
        stun.close();
    }

    /**
     * Returns null after 10 s, which then fails the assertEquals that called it.
     */
    private String next() throws InterruptedException {
        return packets.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void udpPacketsReachTheSinkAfterResumeAndFromTheNewSocketAfterASwap() throws Exception {
        try (DatagramSocket a = udp(); DatagramSocket b = udp(); DatagramSocket peer = udp()) {
            ReceiverThread receiver = new ReceiverThread(provider, RbtPlayer.create(provider), sink, null);
            receiver.start();
            receiver.resumeReceiving(a);
            send(peer, bytes("one"), a.getLocalSocketAddress());
            assertEquals("one", next());

            // Swapping the public Socket field is enough: the receiver is expected to read from b
            // once a is closed.
            receiver.Socket = b;
            a.close();
            send(peer, bytes("two"), b.getLocalSocketAddress());
            assertEquals("two", next());
            b.close();
            receiver.close();
        }
    }

    @Test
    public void tcpFramesArriveWholeOversizedOnesAreDroppedAndAClosedPeerIsReconnected() throws Exception {
        try (ServerSocket server = servers()[0]) {
            provider.receiverThreadTCP = new ReceiverThreadTCP(provider, RbtPlayer.create(provider), sink, null);
            provider.receiverThreadTCP.start();
            provider.receiverThreadTCP.resumeReceiving(new Socket(HOST, server.getLocalPort()));
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // A byte at a time, so the length itself comes in two reads.
                for (byte part : frame(bytes("split frame"))) {
                    out.write(part);
                    out.flush();
                    Thread.sleep(20);
                }
                assertEquals("split frame", next());
                // A 900-byte frame is expected to be skipped whole, so the following frame is
                // still parsed at its boundary.
                out.write(frame(new byte[900]));
                out.write(frame(bytes("after")));
                assertEquals("after", next());
            }
            // Closing peer ends the first connection; this accept returns only if the receiver
            // connects again to the same port.
            try (Socket again = server.accept()) {
                again.getOutputStream().write(frame(bytes("reconnected")));
                assertEquals("reconnected", next());
            }
            provider.receiverThreadTCP.close();
        }
    }

    @Test
    public void tlsRecordsReachTheSinkWithTheirOwnLengthAndOversizedOnesAreDropped() throws Exception {
        try (ServerSocket server = servers()[0]) {
            PseudoTLSSocket socket = new PseudoTLSSocket();
            socket.connect(new InetSocketAddress(HOST, server.getLocalPort()));
            provider.receiverThreadTLS = new ReceiverThreadTLS(provider, RbtPlayer.create(provider), sink, null);
            provider.receiverThreadTLS.start();
            provider.receiverThreadTLS.resumeReceiving(socket);
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // The records go back to back with the longer one first, so the shorter one must
                // be read with its own length field rather than the previous size.
                out.write(record(bytes("longer record")));
                out.write(record(bytes("short")));
                assertEquals("longer record", next());
                assertEquals("short", next());
                out.write(record(new byte[900]));
                out.write(record(bytes("after")));
                assertEquals("after", next());
            }
            try (Socket again = server.accept()) {
                again.getOutputStream().write(record(bytes("reconnected")));
                assertEquals("reconnected", next());
            }
            provider.receiverThreadTLS.close();
        }
    }

    @Test
    public void whileRingBackPlaysTheCadenceIsWrittenAndNoPacketIsRead() throws Exception {
        List<Boolean> chunksWithTone = new ArrayList<>();
        // Marks each written audio chunk as tone if any byte is non-zero, and as silence
        // otherwise.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            boolean tone = false;
            for (byte b : data)
                tone |= b != 0;
            synchronized (chunksWithTone) {
                chunksWithTone.add(tone);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try (DatagramSocket socket = udp(); DatagramSocket peer = udp()) {
            // Set before the receiver starts, so it plays ring-back and leaves the held datagram
            // unread in the socket.
            provider.rbtPlaying = true;
            ReceiverThread receiver = new ReceiverThread(provider, RbtPlayer.create(provider), sink, null);
            receiver.start();
            receiver.resumeReceiving(socket);
            send(peer, bytes("held"), socket.getLocalSocketAddress());
            // waitFor gives up after 150 polls of 100 ms.
            waitFor(() -> chunksWithTone.size() >= 80);
            assertNull(packets.poll(200, TimeUnit.MILLISECONDS));

            provider.rbtPlaying = false;
            // Clearing the flag lets the receiver read the datagram that waited.
            assertEquals("held", next());
            synchronized (chunksWithTone) {
                for (int i = 0; i < 80; i++)
                    assertEquals("chunk " + i, i % 40 < 10, chunksWithTone.get(i));
            }
            socket.close();
            receiver.close();
        } finally {
            // The listener is registered statically, so it is removed even when an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void socialBypassRotatesSocketsAndAddressesEveryLimitAndClose2FreesThePorts() throws Exception {
        try (DatagramSocket relayA = udp(); DatagramSocket relayB = udp(); DatagramSocket sw = udp()) {
            DatagramPacket request = receive(stun);
            // The reply lists relayA then relayB as 0x010A bypass addresses.
            send(stun, provisionReply(request.getData(), sw.getLocalPort(), relayA.getLocalPort(), relayB.getLocalPort()),
                    request.getSocketAddress());
            // socialAddresses is static, so the test waits until both relays are stored.
            waitFor(() -> SIPProvider.socialAddresses.size() == 2);

            SocialMediaSocketManager manager = new SocialMediaSocketManager(provider);
            for (int i = 1; i <= 7; i++) {
                // The packets name port 9, yet the test expects them at the relays, so the manager
                // replaces the destination; p1 is never read.
                manager.send2(new DatagramPacket(bytes("p" + i), 2, new InetSocketAddress(HOST, 9)));
            }
            List<Integer> ports = new ArrayList<>();
            for (String expected : new String[]{"p2", "p3", "p4"}) {
                DatagramPacket packet = receive(relayB);
                assertEquals(expected, text(packet));
                ports.add(packet.getPort());
            }
            DatagramPacket fromA = null;
            for (String expected : new String[]{"p5", "p6", "p7"}) {
                fromA = receive(relayA);
                assertEquals(expected, text(fromA));
                ports.add(fromA.getPort());
            }
            // With a limit of 3, p2 to p4 share one source port and p5 to p7 another, and the
            // group also moves from relayB to relayA.
            assertEquals(ports.get(0), ports.get(2));
            assertEquals(ports.get(3), ports.get(5));
            assertNotEquals(ports.get(0), ports.get(3));

            // A reply to the sending socket's port is expected to reach the provider's sink.
            send(relayA, bytes("back"), fromA.getSocketAddress());
            assertEquals("back", next());

            manager.close2();
            waitFor(() -> !receiversAlive());
            assertFalse(receiversAlive());
            // Binding the last sending port throws BindException unless close2 released it.
            new DatagramSocket(ports.get(3)).close();
        }
    }

    /**
     * Threads are found by the name ReceiverThread across the whole JVM.
     */
    private static boolean receiversAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("ReceiverThread") && thread.isAlive())
                return true;
        return false;
    }
}
