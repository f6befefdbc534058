/*
 * Resends one in-call SIP message until a success response for the same state arrives or the retry
 * budget runs out. When the budget runs out it fails the current file transfer or sends a BYE.
 * startRetransmission copies the message in, records its state, resets the count, starts the
 * thread on first use and notifies it. run sends a copy, counts the send and then waits on this
 * object's monitor, so a new push wakes it early. onSuccessResponse clears the message when the
 * state matches, and the loop then parks; message is written only under this object's lock.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class InCallRetransmissionThread extends Thread {

    /**
     * Pending message; while empty there is nothing to resend and the loop parks.
     */
    private ByteArray message = new ByteArray(1400);
    private ByteArray sendBuffer = new ByteArray(1400);
    /**
     * Sends made for the current message, reset to 0 by every push and every matching success; a
     * value above maxRetries means the budget is spent.
     */
    private volatile int sendCount;
    private final int baseTimeout = 500;// 500 milisecond
    private SIPProvider provider;
    private boolean running;
    /**
     * Sends happen at counts 0 through 5, so a message is sent at most six times before the loop
     * gives up.
     */
    private final int maxRetries = 5;
    /**
     * State the pending message belongs to; a success response clears the message only when it
     * names this same state.
     */
    private com.elvalio.itelmobiledialer.signalling.State state;

    public InCallRetransmissionThread(SIPProvider p){
        super();
        provider = p;

    }

    /**
     * Clears the loop flag, interrupts any wait and blocks until run returns; calling it from the
     * thread itself would make join wait on itself.
     */
    public final void stopThread(){
        running = false;
        this.interrupt();
        try{
            this.join();
        } catch (InterruptedException e){
            e.printStackTrace();
        }


    }

    @Override
    public final void run(){
        while(running){
            try{

                // Sends while a message is pending and budget is left; otherwise it handles a
                // spent budget and parks.
                if(!message.isEmpty()&&sendCount<=maxRetries) {
                    Log.i("icr"," icr test: sending message "+message);

                    // Sends a copy, so startRetransmission can overwrite message while the
                    // provider still holds the buffer; the copy is taken under the lock that
                    // startRetransmission writes message under.
                    synchronized(this) {
                        sendBuffer.copy(message);
                    }
                    provider.sendSipMessage(sendBuffer);

                    sendCount++;
                    synchronized(this){
                        double interval = baseTimeout*Math.pow(2, sendCount-1);
                        Log.i("tamsin","icr : sendcount "+sendCount+" sleep : "+interval);

                        // BYE resends in DISCONNECT state are 200 ms apart; anything else waits
                        // sendCount seconds, i.e. 1000 ms after the first send, then 2000 and so
                        // on up to 6000 ms after the sixth, about 21 s in all.
                        if (state == com.elvalio.itelmobiledialer.signalling.State.DISCONNECT)
                            wait(200);
                        else
                            wait(sendCount*1000);
                    }
                }
                else{


                    // A file-transfer invite fails the current transfer and moves to the next one;
                    // any other state but DISCONNECT ends the call with BYE, so an unanswered BYE
                    // is not followed by another BYE.
                    if(sendCount>maxRetries) {
                        if(state== com.elvalio.itelmobiledialer.signalling.State.INVITE_FT){
                            provider.fileTransferManager.failTransfer(provider.fileTransferManager.getCurrentTransfer());
                            provider.fileTransferManager.startNextTransfer();
                        }

                        else if((state!= com.elvalio.itelmobiledialer.signalling.State.DISCONNECT)) {
                                Log.i("icr", "Sending Bye : "+state+"  "+sendCount);
                                provider.sendBye();

                        }
                    }
                    // Parks the thread until startRetransmission calls notify. The message is
                    // checked again under the lock, so one pushed since the check above is not
                    // missed.
                    synchronized(this) {
                        if(message.isEmpty()||sendCount>maxRetries)
                            wait();
                    }
                }

            }catch(InterruptedException e){e.printStackTrace();}
        }
    }

    public final void startRetransmission(ByteArray msg,com.elvalio.itelmobiledialer.signalling.State sipState)
    {
        // Each push gets a fresh retry budget, even after an earlier message ran out.
        sendCount = 0;
        // Starts the thread lazily on the first push; a Thread can be started only once, so after
        // stopThread this object cannot be used again.
        if(!isAlive()) {
            running = true;
            start();
        }
        this.state = sipState;
        Log.i("icr"," icr pushed message "+msg);

        synchronized(this)
        {
            message.copy(msg);
            // Wakes the loop from its parked or timed wait so the new message goes out at once.
            notify();
        }
    }
    /**
     * Responses for any other state are ignored, so a late success for an earlier message does not
     * cancel the current one.
     */
    public final synchronized void onSuccessResponse(com.elvalio.itelmobiledialer.signalling.State sipState){
        if(this.state == sipState) {
            Log.i("icr", " icr test: got successful message for " + sipState);
            message.reset();
            sendCount = 0;
        }

    }

}
