// Stand-in for smack-extensions 4.1.0-beta1's org.jivesoftware.smackx.chatstates.ChatState
// (smack-extensions 4.1.0-beta1 is not served by Maven Central). Holds the states the app uses.
package org.jivesoftware.smackx.chatstates;

/**
 * Chat states (XEP-0085); the name of each is its element name.
 */
public enum ChatState {
    /**
     * Lacks the library's paused, inactive and gone states.
     */
    active,
    composing
}
