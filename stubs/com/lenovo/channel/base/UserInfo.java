// Stand-in for the transfer SDK's user profile: a peer as the connection layer sees it.
package com.lenovo.channel.base;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public String id;
    public String name;
    public int icon;
    public boolean online;
    /** Set while a server has not yet accepted or declined this user. */
    public boolean pending;

    public UserInfo(String id, String name, int icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("icon", icon);
    }

    public static UserInfo fromJSON(JSONObject jo) throws JSONException {
        return new UserInfo(jo.getString("id"), jo.optString("name"), jo.optInt("icon"));
    }

    @Override
    public String toString() {
        return "UserInfo [id = " + id + ", name = " + name + ", online = " + online + ", pending = " + pending + "]";
    }
}
