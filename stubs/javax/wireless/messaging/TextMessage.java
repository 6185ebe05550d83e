// Stub of the Wireless Messaging API (JSR 120) that the phone provides: compiled against, never packed.
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
