package com.elvalio.itelmobiledialer.signalling;

/** The kind of in-call request that InCallRetransmissionThread is resending. */
public enum State {
    /**
     * INVITE and INVITE_FT both end on any 2xx to an INVITE.
     */
    INVITE,
    INVITE_FT,
    DISCONNECT
}
