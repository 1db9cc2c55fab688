/*
 * Stand-in for the phone's SMS service: the "sms" connection that MicroEmulator's Connector opens
 * (it looks up org.microemu.cldc.<scheme>.Connection). Nothing is sent to any network. send()
 * appends one line "NUMBER<TAB>TEXT" to the outbox file named by the system property sms.outbox
 * (default stubs/sms-outbox.txt, relative to the working directory) and prints it to the console.
 * In TEXT a backslash, tab, carriage return and line feed are written as \\, \t, \r and \n.
 * As a phone's SMS service does, openConnection refuses (IllegalArgumentException) an address that is
 * not a phone number: an optional leading "+", then digits, then an optional ":port".
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** System property naming the outbox file. */
    public static final String OUTBOX_PROPERTY = "sms.outbox";

    /** Outbox used when the property is not set. */
    public static final String DEFAULT_OUTBOX = "stubs/sms-outbox.txt";

    private String url;
    private boolean closed;

    /** Called by MicroEmulator's ConnectorImpl through Class.newInstance(). */
    public Connection() {
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.matches("sms://\\+?[0-9]+(:[0-9]+)?")) {
            throw new IllegalArgumentException("SMS stand-in: not a phone number: " + name);
        }
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("SMS stand-in: only text messages, not " + type);
        }
        SmsTextMessage m = new SmsTextMessage();
        m.setAddress(url);
        return m;
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("SMS stand-in: connection closed");
        }
        if (!(msg instanceof SmsTextMessage)) {
            throw new IllegalArgumentException("SMS stand-in: not a message of this connection");
        }
        SmsTextMessage m = (SmsTextMessage) msg;
        String number = numberOf(m.getAddress() != null ? m.getAddress() : url);
        String text = m.getPayloadText() == null ? "" : m.getPayloadText();
        write(number, text);
    }

    public void close() throws IOException {
        closed = true;
    }

    /** "sms://+7900123:5000" gives "+7900123". */
    static String numberOf(String address) {
        if (address == null) {
            return "";
        }
        String a = address;
        if (a.regionMatches(true, 0, "sms://", 0, 6)) {
            a = a.substring(6);
        } else if (a.regionMatches(true, 0, "sms:", 0, 4)) {
            a = a.substring(4);
        }
        int colon = a.indexOf(':');
        if (colon >= 0) {
            a = a.substring(0, colon);
        }
        return a;
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\t': b.append("\\t"); break;
                case '\r': b.append("\\r"); break;
                case '\n': b.append("\\n"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static synchronized void write(String number, String text) throws IOException {
        String line = number + "\t" + escape(text) + "\n";
        String path = System.getProperty(OUTBOX_PROPERTY, DEFAULT_OUTBOX);
        Writer w = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
        try {
            w.write(line);
        } finally {
            w.close();
        }
        System.out.println("[SMS stand-in] to " + number + ": " + text + "  (outbox " + path + ")");
    }
}
