package com.elvalio.itelmobiledialer.signalling;

import java.net.InetAddress;

/**
 * The engine's settings; SIPProvider fills them from the service's preferences and provisioning
 * sets the switch address.
 */
public final class Config {

    /** Null until provisioning has found the switch. */
    public volatile InetAddress SWITCH_IP;
    /**
     * Valid only from 1 to 65535, as invalidSwitchIpAndPort checks.
     */
    public volatile int SWITCH_PORT;
    /** 2 sends REGISTER with compact header names. */
    public int byteSaver;
    public boolean useXorEncoding;
    /**
     * Bytes that stripHeader drops from each stream message; 0 drops none.
     */
    public int headerLength;
    /** udp, tcp or tls. */
    public String transport;
    public int socialMediaSocketCount;
    public int enableSocialBypass;
    public int socialPacketSendingLimit;

    /**
     * Only the address counts here, so the port must be set before it.
     */
    public final boolean isSwitchIpInvalid() {
        return SWITCH_IP == null;
    }

    public final boolean invalidSwitchIpAndPort() {
        return SWITCH_IP == null || SWITCH_PORT < 1 || SWITCH_PORT > 65535;
    }

    public final int getHeaderLength() {
        return headerLength;
    }
}
