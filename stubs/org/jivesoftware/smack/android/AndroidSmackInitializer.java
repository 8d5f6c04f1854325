// Stand-in for smack-android 4.1.0-beta1's org.jivesoftware.smack.android.AndroidSmackInitializer
// (smack-android 4.1.0-beta1 is not served by Maven Central). smack-core's smack-config.xml loads it
// at start-up when it is on the classpath.
package org.jivesoftware.smack.android;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.initializer.SimpleSmackInitializer;
import org.jivesoftware.smack.util.stringencoder.Base64;

/**
 * Sets smack-core's Base64 encoder (SASL needs it), handing the work on to android.util.Base64.
 */
public class AndroidSmackInitializer extends SimpleSmackInitializer {

    @Override
    public List<Exception> initialize() {
        Base64.setEncoder(new Base64.Encoder() {
            @Override
            public byte[] decode(String string) {
                return android.util.Base64.decode(string, android.util.Base64.DEFAULT);
            }

            @Override
            public byte[] decode(byte[] input, int offset, int length) {
                return android.util.Base64.decode(input, offset, length, android.util.Base64.DEFAULT);
            }

            @Override
            public String encodeToString(byte[] input, int offset, int length) {
                return android.util.Base64.encodeToString(input, offset, length, android.util.Base64.NO_WRAP);
            }

            @Override
            public byte[] encode(byte[] input, int offset, int length) {
                return android.util.Base64.encode(input, offset, length, android.util.Base64.NO_WRAP);
            }
        });
        return Collections.emptyList();
    }
}
