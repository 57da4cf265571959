// Stand-in for the transfer SDK: makes the message channel of a role.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;

public final class MessageChannelFactory {
    private MessageChannelFactory() {
    }

    public static MessageChannel create(MessageChannel.Role role, Context context, ServerEndpoint endpoint) {
        return new MessageChannel(role, endpoint);
    }
}
