package com.elvalio.itelmobiledialer.util;

/**
 * Tells the app's screens whether provisioning has ended.
 */
public final class ProvisioningStatus {

    /**
     * Volatile, so a write from the provisioning thread is seen by screens reading on other
     * threads.
     */
    public static volatile boolean finished;

    public static void onFinished() {
        finished = true;
    }
}
