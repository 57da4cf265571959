package cn.sybedor.android.sdk.internal;

import java.util.Map;

/**
 * The sign-in of each third party that OAuthApi.loginBy3Part takes: it names the party to the
 * server, which checks the party's token (and id: QQ open id, Weibo uid).
 */
public class ThirdPartLoginFactory {

	public static final OAuthApi.I3PartCallback QQ_CALLBACK = party("qq");
	public static final OAuthApi.I3PartCallback WEIBO_CALLBACK = party("weibo");
	public static final OAuthApi.I3PartCallback XIAOMI_CALLBACK = party("xiaomi");

	private static OAuthApi.I3PartCallback party(final String type) {
		return new OAuthApi.I3PartCallback() {
			@Override
			public void onRequest(Map<String, Object> posts, String token, String tokenId) {
				posts.put("type", type);
			}
		};
	}
}
