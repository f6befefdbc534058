/*
 * Receives SIP datagrams on a UDP socket while provider.running holds and passes each one, with
 * its sender address, to provider.processDatagram. changeSocket swaps in a new socket from another
 * thread, closes the old one and interrupts the loop.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

final class UdpRecvThread extends Thread {

    /**
     * volatile so the loop sees a socket that changeSocket set on its next pass.
     */
    volatile DatagramSocket socket;
    final SIPProvider provider;
    String tag = "";

    public UdpRecvThread(SIPProvider provider, String tag, DatagramSocket socket) {
        super();
        this.provider = provider;
        this.socket = socket;
        this.tag = tag;
    }

    public final synchronized void changeSocket(DatagramSocket socket)
    {

        DatagramSocket oldSocket = this.socket;
        this.socket = socket;
        if (oldSocket != null) {

            Log.i("SIPRecvThread",
                    "In " + this.tag + " Changing Signaling Socket. New socket is: "
                            + socket.getLocalSocketAddress()
                            + " and Old Socket is:" + oldSocket.getLocalSocketAddress()
                            + " and CloseOld: " + true);
            try {
                oldSocket.close();
            } catch (Exception ex) {
                Log.e("SIPRecvThread", "In " + this.tag + " Could not close Socket");
            }
        }

        // The old socket is closed above, so a receive blocked on it ends with an exception and
        // the next pass uses the new socket.
        this.interrupt();
    }

    @Override
    public final void run() {
        ByteArray rcvBuffer = new ByteArray(2000);// SDP + SIP headers is over 1500 bytes
        // One packet object reuses the buffer's array for every receive.
        DatagramPacket dpkt = new DatagramPacket(rcvBuffer.arr, rcvBuffer.arr.length);
        while (provider.running) {
            rcvBuffer.reset();
            try {
                if (socket != null) {
                    // receive shrinks the packet length to the last datagram's size, so it is set
                    // back to the full 2000 bytes before each call.
                    dpkt.setLength(rcvBuffer.arr.length);
                    socket.receive(dpkt);
                    // A datagram larger than 2000 bytes is cut to 2000 by receive.
                    rcvBuffer.length = dpkt.getLength();

                    Log.i("SIPRecvThread", "In " + this.tag + " SipRecvThread.run socket.receive: " + dpkt.getLength());

                    provider.processDatagram(rcvBuffer, (InetSocketAddress) dpkt.getSocketAddress());
                } else
                    Log.e("SIPRecvThread", "In " + this.tag + " socket is null in SIPProvider line number 4898");
            } catch (SocketTimeoutException e2) {
                // Timeouts and other errors are only logged and the loop goes on, so a failed
                // receive or a swapped socket does not stop reception.
                Log.e("SIPRecvThread", "In " + this.tag + " SIPRecvThread->SocketTimeoutException : " + e2.getMessage());

            } catch (Exception e) {
                Log.e("SIPRecvThread", "In " + this.tag + " SIPRecvThread->Exception: " + e.getMessage());

            }
        }
        // Reached once provider.running is false.
        Log.e("out of while", "grrrr:(");
    }
}
