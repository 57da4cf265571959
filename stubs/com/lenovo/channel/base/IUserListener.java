// Stand-in for the transfer SDK's presence listener.
package com.lenovo.channel.base;

public interface IUserListener {
    enum UserEventType { ONLINE, OFFLINE, CHANGED }

    void onLocalUserChanged(UserEventType type, UserInfo user);

    void onRemoteUserChanged(UserEventType type, UserInfo user);
}
