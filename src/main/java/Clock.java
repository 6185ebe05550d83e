/** Sends a purchase text message; sent tells whether the last send went out. */
public class Clock {
    public static boolean sent;
    private static Clock instance;

    public static Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        return instance;
    }

    public void prepare(String text, String address) {
    }

    public void send() {
    }

    public void finish() {
        sent = false;
    }
}
