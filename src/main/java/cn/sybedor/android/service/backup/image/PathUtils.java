/*
 * Static helpers for '/'-separated path strings.
 */
package cn.sybedor.android.service.backup.image;

public final class PathUtils {
	public static String makePath(String orig, String filename) {
		String str = filename;
		// If filename already contains orig anywhere, it is returned unchanged; otherwise the two
		// are joined with exactly one slash, so ("/a/", "/b") gives "/a/b". Both strings must be
		// non-empty, because charAt is read on each.
		if (filename.indexOf(orig) == -1) {
			if (orig.charAt(orig.length() - 1) == '/')
				orig = orig.substring(0, orig.length() - 1);
			if(filename.charAt(0) == '/'){
				filename = filename.substring(1);
			}
			str = orig + "/" + filename;
		}
		return str;
	}

	public static String trimString(String orig, String trim) {
		// Whenever trim occurs anywhere, trim.length() leading characters are cut and the check
		// repeats: ("xxab","x") becomes "xab", then "ab".
		if (orig.indexOf(trim) != -1) {
			orig = orig.substring(trim.length());
			orig = trimString(orig, trim);
		}
		return orig;
	}

	public static String parent(String src) {
		// Keeps everything up to and including the last '/': "a/b/c.jpg" gives "a/b/", and a
		// string with no slash gives "".
		int index = src.lastIndexOf("/") + 1;
		return src.substring(0, index);
	}

}
