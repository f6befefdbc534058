package com.elvalio.itelmobiledialer.media;

import java.net.DatagramPacket;

/** The app's media engine, which takes each received media packet. */
public interface PacketSink {
    /**
     * Takes one received datagram; its data, offset and length bound the payload.
     */
    void handlePacket(DatagramPacket packet);
}
