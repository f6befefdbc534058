/*
 * Robolectric tests of SIPProvider's SMS sending, with a local UDP socket acting as the SMS server
 * that startProvisioned points the service at. The test reads each outgoing request, checks its
 * type and fields, replies with a status attribute and checks what smsListener reports. The second
 * test never replies, so retries, failure and the user's toast can be seen.
 */
package com.elvalio.itelmobiledialer;

import static com.elvalio.itelmobiledialer.Loopback.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * A concurrent list, because the listener appends to it while waitFor polls its size.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();

    @Test
    public void twoSmsSentAtOnceGoOutInTurnCarryTheFieldsAndEachTakesTheStatusOfItsReply() throws Exception {
        try (DatagramSocket stun = udp(); DatagramSocket sw = udp()) {
            DialerService service = startProvisioned(stun, sw.getLocalPort());
            SIPProvider provider = service.provider;
            provider.smsListener = sms -> statuses.add(sms.number + "=" + sms.status);

            // Each row holds the number, the text, the status byte the test replies with, and the
            // expected listener line. A reply of 0 should be reported as status 2, and a reply of
            // 1 as status 1.
            String[][] sent = {{"5551", "hello", "\0", "5551=2"}, {"5552", "späte", "\1", "5552=1"}};
            provider.sendSms(sent[0][0], sent[0][1]);
            provider.sendSms(sent[1][0], sent[1][1]);
            for (int i = 0; i < 2; i++) {
                DatagramPacket request = receive(stun);
                assertEquals(0x0101, u16(request.getData(), 0));
                Map<Integer, String> fields = attributes(request.getData(), 4);
                // The row is picked by the number field, so the test does not fix which request
                // comes first.
                String[] sms = sent[fields.get(0x0102).equals(sent[0][0]) ? 0 : 1];
                assertEquals("op7", fields.get(0x0104));
                assertEquals("alice", fields.get(0x0105));
                assertEquals("secret", fields.get(0x0107));
                assertEquals("alice", fields.get(0x0106));
                assertEquals(sms[0], fields.get(0x0102));
                // Turning the field back into raw bytes and decoding them as UTF-8 gives "späte"
                // only if the text went out as UTF-8.
                assertEquals(sms[1], new String(fields.get(0x0103).getBytes("ISO-8859-1"), "UTF-8"));
                send(stun, message(0x0102, attribute(0x010B, sms[2])), request.getSocketAddress());
                // Removing the entry empties the list, so the next pass again waits for exactly
                // one status.
                waitFor(() -> statuses.size() == 1);
                assertEquals(sms[3], statuses.remove(0));
            }
            service.onDestroy();
        }
    }

    @Test
    public void anUnansweredSmsIsSentThreeTimesThenMarkedFailedAndTheUserTold() throws Exception {
        try (DatagramSocket stun = udp(); DatagramSocket sw = udp()) {
            DialerService service = startProvisioned(stun, sw.getLocalPort(), "sms_sender_id", "OP");
            service.provider.smsListener = sms -> statuses.add(sms.number + "=" + sms.status);

            service.provider.sendSms("5553", "anyone?");
            // Three copies arrive unanswered, each carrying the sender id "OP" from the
            // provisioning options.
            for (int i = 0; i < 3; i++)
                assertEquals("OP", attributes(receive(stun).getData(), 4).get(0x0106));
            waitFor(() -> statuses.size() == 1);
            assertEquals("[5553=1]", statuses.toString());
            // Runs the main looper so a toast posted there is shown before ShadowToast is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SMS could not be sent to 5553"));
            service.onDestroy();
        }
    }
}
