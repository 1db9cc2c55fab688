/*
 * Sends one text message on its own thread. run opens a message connection to recipient and builds
 * a text message with body, addressed to that same string. It then sends the message and closes
 * the connection. Errors are dropped, so the caller gets no result.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread {
    private final String recipient;
    private final String body;

    SmsSender(final String recipient, final String body) {
        this.recipient = recipient;
        this.body = body;
    }

    public final void run() {
        MessageConnection connection = null;

        try {
            connection = (MessageConnection) Connector.open(recipient);
            final TextMessage sms = (TextMessage) connection.newMessage("text");
            sms.setPayloadText(body);
            sms.setAddress(recipient);
            connection.send(sms);

        } catch (Exception ex) {
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                }
            }
        }
        System.gc();
    }
}
