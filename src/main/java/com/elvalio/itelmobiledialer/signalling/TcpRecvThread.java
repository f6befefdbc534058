/*
 * Reads length-prefixed SIP messages from a TCP connection to the switch and passes each one to
 * provider.processStreamMessage. It reconnects when the socket drops or a reply is overdue. Each
 * frame is a two-byte big-endian length and then that many bytes; frames larger than the 2000-byte
 * buffer are read and dropped. Reads time out each second, so the loop can check provider.running
 * and the reply deadline. changeSocket swaps in a new socket, closes the old one, interrupts the
 * thread and can resend registration. provider.changingSocket is set while a replacement is made
 * and cleared at the end of changeSocket.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class TcpRecvThread extends Thread {
    /**
     * volatile so the loop sees a socket that changeSocket set from another thread.
     */
    volatile Socket socket;
    final SIPProvider provider;
    String tag = "";

    public TcpRecvThread(SIPProvider provider, String tag, Socket socket) {
        super();
        this.provider = provider;
        Log.w("SIPRecvThreadTCP", " new SIPRecvThreadTCP() : " + tag);
        this.socket = socket;
        try {
            // A one-second read timeout turns a quiet connection into a SocketTimeoutException
            // each second, which the loop uses to check the reply deadline.
            this.socket.setSoTimeout(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.tag = tag;
    }

    /**
     * synchronized keeps two swaps from interleaving; the new socket gets the same one-second
     * timeout.
     */
    public final synchronized void changeSocket(Socket socket, boolean sendRegistration, String from) {
        Log.w("SIPRecvThreadTCP", "changeSocket called from : " + from);
        Socket oldSocket = this.socket;
        this.socket = socket;
        try {
            this.socket.setSoTimeout(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (oldSocket != null) {

            Log.i("SIPRecvThreadTCP", "In " + this.tag + " Changing Signaling Socket. New socket is: "
                    + socket.getLocalSocketAddress()
                    + " and Old Socket is:" + oldSocket.getLocalSocketAddress());
            try {
                oldSocket.close();
            } catch (Exception ex) {
                Log.e("SIPRecvThreadTCP", "In " + this.tag + " Could not close Socket");
            }
        }

        // The old socket was closed above, so a read still blocked on it ends with an exception
        // and the next pass reads from the new one.
        this.interrupt();
        // Registration is resent only when asked for, when the switch address and port are valid
        // and when both user name and password are non-empty; byteSaver 2 selects the byte-saver
        // registration.
        if (sendRegistration && !SIPProvider.config.invalidSwitchIpAndPort()) {
            if (provider.dialerService.getUserName().length() > 0 && provider.dialerService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTCP", "Sending registration message");
                if (SIPProvider.config.byteSaver == 2)
                    provider.sendByteSaverRegistration();
                else
                    provider.sendRegistration();
            }
        }
        // Cleared whether or not registration was sent.
        provider.changingSocket = false;

    }

    @Override
    public final void run() {
        ByteArray rcvBuffer = new ByteArray(2000);// SDP + SIP headers is over 1500 bytes
        int length, i;
        while (provider.running) {
            rcvBuffer.reset();

            try {
                if (socket != null) {

                    InputStream in = socket.getInputStream();
                    // Reads exactly the two length bytes; 0x01, 0x2C give a body of 300 bytes.
                    StreamUtil.readFully(in, rcvBuffer.arr, 0, 2, false);
                    length = (0xFF & rcvBuffer.arr[0]) << 8;
                    length |= (0xFF & rcvBuffer.arr[1]);
                    rcvBuffer.reset();
                    // A frame over 2000 bytes is read in chunks of at most 2000 into the same
                    // buffer and dropped: 4500 bytes are read as 2000, 2000 and 500. This keeps
                    // the stream aligned on the next length prefix.
                    if (length > rcvBuffer.arr.length) {
                        Log.e("SIPRecvThreadTCP", "In " + this.tag + " SIPRecvThreadTCP.run message too long: " + length);
                        for (i = 0; i < length;) {
                            i += StreamUtil.readFully(in, rcvBuffer.arr, 0, Math.min(rcvBuffer.arr.length, length - i), true);
                        }
                        rcvBuffer.reset();
                        continue;
                    }
                    // Fills the buffer from offset 0 with the whole body before the length is set
                    // on it.
                    StreamUtil.readFully(in, rcvBuffer.arr, 0, length, true);
                    provider.onPacketReceived();
                    rcvBuffer.length = length;
                    Log.i("SIPRecvThreadTCP", "In " + this.tag + " SIPRecvThreadTCP.run socket.receive: " + length);
                    // When a header length is configured, that header is removed before the
                    // message is parsed.
                    if (SIPProvider.config.getHeaderLength() > 0)
                        SIPProvider.stripHeader(rcvBuffer);
                    provider.processStreamMessage(rcvBuffer);
                } else
                    Log.e("SIPRecvThreadTCP", "In " + this.tag + " socket is null in SIPProvider line number 5442");
            } catch (SocketTimeoutException e2) {
                // Timeouts are routine; a reconnect starts only when a reply has been awaited for
                // more than 3 s.
                Log.e("SIPRecvThreadTCP", "In " + this.tag + " SIPRecvThreadTCP->SocketTimeoutException : " + e2.getMessage());
                if (provider.waitingForReply) {
                    if ((System.currentTimeMillis() - provider.waitStartTime) > 3000) {
                        Log.e("SIPRecvThreadTCP", "In " + this.tag + " SIPRecvThreadTCP->SocketTimeoutException : " + e2.getMessage());
                        try {
                            // Set before the connect, which can block for up to 40 s.
                            provider.changingSocket = true;
                            // CreateSocket
                            if (SIPProvider.config.useXorEncoding) {
                                // The reconnect keeps the switch's address but uses SWITCH_PORT +
                                // 22 with XOR encoding, otherwise SWITCH_PORT + 1; with
                                // SWITCH_PORT 5060 that is 5082 or 5061.
                                InetAddress inetAddress = provider.switchAddress.getAddress();
                                provider.switchAddress = new InetSocketAddress(inetAddress, SIPProvider.config.SWITCH_PORT + 22);
                            } else {
                                InetAddress inetAddress = provider.switchAddress.getAddress();
                                provider.switchAddress = new InetSocketAddress(inetAddress, SIPProvider.config.SWITCH_PORT + 1);
                            }
                            // Stored in provider.tcpSocket before connecting, so the field holds
                            // the new socket even when the connect throws.
                            provider.tcpSocket = new Socket();
                            // try to connect for 40 seconds
                            provider.tcpSocket.connect(provider.switchAddress, 40000);
                            // Turns off Nagle's algorithm so small signalling frames go out at
                            // once; keep-alive probes an idle link.
                            if (!provider.tcpSocket.getTcpNoDelay())
                                provider.tcpSocket.setTcpNoDelay(true);
                            provider.tcpSocket.setKeepAlive(true);
                            // changeSocket closes the socket this loop was reading and resends
                            // registration.
                            changeSocket(provider.tcpSocket, true, "SocketTimeoutException");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("SIPRecvThreadTCP", "In " + this.tag + " SIPRecvThreadTCP->Exception: " + e.getMessage());
                e.printStackTrace();

                // CreateSocket
                if (e instanceof IOException && SIPProvider.isSocketDisconnected(socket)) {
                    // Other errors reconnect only when they are I/O errors on a socket the
                    // provider reports as disconnected; anything else is logged and the loop goes
                    // on.
                    try {
                        provider.changingSocket = true;
                        if (SIPProvider.config.useXorEncoding) {
                            InetAddress inetAddress = provider.switchAddress.getAddress();
                            provider.switchAddress = new InetSocketAddress(inetAddress, SIPProvider.config.SWITCH_PORT + 22);
                        } else {
                            InetAddress inetAddress = provider.switchAddress.getAddress();
                            provider.switchAddress = new InetSocketAddress(inetAddress, SIPProvider.config.SWITCH_PORT + 1);
                        }
                        provider.tcpSocket = new Socket();
                        provider.tcpSocket.connect(provider.switchAddress, 40000);
                        if (!provider.tcpSocket.getTcpNoDelay())
                            provider.tcpSocket.setTcpNoDelay(true);
                        changeSocket(provider.tcpSocket, true, "IOException");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Reached once provider.running is false.
        Log.e("out of while", "grrrr:(");

    }

}
