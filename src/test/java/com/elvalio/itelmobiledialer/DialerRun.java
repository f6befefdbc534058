package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts DialerService under Robolectric as its host would, for a run against the stand-in (see
 * README): the settings given as -D properties go into the service's preferences, one SMS goes out
 * when -Dsms.number and -Dsms.text are given, the engine's log is printed, and the service stops
 * after -Drun.seconds (30 by default). Not a test: surefire runs it only when asked with
 * -Dtest=DialerRun.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerRun {

    /**
     * Each key is copied from the system property of the same name. Keys not listed here are never
     * set.
     */
    private static final String[] SETTINGS = {"username", "password", "operator_code", "sms_sender_id",
            "stun_servers", "dns_servers", "dns_name", "switch_port", "transport", "byte_saver", "xor_encoding",
            "header_length", "social_socket_count", "social_bypass", "social_packet_limit"};

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : SETTINGS)
            if (System.getProperty(key) != null)
                editor.putString(key, System.getProperty(key));
        // commit rather than apply, so the values are written before the service is created below.
        editor.commit();

        ServiceController<DialerService> controller = Robolectric.buildService(DialerService.class).create();
        String number = System.getProperty("sms.number");
        if (number != null) {
            // The listener is set before sendSms, so the first status report is not missed.
            controller.get().provider.smsListener = sms -> System.out.println("SMS to " + sms.number + ": status " + sms.status);
            controller.get().provider.sendSms(number, System.getProperty("sms.text", ""));
        }
        // A run.seconds that is not an integer throws NumberFormatException here.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("run.seconds", "30"));
        int shown = 0;
        while (System.currentTimeMillis() < end) {
            // Runs work posted to the paused main looper, such as toasts. Without this, none of it
            // would run.
            shadowOf(Looper.getMainLooper()).idle();
            // Prints only when the count grows. If several toasts appear within one 200 ms pass,
            // only the latest is shown.
            if (ShadowToast.shownToastCount() > shown) {
                shown = ShadowToast.shownToastCount();
                System.out.println("Shown to the user: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(200);
        }
        controller.destroy();
    }
}
