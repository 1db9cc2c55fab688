/*
 * Stand-in for the phone's SMS service (JSR 120 Wireless Messaging API), used because no package
 * registry serves javax.wireless.messaging and MicroEmulator 2.0.4 lacks it. It declares only the
 * members the app calls; org.microemu.cldc.sms.Connection "sends" by writing to an outbox file.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** What Connector.open("sms://NUMBER") returns (stand-in: only what the app calls). */
public interface MessageConnection extends Connection {

    /** Creates a message of the given type; "text" gives a TextMessage. */
    Message newMessage(String type);

    /** Sends the message. */
    void send(Message msg) throws IOException;
}
