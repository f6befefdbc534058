/*
 * Robolectric tests in which the test plays the SIP switch on local ServerSockets, with a UDP
 * socket for provisioning. Each test reads the service's REGISTER, answers with a digest challenge
 * and checks the Authorization built from it. It then ignores or closes the connection and expects
 * a fresh REGISTER on the second server from servers(). One test covers TCP with the byte_saver
 * and header_length options, the other TLS records with xor_encoding.
 */
package com.elvalio.itelmobiledialer;

import static com.elvalio.itelmobiledialer.Loopback.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

/** Registration over the stream transports, and the reconnects after a stalled reply or a drop. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /**
     * expectedDigest is checked against this same realm "op" and nonce "77".
     */
    private static final String CHALLENGE = "WWW-Authenticate: Digest realm=\"op\", nonce=\"77\"";

    @Test
    public void tcpByteSaverRegistersAndReconnectsToTheNextPortWhenStalledOrDropped() throws Exception {
        ServerSocket[] sw = servers(1);
        try (DatagramSocket stun = udp(); ServerSocket first = sw[0]; ServerSocket next = sw[1]) {
            // Both options show in the traffic. REGISTER uses compact header names and no Via, and
            // each reply needs three filler bytes, "HDR", ahead of the SIP text.
            DialerService service = startProvisioned(stun, first.getLocalPort(),
                    "transport", "tcp", "byte_saver", "2", "header_length", "3");

            // Accepted but never answered, and kept open until the end, so the move to the next
            // port must come from the stalled reply and not from a close.
            Socket stalled = first.accept();
            String register = read(stalled.getInputStream(), 2);
            // These are the compact forms of Via, From, To, Call-ID, Contact and Content-Length.
            for (String compact : new String[]{"\r\nv: ", "\r\nf: ", "\r\nt: ", "\r\ni: ", "\r\nm: ", "\r\nl: "})
                assertTrue(register, register.contains(compact));
            assertFalse(register.contains("Via:"));

            try (Socket connection = next.accept()) {
                connection.setSoTimeout(15000);
                register = read(connection.getInputStream(), 2);
                OutputStream out = connection.getOutputStream();
                writeAcrossReadTimeout(out, frame(bytes("HDR" + response(register, "401 Unauthorized", CHALLENGE))));
                String authorised = read(connection.getInputStream(), 2);
                String authorization = header(authorised, "Authorization");
                assertEquals(expectedDigest(authorization, "op", "77"), parameter(authorization, "response"));
                // Leaving the try block closes this connection after the 200 OK, and the service
                // must then reconnect to the same second server.
                out.write(frame(bytes("HDR" + response(authorised, "200 OK"))));
            }
            try (Socket again = next.accept()) {
                assertTrue(read(again.getInputStream(), 2).startsWith("REGISTER "));
            }
            stalled.close();
            service.onDestroy();
        }
    }

    @Test
    public void tlsRecordsRegisterAndADroppedConnectionReconnectsToPort22AboveWithXorEncoding() throws Exception {
        ServerSocket[] sw = servers(22);
        try (DatagramSocket stun = udp(); ServerSocket first = sw[0]; ServerSocket xor = sw[1]) {
            DialerService service = startProvisioned(stun, first.getLocalPort(), "transport", "tls", "xor_encoding", "true");

            try (Socket connection = first.accept()) {
                String register = read(connection.getInputStream(), 5);
                // After the challenge, this connection is closed with no 200 sent, so the next
                // REGISTER must arrive on the second server.
                writeAcrossReadTimeout(connection.getOutputStream(), record(bytes(response(register, "401 Unauthorized", CHALLENGE))));
                String authorization = header(read(connection.getInputStream(), 5), "Authorization");
                assertEquals(expectedDigest(authorization, "op", "77"), parameter(authorization, "response"));
            }
            try (Socket again = xor.accept()) {
                assertTrue(read(again.getInputStream(), 5).startsWith("REGISTER "));
            }
            service.onDestroy();
        }
    }
}
