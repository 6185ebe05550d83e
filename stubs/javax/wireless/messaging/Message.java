// Stub of the Wireless Messaging API (JSR 120) that the phone provides: compiled against, never packed.
package javax.wireless.messaging;

/** A message a MessageConnection sends. */
public interface Message {
}
