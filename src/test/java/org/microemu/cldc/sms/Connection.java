package org.microemu.cldc.sms;

import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Tests only: the "sms" protocol MicroEmulator's Connector looks up as org.microemu.cldc.sms.Connection.
 * Like the emulator it finds no SMS connection, unless a test sets paid: then the message goes out
 * and is kept in address and text.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid;
    public static String address, text;
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) {
        address = url;
        text = ((Text) msg).payload;
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
