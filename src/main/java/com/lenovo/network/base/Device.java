/*
 * Mutable holder for a peer on the network: an id, an int icon, a nickname and an optional IP
 * address, set through a constructor or the setters and rendered by toString.
 */
package com.lenovo.network.base;

public class Device {

    private String id;

    private int icon;

    private String nickname;

    /**
     * Neither constructor sets this, so it stays null until setIp is called.
     */
    private String ip;

    /**
     * Default constructor
     */
    public Device() {
    }

    /**
     * constructor with parameters.
     */
    public Device(String id, String name, int icon) {
        this.id = id;
        this.nickname = name;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String name) {
        this.nickname = name;
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Sets the user's avatar and nickname.
     */
    public void setUser(String nickname, int icon) {
        // Updates nickname and icon together through the setters, leaving id and ip unchanged.
        setNickname(nickname);
        setIcon(icon);
    }

    /**
     * Returns string representation of a {@link Device}.
     */
    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("Device [id = ").append(id).append(", icon = ").append(icon).append(", name = ")
                .append(nickname);
        // For example, id "a", icon 2, name "b" and no ip give "Device [id = a, icon = 2, name =
        // b]".
        if (ip != null) {
            info.append(", ip = ").append(ip);
        }
        info.append("]");
        return info.toString();
    }
}
