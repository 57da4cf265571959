package cn.sybedor.android.sdk.oauth;

import android.content.Context;

/**
 * A session of an app known to the server by its consumer key and secret.
 */
public class OAuthSession extends Session {

    /**
     * Which tokens sign a request: none, the consumer's alone, or the consumer's and the user's.
     */
    public enum SignType {
        NONE, CONSUMER, USER
    }

    private final Context mContext;
    private final Consumer mConsumer;

    public OAuthSession(Context context, String consumerKey, String consumerSecret, Root root) {
        super(root);
        mContext = context;
        mConsumer = new Consumer(consumerKey, consumerSecret);
    }

    public Context getContext() {
        return mContext;
    }

    public Consumer getConsumer() {
        return mConsumer;
    }
}
