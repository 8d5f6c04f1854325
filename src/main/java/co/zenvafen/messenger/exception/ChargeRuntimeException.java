/*
 * Unchecked counterpart of ChargeException, carrying a message and optionally the exception that
 * caused it.
 */
package co.zenvafen.messenger.exception;

public class ChargeRuntimeException extends RuntimeException {
    public ChargeRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public ChargeRuntimeException(String detailMessage, Exception cause) {
        super(detailMessage, cause);
    }
}
