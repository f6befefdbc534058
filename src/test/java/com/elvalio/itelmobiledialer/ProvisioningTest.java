package com.elvalio.itelmobiledialer;

import static com.elvalio.itelmobiledialer.Loopback.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** Provisioning when the UDP servers are silent or answer only the alternate request. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    @Test
    public void silentUdpServersFallBackToPseudoTlsOnPort443() throws Exception {
        try (DatagramSocket stun = udp(); DatagramSocket sw = udp(); ServerSocket tls = new ServerSocket(443, 5, HOST)) {
            tls.setSoTimeout(15000);
            DialerService service = startService(stun);
            try (Socket connection = tls.accept()) {
                byte[] request = read(connection.getInputStream(), 5).getBytes("ISO-8859-1");
                assertEquals(0x0103, u16(request, 0));
                connection.getOutputStream().write(record(provisionReply(request, sw.getLocalPort())));
            }
            assertTrue(text(receive(sw)).startsWith("REGISTER "));
            service.onDestroy();
        }
    }

    @Test
    public void withoutAnyProvisioningAnswerTheSwitchComesFromTheDnsARecord() throws Exception {
        try (DatagramSocket stun = udp(); DatagramSocket dns = udp(); DatagramSocket sw = udp()) {
            DialerService service = startService(stun, "dns_servers", at(dns.getLocalPort()),
                    "dns_name", "switch.op.example", "switch_port", String.valueOf(sw.getLocalPort()));

            DatagramPacket query = receive(dns);
            byte[] q = copy(query);
            assertEquals(1, q[2] & 1);
            assertEquals(1, u16(q, 4));
            byte[] question = Arrays.copyOfRange(q, 12, q.length);
            assertEquals("\u0006switch\u0002op\u0007example\u0000\u0000\u0001\u0000\u0001", new String(question, "ISO-8859-1"));

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(new byte[]{q[0], q[1], (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0});
            answer.write(question);
            answer.write(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            answer.write(HOST.getAddress());
            send(dns, answer.toByteArray(), query.getSocketAddress());

            assertTrue(text(receive(sw)).startsWith("REGISTER "));
            service.onDestroy();
        }
    }

    @Test
    public void aReplyToAnotherTransactionIsIgnoredAndTheAlternateRequestFollowsAFailedRound() throws Exception {
        try (DatagramSocket stun = udp(); DatagramSocket dns = udp(); DatagramSocket decoy = udp(); DatagramSocket sw = udp()) {
            DialerService service = startService(stun, "dns_servers", at(dns.getLocalPort()));

            DatagramPacket first = receive(stun);
            byte[] stale = copy(first);
            stale[stale.length - 1]++;
            send(stun, provisionReply(stale, decoy.getLocalPort()), first.getSocketAddress());

            DatagramPacket second = receive(stun);
            byte[] request = copy(second);
            assertEquals(0x0001, u16(request, 0));
            assertEquals(0x2112A442, (u16(request, 4) << 16) | u16(request, 6));
            assertEquals("op7", attributes(request, 20).get(0x0104));
            String attributes = attribute(0x0109, address(sw.getLocalPort()));
            byte[] reply = message(0x0101, new String(request, 4, 16, "ISO-8859-1") + attributes);
            reply[2] = 0;
            reply[3] = (byte) attributes.length();
            send(stun, reply, second.getSocketAddress());

            assertTrue(text(receive(sw)).startsWith("REGISTER "));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Could not reach the server. Trying again.", ShadowToast.getTextOfLatestToast());
            service.onDestroy();
        }
    }
}
