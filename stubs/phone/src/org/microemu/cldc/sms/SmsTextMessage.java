/*
 * Stand-in for the phone's SMS service: the text message made by the stand-in "sms" connection
 * (org.microemu.cldc.sms.Connection). It only holds the address and the text.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

public class SmsTextMessage implements TextMessage {
    private String address;
    private String text;

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setPayloadText(String data) {
        this.text = data;
    }

    public String getPayloadText() {
        return text;
    }
}
