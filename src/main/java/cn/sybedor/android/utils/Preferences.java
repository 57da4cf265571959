/*
 * Wraps one private SharedPreferences file per id. It adds Bundle values that CustomEditor stores
 * by marshalling them into a Parcel and saving the bytes as Base64 text. getBundle reverses this.
 * Writes go through edit and then commit.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

/**
 * Settings kept per id, which also hold Bundles (stored as their parcel, in Base64).
 */
public class Preferences {
    private final SharedPreferences mPrefs;

    private Preferences(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static Preferences getById(Context context, String id) {
        // Each id maps to its own file named "pref_" plus the id.
        return new Preferences(context.getSharedPreferences("pref_" + id, Context.MODE_PRIVATE));
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public long getLong(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public Bundle getBundle(String key, Bundle def) {
        String value = mPrefs.getString(key, null);
        if (value == null) {
            return def;
        }
        // Decodes with NO_WRAP, the same flag putBundle encodes with.
        byte[] data = Base64.decode(value, android.util.Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it is rewound before reading.
            parcel.setDataPosition(0);
            return parcel.readBundle();
        } finally {
            // Returns the parcel to its pool once the Bundle has been read out.
            parcel.recycle();
        }
    }

    public CustomEditor edit() {
        return new CustomEditor(mPrefs.edit());
    }

    public static class CustomEditor {
        private final SharedPreferences.Editor mEditor;

        private CustomEditor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public CustomEditor putLong(String key, long value) {
            mEditor.putLong(key, value);
            return this;
        }

        public CustomEditor putBundle(String key, Bundle value) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeBundle(value);
                // The marshalled parcel bytes are stored as a single-line Base64 string.
                mEditor.putString(key, Base64.encodeToString(parcel.marshall(),
                        android.util.Base64.NO_WRAP));
            } finally {
                parcel.recycle();
            }
            return this;
        }

        /**
         * Writes synchronously and returns whether the values reached storage.
         */
        public boolean commit() {
            return mEditor.commit();
        }
    }
}
