/*
 * Sends one SMS as a binary request over the STUN socket and reports failure if no reply comes.
 * The request is resent up to three times, three seconds apart, until a reply clears
 * provider.pendingSmsCount. If none comes, it tells the user and the SMS listener. A static fair
 * semaphore lets one instance run at a time, in arrival order. While it holds the semaphore, the
 * thread owns provider.currentSms and the pending count. The request carries operator code, user
 * name, optional password, sender id, destination number and text as tagged fields.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.newpti.R;

import java.util.concurrent.Semaphore;

final class SmsSendThread extends Thread {

    // One SMS is out at a time, since a reply names no SMS: it is taken as the answer to
    // provider.currentSms and brings provider.pendingSmsCount down.
    private static final Semaphore sending = new Semaphore(1, true);

    private String number;
    private String text;
    final SIPProvider provider;


    public SmsSendThread(SIPProvider provider, String number, String text){
        super();
        this.provider = provider;
        this.number = number;
        this.text = text;

    }

    @Override
    public final void run() {
        // Uninterruptible, so an interrupt cannot drop a queued SMS while it waits its turn.
        sending.acquireUninterruptibly();
        // Counted once this SMS is the one out; the reply handler or the failure path brings it
        // back down.
        provider.pendingSmsCount++;
        provider.currentSms = new SmsRecord();
        provider.currentSms.number = number;
        provider.currentSms.time = System.currentTimeMillis();
        provider.currentSms.text = text;
        // Header is four bytes: two fixed bytes of 1 and a two-byte big-endian body length, left
        // zero here and patched once the body is built.
        ByteArray msgb = new ByteArray(2000);
        msgb.appendByte(1);
        msgb.appendByte(1);
        msgb.appendByte(0).appendByte(0);

        // Each field is a byte 1, a tag byte, a two-byte big-endian length and the field bytes, so
        // a field holds at most 65535 bytes.
        msgb.appendByte(1);
        msgb.appendByte(4);
        msgb.appendByte((provider.smsOperatorCode.length>>8)&0xFF);
        msgb.appendByte(provider.smsOperatorCode.length&0xFF);
        msgb.append(provider.smsOperatorCode);

        msgb.appendByte(1);
        msgb.appendByte(5);
        msgb.appendByte((provider.smsUserName.length>>8)&0xFF);
        msgb.appendByte((provider.smsUserName.length)&0xFF);
        msgb.append(provider.smsUserName);

        // Password field is added only when the sms_auth resource reads true, ignoring case.
        if(provider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true")){
            msgb.appendByte(1);
            msgb.appendByte(7);
            msgb.appendByte((provider.smsPassword.length>>8)&0xFF);
            msgb.appendByte((provider.smsPassword.length)&0xFF);
            msgb.append(provider.smsPassword);
        }

        // With no sender id set, the user name is sent in the sender field under the same tag.
        if(provider.smsSenderId.length==0){
            msgb.appendByte(1);
            msgb.appendByte(6);
            msgb.appendByte((provider.smsUserName.length>>8)&0xFF);
            msgb.appendByte((provider.smsUserName.length)&0xFF);
            msgb.append(provider.smsUserName);
        }
        else {
            msgb.appendByte(1);
            msgb.appendByte(6);
            msgb.appendByte((provider.smsSenderId.length>>8)&0xFF);
            msgb.appendByte((provider.smsSenderId.length)&0xFF);
            msgb.append(provider.smsSenderId);
        }


        msgb.appendByte(1);
        msgb.appendByte(2);
        ByteArray bab = new ByteArray(number);
        msgb.appendByte((bab.length>>8)&0xFF);
        msgb.appendByte(bab.length&0xFF);
        msgb.append(bab);

        msgb.appendByte(1);
        msgb.appendByte(3);
        bab = new ByteArray(text);
        msgb.appendByte((bab.length>>8)&0xFF);
        msgb.appendByte(bab.length&0xFF);
        msgb.append(bab);

        // Body length excludes the four header bytes; a 120-byte message stores 116 as 0x00, 0x74.
        msgb.arr[2] = (byte)(((msgb.length-4)>>8)&0xFF);
        msgb.arr[3] = (byte)((msgb.length-4)&0xFF);

        // Up to three sends; after each 3 s sleep the loop stops if the reply handler has brought
        // the pending count to zero.
        for(int i=0; i<3; i++){
            ByteArray msg = new ByteArray(2000);
            msg.copy(msgb);
            provider.sendStunMessage(provider.stunSocket, msg, provider.stunServerAddress);
            try{

                sleep(3000);
                if(provider.pendingSmsCount==0){
                    break;
                }
            }catch(Exception e){e.printStackTrace();}
        }

        // Still pending after about nine seconds: marks the record with status 1, tells the user
        // and the listener, and brings the count down itself.
        if(provider.pendingSmsCount!=0){

            String s = "<p>SMS could not be sent to "+number+"</p><p>No response from Server!!</p>";
            provider.dialerService.showMessage(Html.fromHtml(s).toString());
            provider.currentSms.status = 1;
            provider.currentSms.number = number;
            provider.smsListener.onSmsStatusChanged(provider.currentSms);
            provider.pendingSmsCount--;
        }
        // Lets the next queued SMS thread start.
        sending.release();
    }
}
