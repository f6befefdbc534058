/*
 * Receives SIP messages over a PseudoTLSSocket, one per readTlsRecord result, and passes each to
 * provider.processStreamMessage after optional header stripping. A one-second read timeout lets
 * the loop watch provider.running, the enabled flag and a 15 s reply deadline. When the deadline
 * passes, or an I/O error finds the socket disconnected, it connects a new PseudoTLSSocket to the
 * switch on a derived port. It passes that socket to changeSocket, which closes the old one, can
 * resend registration and interrupts the thread.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

final class TlsRecvThread extends Thread {

    /**
     * volatile so the loop sees a socket that changeSocket set from another thread.
     */
    volatile PseudoTLSSocket socket;
    final SIPProvider provider;
    String tag = "";
    /**
     * Set true by the constructor; once false, the loop exits and no reconnect starts.
     */
    boolean enabled;

    public TlsRecvThread(SIPProvider provider, String tag, PseudoTLSSocket socket){
        super();
        this.provider = provider;
        Log.w("SIPRecvThreadTLS", " new SIPRecvThreadTLS() : "+tag);
        this.socket = socket;
        try {
            this.socket.setReadTimeout(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.tag = tag;
        enabled = true;
    }

    /**
     * Registration goes out on the new socket before the thread is interrupted; changingSocket is
     * cleared last.
     */
    public final void changeSocket(PseudoTLSSocket socket, boolean sendRegistration, String from){
        Log.w("SIPRecvThreadTLS", "changeSocket called from : "+from);
        PseudoTLSSocket oldSocket = this.socket;
        this.socket = socket;
        try {
            this.socket.setReadTimeout(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(oldSocket != null) {
            try {
                oldSocket.close();
            } catch (Exception ex) {
                Log.e("SIPRecvThreadTLS", "In "+this.tag+" Could not close Socket");
            }
        }
        // Same rule as for TCP: only when asked for, with a valid switch address and port and a
        // non-empty user name and password.
        if(sendRegistration&& !SIPProvider.config.invalidSwitchIpAndPort()) {
            if (provider.dialerService.getUserName().length() > 0 && provider.dialerService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTLS", "Sending registration message");
                if (SIPProvider.config.byteSaver == 2)
                    provider.sendByteSaverRegistration();
                else
                    provider.sendRegistration();
            }
        }
        this.interrupt();
        Log.w("SIPRecvThreadTLS","Socket changing Done");
        provider.changingSocket = false;
    }

    @Override
    public final void run() {
        int length;
        ByteArray rcvBuffer = new ByteArray(2000);//SDP + SIP headers is over 1500 bytes
        while(provider.running && enabled) {
            Log.i("SIPRecvThreadTLS", "In "+this.tag+" SIPRecvThreadTLS.run ");
            rcvBuffer.reset();

            try{
                if(socket != null) {

                    // Reads one TLS record into the 2000-byte array; the returned count becomes
                    // the message length.
                    length = socket.readTlsRecord(rcvBuffer.arr);

                    provider.onPacketReceived();
                    rcvBuffer.length = length;
                    Log.i("SIPRecvThreadTLS", "In "+this.tag+" SIPRecvThreadTLS.run socket.receive: "+length);
                    if(SIPProvider.config.getHeaderLength()>0) SIPProvider.stripHeader(rcvBuffer);
                    provider.processStreamMessage(rcvBuffer);
                }else Log.e("SIPRecvThreadTLS", "In "+this.tag+" socket is null in SIPProvider");
            } catch(SocketTimeoutException e2){
                Log.e("SIPRecvThreadTLS", "In "+this.tag+" SIPRecvThreadTLS->SocketTimeoutException : "+e2.getMessage());
                // Reconnects only while enabled and when a reply has been awaited for more than 15
                // s.
                if(provider.waitingForReply&&enabled) {
                    if ((System.currentTimeMillis() - provider.waitStartTime) > 15000) {
                        Log.w("SIPRecvThreadTCP", "In "+this.tag+" Going to change socket : SocketTimeoutException");
                        try {
                            provider.changingSocket = true;
                            //CreateSocket
                            if(SIPProvider.config.useXorEncoding){
                                // Same port rule as the TCP thread: SWITCH_PORT + 22 with XOR
                                // encoding, otherwise SWITCH_PORT + 1, on the switch's current
                                // address.
                                InetAddress inetAddress = provider.switchAddress.getAddress();
                                provider.switchAddress = new InetSocketAddress(inetAddress, SIPProvider.config.SWITCH_PORT+22);
                            }
                            else{
                                InetAddress inetAddress = provider.switchAddress.getAddress();
                                provider.switchAddress = new InetSocketAddress(inetAddress, SIPProvider.config.SWITCH_PORT+1);
                            }
                            // Stored in provider.tlsSocket before connecting, so the field holds
                            // the new socket even when the connect throws.
                            provider.tlsSocket = new PseudoTLSSocket();
                            provider.tlsSocket.connect(provider.switchAddress);
                            changeSocket(provider.tlsSocket, true, "SocketTimeoutException");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e){
                Log.e("SIPRecvThreadTLS", "In "+this.tag+" SIPRecvThreadTLS->Exception: "+e.getMessage());
                e.printStackTrace();
                //CreateSocket
                if(e instanceof IOException&&socket.isDisconnected()&&enabled) {
                    // Only I/O errors on a socket that reports itself disconnected, while enabled,
                    // lead here; other errors are logged and the loop goes on.
                    try{
                        provider.changingSocket = true;
                        if(SIPProvider.config.useXorEncoding){
                            InetAddress inetAddress = provider.switchAddress.getAddress();
                            provider.switchAddress = new InetSocketAddress(inetAddress, SIPProvider.config.SWITCH_PORT+22);
                        }
                        else{
                            InetAddress inetAddress = provider.switchAddress.getAddress();
                            provider.switchAddress = new InetSocketAddress(inetAddress, SIPProvider.config.SWITCH_PORT+1);
                        }

                        provider.tlsSocket = new PseudoTLSSocket();
                        provider.tlsSocket.connect(provider.switchAddress);
                        changeSocket(provider.tlsSocket, true,"IOException");}catch(Exception ex){ex.printStackTrace();
                    }
                }
            }
        }
        // Reached once provider.running or enabled is false.
        Log.e("out of while", "grrrr:(");

    }

}
