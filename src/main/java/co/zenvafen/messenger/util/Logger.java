/*
 * Sink for tagged messages and exceptions, so Log can forward to any output implementation.
 */
package co.zenvafen.messenger.util;

public interface Logger {

    public void d(String tag, String message);

    public void w(String tag, String message);

    public void e(String tag, String message);

    public void e(String tag, String message, Exception e);

    public void e(String tag, Exception e);
}
