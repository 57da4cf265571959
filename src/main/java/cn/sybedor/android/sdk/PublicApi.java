package cn.sybedor.android.sdk;

import cn.sybedor.android.sdk.oauth.AccessToken;
import cn.sybedor.android.sdk.oauth.Token;

/**
 * The public face of the cloud API: what a caller hears about its token, and the document kinds
 * the server converts for viewing.
 */
public abstract class PublicApi {

	public interface AuthListener {
		/** The server gave a new user token. */
		void onUserTokenChanged(AccessToken token);

		/** The server no longer knows the user token. */
		void onUserTokenInvalid(Token token);
	}

	public enum DocType {
		doc, docx, xls, xlsx, ppt, pptx, pdf, txt;

		/** The type of the name, ignoring case and a leading dot; null for another name. */
		public static DocType parser(String name) {
			if (name != null) {
				String n = name.startsWith(".") ? name.substring(1) : name;
				for (DocType type : values()) {
					if (type.name().equalsIgnoreCase(n)) {
						return type;
					}
				}
			}
			return null;
		}
	}
}
