/*
 * Writes every message to standard error as a level letter, tag and message; for exceptions,
 * printStackTrace adds the trace to standard error after a Caused By line.
 */
package co.zenvafen.messenger.util;

public class StdIOLogger implements Logger {
    @Override
    public void d(String tag, String message) {
        System.err.println(String.format("D %s %s", tag, message));
    }

    @Override
    public void w(String tag, String message) {
        System.err.println(String.format("W %s %s", tag, message));
    }

    @Override
    public void e(String tag, String message) {
        System.err.println(String.format("E %s %s", tag, message));
    }

    @Override
    public void e(String tag, String message, Exception e) {
        System.err.println(String.format("E %s %s", tag, message));
        System.err.println("Caused By:");
        e.printStackTrace();
    }

    @Override
    public void e(String tag, Exception e) {
        // Without a message, only the level letter and the tag come before the trace.
        System.err.println(String.format("E %s", tag));
        System.err.println("Caused By:");
        e.printStackTrace();
    }
}
