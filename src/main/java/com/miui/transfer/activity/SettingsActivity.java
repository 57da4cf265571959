/*
 * Settings screen built from an XML preference resource. It holds the auto-pair and
 * receive-confirm keys that ReceiveService reads, and it refreshes the device name entry on each
 * resume so it reflects edits made elsewhere. Tapping the device entry opens the system settings
 * edit screen. Every other tap goes to the default handling.
 */
package com.miui.transfer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.miui.transfer.R;

import miui.preference.ValuePreference;
import miui.provider.ExtraSettings;

public class SettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    /**
     * ReceiveService reads this key with a default of true when receiving and false when sending.
     */
    public static final String KEY_AUTO_PAIR_SENDER = "auto_pair_sender_key";
    /**
     * ReceiveService reads this key with a default of false, so incoming senders are accepted
     * without a dialog unless it is set.
     */
    public static final String KEY_RECEIVE_CONFIRM = "receive_confirm_key";
    private static final String KEY_DEVICE = "device_key";

    private CheckBoxPreference mAutoPairPreference;
    private ValuePreference mDevicePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        mDevicePreference = (ValuePreference) findPreference(KEY_DEVICE);
        mDevicePreference.setShowRightArrow(true);
        mAutoPairPreference = (CheckBoxPreference) findPreference(KEY_AUTO_PAIR_SENDER);
        mAutoPairPreference.setOnPreferenceChangeListener(this);
        getActionBar().setTitle(R.string.settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so the value changed in the system editor shows on return.
        mDevicePreference.setValue(ExtraSettings.System.getDeviceName(this));
    }

    @Override
    @Deprecated
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean ret = false;
        if (KEY_DEVICE.equals(preference.getKey())) {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.EditActivity");
            intent.putExtra("edit_type", 5);
            startActivity(intent);
            ret = true;
        } else {
            ret = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return ret;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets every change be stored.
        return true;
    }

}
