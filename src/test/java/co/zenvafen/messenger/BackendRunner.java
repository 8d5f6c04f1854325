package co.zenvafen.messenger;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric runner that leaves the backend stand-in (package {@code backend}) to the system class loader, so one
 * server with one state serves every test and the start, whatever sandbox they run in.
 */
public class BackendRunner extends RobolectricTestRunner {

    public BackendRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without this exclusion each sandbox loads its own copy of the backend classes with their
        // own static state, so a number signed up by one test would be unknown to the server
        // another test talks to.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.")
                .build();
    }

    /**
     * Each test is a new app process: the LocalBroadcastManager, a static instance, starts without the receivers
     * of earlier tests' screens, which Robolectric never pauses.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The class as this test's sandbox loaded it, not the runner's own copy, whose field the
        // app never reads.
        Field instance = sandbox.bootstrappedClass(LocalBroadcastManager.class).getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A static field, so the target is null; the next getInstance then builds a manager with
        // no receivers.
        instance.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
