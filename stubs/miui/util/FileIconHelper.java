// Stand-in for the vendor's file icons: the app's placeholder of the file's kind, by its type.
package miui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;

import com.miui.transfer.R;

public final class FileIconHelper {
    private FileIconHelper() {
    }

    /** The placeholder of the kind a file extension names, as a drawable resource. */
    public static int getFileIcon(String ext) {
        String mime = ext == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if (mime == null) {
            return R.drawable.file_default;
        } else if (mime.startsWith("image")) {
            return R.drawable.photo_default;
        } else if (mime.startsWith("audio")) {
            return R.drawable.audio_default;
        } else if (mime.startsWith("video")) {
            return R.drawable.video_default;
        } else if (mime.contains("vcard")) {
            return R.drawable.contact_default;
        }
        return R.drawable.file_default;
    }

    public static Drawable getFileIcon(Context context, String path) {
        String name = path == null ? "" : path.toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1));
        int icon = R.drawable.file_default;
        if (mime == null) {
            return context.getResources().getDrawable(icon);
        } else if (mime.startsWith("image")) {
            icon = R.drawable.photo_default;
        } else if (mime.startsWith("audio")) {
            icon = R.drawable.audio_default;
        } else if (mime.startsWith("video")) {
            icon = R.drawable.video_default;
        } else if (mime.contains("vcard")) {
            icon = R.drawable.contact_default;
        }
        return context.getResources().getDrawable(icon);
    }
}
