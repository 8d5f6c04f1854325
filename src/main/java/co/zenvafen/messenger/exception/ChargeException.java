/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package co.zenvafen.messenger.exception;

public class ChargeException extends Exception {
    public ChargeException(String detailMessage) {
        super(detailMessage);
    }

    public ChargeException(String detailMessage, Exception cause) {
        super(detailMessage,cause);
    }
}
