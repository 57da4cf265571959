// Stand-in for the transfer SDK's presence registry: the local user and the peers the channel
// has met. Listeners are called on the main thread.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.channel.base.IUserListener;
import com.lenovo.channel.base.UserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UserRegistry {
    private static UserInfo localUser;
    private static final Map<String, UserInfo> remoteUsers = new LinkedHashMap<String, UserInfo>();
    private static final List<IUserListener> listeners = new CopyOnWriteArrayList<IUserListener>();

    private UserRegistry() {
    }

    /** A random id made once per installation. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sdk_user", Context.MODE_PRIVATE);
        String id = preferences.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static synchronized void registerLocalUser(String id, String name, int icon, String packageName,
            int versionCode, int osSdk, int screenWidth, int screenHeight, String locale, String model,
            String channel) {
        localUser = new UserInfo(id, name, icon);
        localUser.online = true;
    }

    public static void setLocalUserName(String name) {
        localUser.name = name;
        notifyLocal();
    }

    public static void setLocalUserIcon(int icon) {
        localUser.icon = icon;
        notifyLocal();
    }

    public static UserInfo getLocalUser() {
        return localUser;
    }

    public static String getLocalUserId() {
        return localUser == null ? null : localUser.id;
    }

    public static synchronized UserInfo getUser(String userId) {
        return remoteUsers.get(userId);
    }

    /** Peers that are online and no longer wait to be accepted. */
    public static synchronized List<UserInfo> listOnlineUsers() {
        List<UserInfo> users = new ArrayList<UserInfo>();
        for (UserInfo user : remoteUsers.values()) {
            if (user.online && !user.pending) {
                users.add(user);
            }
        }
        return users;
    }

    public static void addUserListener(IUserListener listener) {
        listeners.add(listener);
    }

    public static void removeUserListener(IUserListener listener) {
        listeners.remove(listener);
    }

    /** Stores a peer's new state and tells the listeners. */
    static void updateRemoteUser(final UserInfo user, final IUserListener.UserEventType type) {
        synchronized (UserRegistry.class) {
            remoteUsers.put(user.id, user);
        }
        TaskRunner.runOnMain(new Runnable() {
            @Override
            public void run() {
                for (IUserListener listener : listeners) {
                    listener.onRemoteUserChanged(type, user);
                }
            }
        });
    }

    private static void notifyLocal() {
        TaskRunner.runOnMain(new Runnable() {
            @Override
            public void run() {
                for (IUserListener listener : listeners) {
                    listener.onLocalUserChanged(IUserListener.UserEventType.CHANGED, localUser);
                }
            }
        });
    }
}
