/*
 * Plays the provisioning server and the switch on loopback and checks the service's startup: a
 * provisioning request carrying the operator code, then a REGISTER without credentials, a 401
 * challenge, and a second REGISTER whose digest matches the stored settings.
 */
package com.elvalio.itelmobiledialer;

import static com.elvalio.itelmobiledialer.Loopback.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {

    @Test
    public void startProvisionsTheSwitchAndRegistersWithTheDigestOfTheSettings() throws Exception {
        try (DatagramSocket stun = udp(); DatagramSocket sw = udp()) {
            DialerService service = startService(stun);

            DatagramPacket request = receive(stun);
            assertEquals(0x0103, u16(request.getData(), 0));
            // Attributes begin at byte 4, after the 2-byte type and the 2-byte body length.
            Map<Integer, String> fields = attributes(request.getData(), 4);
            assertEquals("op7", fields.get(0x0104));
            // provisionReply echoes the 0x0108 value back, so the reply matches this request.
            assertEquals(12, fields.get(0x0108).length());
            send(stun, provisionReply(request.getData(), sw.getLocalPort()), request.getSocketAddress());

            DatagramPacket register = receive(sw);
            String first = text(register);
            assertTrue(first, first.startsWith("REGISTER sip:" + HOST.getHostAddress() + " SIP/2.0\r\n"));
            assertNull(header(first, "Authorization"));
            send(sw, bytes(response(first, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"op\", nonce=\"4f2a\"")),
                    register.getSocketAddress());

            String second = text(receive(sw));
            String authorization = header(second, "Authorization");
            assertEquals("alice", parameter(authorization, "username"));
            assertEquals("4f2a", parameter(authorization, "nonce"));
            // expectedDigest recomputes MD5(MD5(alice:op:secret):4f2a:MD5(REGISTER:uri)) with the
            // uri the client sent.
            assertEquals(expectedDigest(authorization, "op", "4f2a"), parameter(authorization, "response"));
            // The retry keeps the Call-ID of the challenged REGISTER.
            assertEquals(header(first, "Call-ID"), header(second, "Call-ID"));
            service.onDestroy();
        }
    }
}
