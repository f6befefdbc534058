/*
 * Runs provisioning rounds while SIPProvider.config.isSwitchIpInvalid() holds, the provider runs
 * and provisioning stays set. Each round sends a provision request by UDP to each STUN server in
 * turn, starting at a random one. If the flag is still unset, it repeats the pass over TLS on port
 * 443, one TlsRequestThread per server, and finally sends a DNS query to each DNS server. This
 * thread only reads provider.provisionSucceeded between sends; TlsRequestThread sets it after
 * handling a TLS reply. When the loop ends, it notifies a provisionLock waiter and marks
 * provisioning finished.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ProvisioningStatus;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

final class StunProvisionThread extends Thread {
    private int length;
    private ByteArray buffer;
    final SIPProvider provider;

    /**
     * Copies the given request into a buffer with 200 bytes of headroom; as a daemon thread it
     * does not keep the VM from exiting.
     */
    StunProvisionThread(SIPProvider provider, ByteArray buf){
        super("StunSend");
        this.provider = provider;
        length = buf.length;
        buffer = new ByteArray(length+200);
        buffer.copy(buf);
        setDaemon(true);
    }

    @Override
    public final void run(){

        // Without configuration, a buffer or a STUN socket it returns at once, without flagging
        // provisioning or notifying provisionLock.
        if(SIPProvider.config == null||buffer==null||provider.stunSocket == null) return;

        // Set before the loop; clearing it from outside ends the loop after the current round.
        provider.provisioning = true;

        while (SIPProvider.config.isSwitchIpInvalid() && provider.running && provider.provisioning) {
            provider.beginProvisioningRound();

            // A mode-2 round first prepares the request, resets the STUN session and sets mode 2
            // again.
            if(provider.stunMode==2){
                provider.prepareStunRequest();

                provider.resetStunSession();
                provider.setStunMode(2);
            }

            //go through servers
            int serverIndex = (RandomUtil.randomInt() % provider.stunServers.size());
            // Clears the flag for this round. The pass starts at a random server: with 3 servers
            // and randomInt 7 it goes 1, 2, 0.
            provider.provisionSucceeded = false;
            int i;
            for (i = 0; i < provider.stunServers.size(); i++) {

                if (provider.provisionSucceeded) break;

                buffer.reset();
                // Mode 1 writes the regular provision request, any other mode the alternate one.
                if(provider.stunMode==1) provider.writeProvisionRequest(buffer);
                else provider.writeAlternateProvisionRequest(buffer);

                DatagramPacket dpkt = new DatagramPacket(buffer.arr,
                        buffer.offset, buffer.length);
                dpkt.setSocketAddress(provider.stunServers.get(serverIndex).address);
                provider.stunServers.get(serverIndex).requestCount++;
                provider.stunServers.get(serverIndex).lastSentTime = System.currentTimeMillis();

                try {
                    if(provider.stunSocket != null) {
                        provider.stunSocket.send(dpkt);
                        provider.provisionSucceeded = false;
                        Log.i("SIPProvider","Provisioning request sent to:  "+provider.stunServers.get(serverIndex).address+" from port: "+provider.stunSocket.getLocalPort());
                    }
                } catch (IOException e) {

                }

                // Wraps round the list; after a full pass serverIndex is back at its start, so the
                // TLS pass begins at the same server.
                serverIndex = (serverIndex + 1) % provider.stunServers.size();

                try {
                    // Half a second per server gives an answer time to set the flag before the
                    // next check.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }

            // every server was tried over UDP without an answer: try them over TLS on port 443
            if (i >= provider.stunServers.size()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                // Switches to mode 1 for the TLS pass; the checks after the pass read this mode.
                provider.setStunMode(1);
                int j;
                for (j = 0; j < provider.stunServers.size(); j++) {

                    if (provider.provisionSucceeded) break;

                    buffer.reset();
                    provider.prepareStunRequest();
                    provider.writeProvisionRequest(buffer);
                    provider.stunServers.get(serverIndex).requestCount++;
                    provider.stunServers.get(serverIndex).lastSentTime = System.currentTimeMillis();

                    try {
                        if(provider.stunSocket != null) {
                            // The constructor starts the thread itself; this loop does not wait
                            // for the reply, only for the 1.5 s sleep below.
                            new TlsRequestThread(provider, new InetSocketAddress(provider.stunServers.get(serverIndex).address.getAddress(), 443),
                                    buffer, provider.stunMode);
                            Log.w("SIPProvider","Provisioning request sent to:  "+provider.stunServers.get(serverIndex).address+" Using tls from port: "+provider.stunSocket.getLocalPort());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    serverIndex = (serverIndex + 1) % provider.stunServers.size();

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }
                }

                // Reached only when the TLS pass also went through every server without the flag
                // being set.
                if (j >= provider.stunServers.size()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // Finishes the round early when mode 1 has failed and the switch address and
                    // port are still invalid.
                    if (provider.stunMode == 1 && SIPProvider.config.invalidSwitchIpAndPort()) {
                        provider.onProvisionRoundFinished();
                    }

                    //if provisioning is not successful, check all servers by dns
                    if (!provider.provisionSucceeded) {
                        sendToDnsServers();
                    }
                }
            }

            // A round that ends in mode 1 switches to mode 2, so the next round resets the STUN
            // session first.
            if(provider.stunMode==1) {
                Log.i("adfs","changing to stunMode 2 ");
                provider.setStunMode(2);
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }

            // Runs at the end of each round, even if it was already called above for the same
            // round.
            provider.onProvisionRoundFinished();
        }

        // notify under the lock wakes one thread waiting on provisionLock for the result.
        synchronized(provider.provisionLock) {
            provider.provisionLock.notify();
            ProvisioningStatus.onFinished();
        }

        provider.provisioning = false;
    }

    /**
     * Builds one DNS query and sends the same packet to each configured server, 250 ms apart; a
     * send error is logged and the next server is still tried.
     */
    private void sendToDnsServers(){
        provider.prepareDnsQuery();
        ByteArray msg = new ByteArray();
        SIPProvider.writeDnsQuery(msg, provider.getDnsQueryName());
        provider.dnsServerIndex= (provider.dnsServerIndex+1) % provider.dnsServerCount;
        DatagramPacket dpkt = new DatagramPacket(msg.arr, msg.offset, msg.length);
        for (int i = 0; i < provider.dnsServerCount; i++) {
            Log.i("adf", "tamsin testing dns send " + i);
            dpkt.setSocketAddress(provider.dnsServers[i]);
            try {
                if(provider.stunSocket != null) provider.stunSocket.send(dpkt);
                sleep(250);

            } catch (Exception e) {
                Log.i("adf", "tamsin testing dns send 1 " + e.getMessage());
            }

        }
    }
}
