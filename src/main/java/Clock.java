import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Sends a purchase text message; sent tells whether the last send went out. */
public class Clock {
    public static boolean sent;
    private static Clock instance;
    private String text;
    private String address;

    public static Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        return instance;
    }

    // address is an "sms://" URL.
    public void prepare(String text, String address) {
        this.text = text;
        this.address = address;
    }

    // Without a text or an address nothing is sent and sent stays false.
    public void send() {
        sent = false;
        if (text == null || address == null) {
            return;
        }
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(address);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            sent = true;
        } catch (Exception e) {
            System.out.println("sms not sent: " + e);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
    }

    public void finish() {
        sent = false;
    }
}
