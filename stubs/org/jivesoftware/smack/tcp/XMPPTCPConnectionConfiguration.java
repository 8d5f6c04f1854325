// Stand-in for smack-tcp 4.1.0-beta1's org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
// (smack-tcp 4.1.0-beta1 is not served by Maven Central), on smack-core's ConnectionConfiguration.
package org.jivesoftware.smack.tcp;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * Configuration of an {@link XMPPTCPConnection}: core's settings plus the socket connect timeout.
 */
public class XMPPTCPConnectionConfiguration extends ConnectionConfiguration {

    private final int connectTimeout;

    private XMPPTCPConnectionConfiguration(Builder builder) {
        super(builder);
        connectTimeout = builder.connectTimeout;
    }

    /**
     * @return the time in milliseconds a socket connect may take, 0 for no limit.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends ConnectionConfiguration.Builder<Builder, XMPPTCPConnectionConfiguration> {
        private int connectTimeout = 30000;

        private Builder() {
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        public XMPPTCPConnectionConfiguration build() {
            return new XMPPTCPConnectionConfiguration(this);
        }
    }
}
