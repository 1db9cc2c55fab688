/*
 * Stand-in for the phone's SMS service (JSR 120 Wireless Messaging API), used because no package
 * registry serves javax.wireless.messaging and MicroEmulator 2.0.4 lacks it. It declares only the
 * members the app calls; org.microemu.cldc.sms.Connection "sends" by writing to an outbox file.
 */
package javax.wireless.messaging;

/** A text message (stand-in: only what the app calls). */
public interface TextMessage extends Message {

    /** Sets the text to send. */
    void setPayloadText(String data);
}
