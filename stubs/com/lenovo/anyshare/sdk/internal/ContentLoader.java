// Stand-in for the transfer SDK's content loader: turns an id into an item to send. FILE ids are
// paths, PHOTO/MUSIC/VIDEO ids are media store ids, CONTACT ids are contact ids (sent as a vCard
// file written to the cache folder). A FILE container is a folder and holds its files.
package com.lenovo.anyshare.sdk.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.lenovo.content.base.ContentContainer;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentProperties;
import com.lenovo.content.base.ContentType;
import com.lenovo.content.item.ContactItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContentLoader {
    private ContentLoader() {
    }

    /** Null when the item cannot be found or its type is not sent. */
    public static ContentItem loadItem(Context context, ContentType type, String id) {
        try {
            switch (type) {
                case FILE:
                    return fileItem(type, id, new File(id));
                case PHOTO:
                    return mediaItem(context, type, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                case MUSIC:
                    return mediaItem(context, type, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                case VIDEO:
                    return mediaItem(context, type, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                case CONTACT:
                    return contactItem(context, id);
                default:
                    return null;
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.logException("SDK.ContentLoader", e);
            return null;
        }
    }

    public static ContentContainer loadContainer(Context context, ContentType type, String id) {
        File[] files = type == ContentType.FILE ? new File(id).listFiles() : null;
        if (files == null) {
            return null;
        }
        ContentContainer container = new ContentContainer();
        for (File file : files) {
            if (file.isFile()) {
                container.getAllItems().add(fileItem(type, file.getPath(), file));
            }
        }
        return container;
    }

    private static ContentItem fileItem(ContentType type, String id, File file) {
        if (!file.isFile()) {
            return null;
        }
        return new ContentItem(type, properties(id, file.getName(), file));
    }

    private static ContentItem mediaItem(Context context, ContentType type, Uri uri, String id) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns._ID + "=?", new String[]{id}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? fileItem(type, id, new File(cursor.getString(0))) : null;
        } finally {
            cursor.close();
        }
    }

    private static ContentItem contactItem(Context context, String id) throws IOException {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + "=?", new String[]{id}, null);
        if (cursor == null) {
            return null;
        }
        File file;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            file = new File(context.getCacheDir(), cursor.getString(1) + ".vcf");
            InputStream in = context.getContentResolver().openInputStream(
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, cursor.getString(0)));
            OutputStream out = new FileOutputStream(file);
            try {
                in.transferTo(out);
            } finally {
                in.close();
                out.close();
            }
        } finally {
            cursor.close();
        }
        ContentProperties props = properties(id, file.getName(), file);
        props.add(ContentProperties.ContactProps.KEY_CONTACT_ID, Integer.valueOf(id));
        return new ContactItem(props);
    }

    private static ContentProperties properties(String id, String name, File file) {
        ContentProperties props = new ContentProperties();
        props.add(ContentProperties.ItemProps.KEY_ID, id);
        props.add(ContentProperties.ItemProps.KEY_NAME, name);
        props.add(ContentProperties.ItemProps.KEY_FILE_PATH, file.getAbsolutePath());
        props.add(ContentProperties.ItemProps.KEY_FILE_SIZE, file.length());
        return props;
    }
}
