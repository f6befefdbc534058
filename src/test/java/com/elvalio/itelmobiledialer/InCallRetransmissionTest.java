/*
 * Starts the service provisioned against a loopback switch and drives
 * provider.inCallRetransmission directly. The first test expects an answered BYE or INVITE to stop
 * being resent, and an unanswered INVITE to go out six times and then be ended with a BYE in the
 * same dialog. The second expects an unanswered file-transfer INVITE to fail the current transfer
 * and start the next one, with no BYE.
 */
package com.elvalio.itelmobiledialer;

import static com.elvalio.itelmobiledialer.Loopback.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvalio.itelmobiledialer.signalling.FileTransferManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.State;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InCallRetransmissionTest {

    private static String request(String method, String callId, int cseq) {
        // The Via branch joins Call-ID and CSeq, so each request differs, and response copies Via,
        // From, To, Call-ID and CSeq back so a reply matches it.
        return method + " sip:bob@switch SIP/2.0\r\nVia: SIP/2.0/UDP a.invalid;branch=z9hG4bK" + callId + cseq
                + "\r\nFrom: <sip:alice@switch>;tag=a1\r\nTo: <sip:bob@switch>;tag=b2\r\nCall-ID: " + callId
                + "\r\nCSeq: " + cseq + " " + method + "\r\nContent-Length: 0\r\n\r\n";
    }

    private static void assertNothingWithin(DatagramSocket socket, int millis) throws Exception {
        // A receive that times out within millis passes and any datagram fails the test; on
        // timeout the 15 s default from udp is restored.
        socket.setSoTimeout(millis);
        try {
            fail("sent again: " + text(receive(socket)));
        } catch (SocketTimeoutException expected) {
        }
        socket.setSoTimeout(15000);
    }

    @Test
    public void answeredRequestsStopAndAnUnansweredOneIsSentSixTimesThenEndedWithBye() throws Exception {
        try (DatagramSocket stun = udp(); DatagramSocket sw = udp()) {
            SIPProvider provider = startProvisioned(stun, sw.getLocalPort()).provider;
            // Drains the REGISTER sent after provisioning, so later receives see only the
            // retransmitted requests.
            receive(sw);

            provider.inCallRetransmission.startRetransmission(new ByteArray(request("BYE", "c1", 3)), State.DISCONNECT);
            DatagramPacket bye = receive(sw);
            send(sw, bytes(response(text(bye), "200 OK")), bye.getSocketAddress());
            // A 1 s quiet window after the 200 OK shows the BYE is no longer resent.
            assertNothingWithin(sw, 1000);

            provider.inCallRetransmission.startRetransmission(new ByteArray(request("INVITE", "c2", 5)), State.INVITE);
            DatagramPacket invite = receive(sw);
            send(sw, bytes(response(text(invite), "200 OK")), invite.getSocketAddress());
            assertNothingWithin(sw, 2500);

            provider.inCallRetransmission.startRetransmission(new ByteArray(request("INVITE", "c3", 7)), State.INVITE);
            for (int i = 0; i < 6; i++)
                assertEquals(request("INVITE", "c3", 7), text(receive(sw)));
            // The seventh datagram is the closing BYE.
            String end = text(receive(sw));
            assertTrue(end, end.startsWith("BYE sip:bob@switch SIP/2.0\r\n"));
            assertEquals("c3", header(end, "Call-ID"));
            // The closing BYE takes the INVITE's CSeq 7 plus one.
            assertEquals("8 BYE", header(end, "CSeq"));
            assertEquals("<sip:alice@switch>;tag=a1", header(end, "From"));
            assertEquals("<sip:bob@switch>;tag=b2", header(end, "To"));
            provider.stop();
        }
    }

    @Test
    public void anUnansweredFileTransferInviteFailsTheTransferStartsTheNextAndSendsNoBye() throws Exception {
        try (DatagramSocket stun = udp(); DatagramSocket sw = udp()) {
            SIPProvider provider = startProvisioned(stun, sw.getLocalPort()).provider;
            receive(sw);
            List<String> calls = new CopyOnWriteArrayList<>();
            // Records the manager's calls instead of running real transfers, and reports photo.jpg
            // as the current transfer.
            provider.fileTransferManager = new FileTransferManager() {
                public Object getCurrentTransfer() {
                    return "photo.jpg";
                }

                public void failTransfer(Object transfer) {
                    calls.add("fail " + transfer);
                }

                public void startNextTransfer() {
                    calls.add("next");
                    provider.inCallRetransmission.startRetransmission(new ByteArray(request("INVITE", "ft2", 1)), State.INVITE_FT);
                }
            };

            provider.inCallRetransmission.startRetransmission(new ByteArray(request("INVITE", "ft", 2)), State.INVITE_FT);
            for (int i = 0; i < 6; i++)
                assertTrue(text(receive(sw)).startsWith("INVITE "));
            // The next transfer's INVITE is pushed from the retransmission thread itself.
            DatagramPacket next = receive(sw);
            assertEquals("ft2", header(text(next), "Call-ID"));
            send(sw, bytes(response(text(next), "200 OK")), next.getSocketAddress());
            // Fail comes before next, and each happens once.
            assertEquals("[fail photo.jpg, next]", calls.toString());
            // Neither a BYE for the failed transfer nor a resend of the answered ft2 INVITE may
            // follow.
            assertNothingWithin(sw, 1500);
            provider.stop();
        }
    }
}
