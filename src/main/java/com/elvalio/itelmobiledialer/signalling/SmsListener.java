package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.model.SmsRecord;

/** Set by the app screen that sends an SMS; told when its status is known. */
public interface SmsListener {
    /**
     * Called from handleSmsReply on the thread that took the reply, with status already 1 or 2.
     */
    void onSmsStatusChanged(SmsRecord sms);
}
