// Stub of the Wireless Messaging API (JSR 120) that the phone provides: compiled against, never packed.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/** The connection Connector.open("sms://...") returns on a phone with SMS. */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
