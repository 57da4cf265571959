package cn.sybedor.android.sdk.oauth;

/**
 * What requests are signed with: the root the session works in, the temporary token of a
 * sign-in under way and the user's token once signed in.
 */
public abstract class Session {

    /**
     * The space a session sees: the user's whole store or the calling app's folder.
     */
    public enum Root {
        SYBEDOR, APP_FOLDER;

        /**
         * The inverse of {@link #toString()}, ignoring case; null for an unknown name.
         */
        public static Root parser(String name) {
            for (Root root : values()) {
                if (root.name().equalsIgnoreCase(name)) {
                    return root;
                }
            }
            return null;
        }
    }

    private final Root mRoot;
    private RequestToken mTempToken;
    private AccessToken mUserToken;

    protected Session(Root root) {
        mRoot = root;
    }

    public Token getTempToken() {
        return mTempToken;
    }

    public void setTempToken(String key, String secret) {
        mTempToken = new RequestToken(key, secret);
    }

    public Token getUserToken() {
        return mUserToken;
    }

    public void setAuthToken(String key, String secret) {
        mUserToken = new AccessToken(key, secret);
    }

    public boolean isAuth() {
        return mUserToken != null;
    }
}
