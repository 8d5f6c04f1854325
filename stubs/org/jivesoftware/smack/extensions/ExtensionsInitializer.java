// Stand-in for smack-extensions 4.1.0-beta1's org.jivesoftware.smack.extensions.ExtensionsInitializer
// (smack-extensions 4.1.0-beta1 is not served by Maven Central). smack-core's smack-config.xml loads
// it at start-up when it is on the classpath.
package org.jivesoftware.smack.extensions;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.initializer.SimpleSmackInitializer;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;

/**
 * Registers the extension providers Smack itself brings; the app registers the rest.
 */
public class ExtensionsInitializer extends SimpleSmackInitializer {

    @Override
    public List<Exception> initialize() {
        // Real smack-extensions registers many more providers than this.
        ProviderManager.addExtensionProvider(DelayInformation.ELEMENT, DelayInformation.NAMESPACE,
                new DelayInformationProvider());
        return Collections.emptyList();
    }
}
