package com.elvalio.itelmobiledialer.signalling;

/** The app's file-transfer queue, which the provider fails a transfer on when its INVITE goes unanswered. */
public interface FileTransferManager {
    /**
     * The transfer in progress; its type is left to the implementation.
     */
    Object getCurrentTransfer();

    void failTransfer(Object transfer);

    void startNextTransfer();
}
