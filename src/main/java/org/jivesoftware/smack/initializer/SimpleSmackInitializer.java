package org.jivesoftware.smack.initializer;

import java.util.List;

/**
 * A simple abstract {@link SmackInitializer} that just initializes Smack.
 * <p>
 * Extend this class if you don't need the class loader.
 * </p>
 */
public abstract class SimpleSmackInitializer implements SmackInitializer {
    /**
     * Default implementation of {@link #initialize(ClassLoader)} just delegates to
     * {@link #initialize()} method.
     */
    public List<Exception> initialize(ClassLoader classLoader) {
        // Ignores the class loader, so subclasses only need the no-argument form.
        return initialize();
    }

    /**
     * Initialize Smack.
     *
     * @return a List of Exceptions caught during Smack initialization.
     */
    @Override
    public abstract List<Exception> initialize();
}
