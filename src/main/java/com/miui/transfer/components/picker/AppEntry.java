/*
 * Pairs an installed app's ApplicationInfo with the uppercase initial the picker sorts and
 * sections by.
 */
package com.miui.transfer.components.picker;

import android.content.pm.ApplicationInfo;

public class AppEntry {

    public ApplicationInfo applicationInfo;
    public char py;

    public AppEntry(ApplicationInfo applicationInfo, char py) {
        this.applicationInfo = applicationInfo;
        this.py = py;
    }
}
