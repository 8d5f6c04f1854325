/*
 * An EditText that tells an optional listener about each backspace press before the edit is
 * applied. onCreateInputConnection wraps the framework's connection in BackspaceInputConnection,
 * whose sendKeyEvent fires the listener. A one-character deletion sent as deleteSurroundingText(1,
 * 0) is replayed as a DEL key press, so it reaches the listener by the same path.
 */
package co.zenvafen.messenger.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class BackspaceEditText extends EditText {

    public interface OnBackspaceListener {
        void onBackspace(BackspaceEditText editText);
    }

    private OnBackspaceListener onBackspaceListener;

    public void setOnBackspaceListener(OnBackspaceListener onBackspaceListener) {
        this.onBackspaceListener = onBackspaceListener;
    }

    public BackspaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BackspaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackspaceEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
        return new BackspaceInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class BackspaceInputConnection extends InputConnectionWrapper {

        public BackspaceInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the down half of a DEL press fires the listener, so one press notifies once;
            // the event is always passed on, so the text is still edited.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (onBackspaceListener != null) {
                    onBackspaceListener.onBackspace(BackspaceEditText.this);
                }
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // The replayed press returns true only if both its down and up events are accepted;
            // any other deletion lengths pass through without notifying.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
