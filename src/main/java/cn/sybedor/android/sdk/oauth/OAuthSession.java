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

    private final Consumer mConsumer;

    public OAuthSession(Context context, String consumerKey, String consumerSecret, Root root) {
        super(root);
        mConsumer = new Consumer(consumerKey, consumerSecret);
    }

    public Consumer getConsumer() {
        return mConsumer;
    }
}
