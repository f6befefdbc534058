/*
 * One SMS with its number, time, text and delivery status.
 */
package com.elvalio.itelmobiledialer.model;

public final class SmsRecord {

    public String number;
    public long time;
    public String text;
    /** 0 pending, 1 failed, 2 sent. */
    public int status;
}
