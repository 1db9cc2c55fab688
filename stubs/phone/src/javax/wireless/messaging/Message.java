/*
 * Stand-in for the phone's SMS service (JSR 120 Wireless Messaging API), used because no package
 * registry serves javax.wireless.messaging and MicroEmulator 2.0.4 lacks it. It declares only the
 * members the app calls; org.microemu.cldc.sms.Connection "sends" by writing to an outbox file.
 */
package javax.wireless.messaging;

/** A message with an address (stand-in: only what the app calls). */
public interface Message {

    /** Sets the destination, e.g. "sms://+79001234567". */
    void setAddress(String address);
}
