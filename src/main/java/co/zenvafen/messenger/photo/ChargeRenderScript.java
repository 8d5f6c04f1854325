/*
 * Shares one RenderScript behind a lock and condition. getRenderScript blocks until create has
 * finished, and destroy clears the ready flag so later callers block again until the next create.
 */
package co.zenvafen.messenger.photo;

import android.content.Context;
import android.support.v8.renderscript.RenderScript;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds a shared RenderScript instance and blocks callers until it has been created.
 */
public class ChargeRenderScript {
    private static RenderScript renderScript;
    private static boolean isRenderScriptReady = false;
    private static ReentrantLock renderScriptLock = new ReentrantLock();
    private static Condition renderScriptReadyCond = renderScriptLock.newCondition();

    public static RenderScript getRenderScript() throws InterruptedException {
        renderScriptLock.lock();
        try {
            // Loops because await can wake spuriously and because destroy may have cleared the
            // flag again; an interrupt while waiting propagates as InterruptedException.
            while (!isRenderScriptReady) {
                renderScriptReadyCond.await();
            }
        } finally {
            renderScriptLock.unlock();
        }
        return renderScript;
    }

    /**
     * RenderScript.create runs while holding the lock, so waiting callers and destroy stay blocked
     * until it returns.
     */
    public static void create(Context context) {
        renderScriptLock.lock();
        try {
            isRenderScriptReady = false;
            renderScript = RenderScript.create(context);
            isRenderScriptReady = true;
            renderScriptReadyCond.signalAll();
        } finally {
            renderScriptLock.unlock();
        }
    }

    /**
     * Wraps create so it can be posted to a thread or executor.
     */
    public static Runnable createRunnable(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                ChargeRenderScript.create(context);
            }
        };
    }

    public static void destroy() {
        renderScriptLock.lock();
        try {
            isRenderScriptReady = false;
            if (renderScript != null) {
                try {
                    renderScript.destroy();
                } catch(RuntimeException e) {}
            }
        } finally {
            renderScriptLock.unlock();
        }
    }
}
