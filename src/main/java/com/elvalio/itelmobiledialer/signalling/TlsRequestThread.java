/*
 * Sends one provisioning request over its own PseudoTLSSocket and reads one TLS record as the
 * reply. It passes the reply to provider.handleProvisionResponse with the STUN mode in effect when
 * the request was made. Once the reply is handled it sets provider.provisionSucceeded. The
 * provisioning loop polls that flag to stop trying more servers.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.tls.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;

final class TlsRequestThread extends Thread {

    PseudoTLSSocket tlsSocket;
    ByteArray request;
    InetSocketAddress address;
    int stunMode;
    final SIPProvider provider;

    public TlsRequestThread(SIPProvider provider, InetSocketAddress address, ByteArray request, int stunMode){
        super();
        this.provider = provider;
        this.request = request;
        this.address = address;
        this.stunMode = stunMode;
        // Starts itself, so callers only construct it.
        this.start();

    }

    @Override
    public final void run(){
        try {

            tlsSocket = new PseudoTLSSocket();

            tlsSocket.connect(address);
            tlsSocket.sendApplicationData(request.arr, request.offset, request.length);
            ByteArray msg = new ByteArray(2000);
            int l = tlsSocket.readTlsRecord(msg.arr);
            provider.handleProvisionResponse(msg.arr, l, stunMode);
            // Set only when connect, send, read and handling all finished without an exception.
            provider.provisionSucceeded = true;
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            // One connection a request: closed once the reply is read or the request fails.
            try{ tlsSocket.close(); }catch(Exception e){e.printStackTrace();}
        }
    }
}
