package cn.sybedor.android.sdk.internal;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.http.KscHttpRequest;
import cn.sybedor.android.http.KscHttpRequest.HttpMethod;
import cn.sybedor.android.http.KscHttpResponse;
import cn.sybedor.android.kss.IKssRequestor;
import cn.sybedor.android.kss.KssMaster;
import cn.sybedor.android.kss.upload.UploadRequest;
import cn.sybedor.android.sdk.PublicApi;
import cn.sybedor.android.sdk.exception.IKscError;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.exception.KscRuntimeException;
import cn.sybedor.android.sdk.model.CommonData;
import cn.sybedor.android.sdk.model.FileSyncInfo;
import cn.sybedor.android.sdk.model.PreShareFileInfo;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.android.sdk.model.ReceiveShareInfo;
import cn.sybedor.android.sdk.model.RequestUploadTMPFTResult;
import cn.sybedor.android.sdk.model.SessionArray;
import cn.sybedor.android.sdk.model.ShareInfo;
import cn.sybedor.android.sdk.model.ShareLinkBatchUpdataResult;
import cn.sybedor.android.sdk.model.SignInfo;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.model.TokenArray;
import cn.sybedor.android.sdk.oauth.AccessToken;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.OAuthSession.SignType;
import cn.sybedor.android.sdk.oauth.Session;
import cn.sybedor.android.sdk.oauth.Token;
import cn.sybedor.android.service.SystemFolderDef;
import cn.sybedor.android.utils.Encode;
import cn.sybedor.android.utils.OAuthTimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.conn.EofSensorInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud API of one session. Each call is an OAuth 1.0 (HMAC-SHA1) signed request to the API
 * host ({@link Constants#host(String)}); the answer is checked by the call's verifier and parsed
 * into the type the caller reads. Errors are KscExceptions with the server's code (240106 token
 * expired, 240401 not found, ...) or 504110 when the server can't be reached.
 */
public class OAuthApi extends PublicApi implements IKssRequestor {
	/** The server does not know the user token. */
	static final int TOKEN_INVALID = 240105;

	public enum ShareRight {
		read, write
	}

	/** Puts what the third party's sign-in needs into the request. */
	public interface I3PartCallback {
		void onRequest(Map<String, Object> posts, String token, String tokenId);
	}

	private static final int NO_RESEND = 2;
	private static final SecureRandom sRandom = new SecureRandom();

	public final Context mContext;
	private final Session mSession;
	private final KscRequestConfigurator mConfigurator;
	private final KssMaster mKssMaster;
	private AuthListener mAuthListener;

	public OAuthApi(Context context, Session session) {
		mContext = context;
		mSession = session;
		mConfigurator = new KscRequestConfigurator(context);
		mKssMaster = new KssMaster(this);
	}

	private static ApiConfig api(String name, SignType sign, String... posts) {
		return new ApiConfig(name, HttpMethod.POST, name, sign, ApiConfig.CLIENT_RESEND).setPosts(true, posts);
	}

	private static ApiConfig user(String name, String... posts) {
		return api(name, SignType.USER, posts);
	}

	public void setUserId(long userId) {
		mConfigurator.updateUserId(String.valueOf(userId));
	}

	public void setAuthListener(AuthListener listener) {
		mAuthListener = listener;
	}

	public Session getSession() {
		return mSession;
	}

	public String getUserToken() {
		Token token = mSession.getUserToken();
		return token == null ? null : token.getKey();
	}

	public KssMaster getKssMaster() {
		return mKssMaster;
	}

	// ------------------------------------------------------------------ sign-in

	public long login(String account, String password) throws KscException, InterruptedException {
		return signIn(api("login", SignType.CONSUMER, "username", "password"),
				posts("username", account, "password", password));
	}

	public long loginBy3Part(String token, String tokenId, I3PartCallback callback)
			throws KscException, InterruptedException {
		Map<String, Object> posts = posts("token", token);
		if (tokenId != null) {
			posts.put("token_id", tokenId);
		}
		callback.onRequest(posts, token, tokenId);
		return signIn(api("loginBy3Part", SignType.CONSUMER), posts);
	}

	/** Trades the session's temporary token, once authorized, for a user token. */
	public long accessToken() throws KscException, InterruptedException {
		return signIn(api("accessToken", SignType.USER), null);
	}

	public long register(String account, String password) throws KscException, InterruptedException {
		return signIn(api("register", SignType.CONSUMER, "username", "password"),
				posts("username", account, "password", password));
	}

	public long mobileRegister(String mobile, String password, String code)
			throws KscException, InterruptedException {
		return signIn(api("mobileRegister", SignType.CONSUMER, "mobile", "password", "code"),
				posts("mobile", mobile, "password", password, "code", code));
	}

	/** Has the server send a register code to the phone. */
	public void mobileRegisterRequest(String mobile) throws KscException, InterruptedException {
		call(api("mobileRegisterRequest", SignType.CONSUMER, "mobile"), posts("mobile", mobile), CommonData.class);
	}

	/** The number to send the register SMS to, and the text to send. */
	public Pair<String, String> requestRegisterSms() throws KscException, InterruptedException {
		CommonData data = call(api("requestRegisterSms", SignType.CONSUMER).setRequires("number", "content"), null,
				CommonData.class);
		return new Pair<String, String>(data.getString("number"), data.getString("content"));
	}

	/** The account made by the SMS sent from peer. */
	public SybedorUser checkSmsRegister(String peer) throws KscException, InterruptedException {
		return call(api("checkSmsRegister", SignType.CONSUMER, "peer"), posts("peer", peer), SybedorUser.class);
	}

	/**
	 * A new user token. With replace the session takes it in place of the old one, which the
	 * server drops; else it is another token of the same user, returned to the caller.
	 */
	public AccessToken relogin(boolean openApi, boolean replace) throws KscException, InterruptedException {
		CommonData data = call(user("relogin").setRequires("oauth_token", "oauth_token_secret"),
				posts("open", openApi ? "1" : "0", "replace", replace ? "1" : "0"), CommonData.class);
		AccessToken token = new AccessToken(data.getString("oauth_token"), data.getString("oauth_token_secret"));
		if (replace) {
			setToken(token);
		}
		return token;
	}

	/** A new user token in place of the session's (which may have expired). */
	public void refreshToken() throws KscException, InterruptedException {
		relogin(false, true);
	}

	public SybedorUser getAccountInfo() throws KscException, InterruptedException {
		return call(user("accountInfo"), null, SybedorUser.class);
	}

	public String getWebToken() throws KscException, InterruptedException {
		return call(user("webToken").setRequires("web_token"), null, CommonData.class).getString("web_token");
	}

	public SignInfo checkIn() throws KscException, InterruptedException {
		return call(user("checkIn"), null, SignInfo.class);
	}

	public TokenArray getAllOpenApiSessions(String start, String count) throws KscException, InterruptedException {
		return call(user("openApiSessions"), posts("start", start, "count", count), TokenArray.class);
	}

	public void deleteOpenApiSession(String token) throws KscException, InterruptedException {
		call(user("deleteSession", "sid"), posts("sid", token), CommonData.class);
	}

	public SessionArray getAllApiSessions(String lastTime, String count) throws KscException, InterruptedException {
		return call(user("apiSessions"), posts("last_time", lastTime, "count", count), SessionArray.class);
	}

	public void deleteApiSession(String sid) throws KscException, InterruptedException {
		call(user("deleteSession", "sid"), posts("sid", sid), CommonData.class);
	}

	/** Lets another device's temporary token sign in as this user, for expires seconds. */
	public void authorizeTempToken(String key, long expires) throws KscException, InterruptedException {
		call(user("authorizeTempToken", "temp_token"), posts("temp_token", key, "expires", expires),
				CommonData.class);
	}

	public void passwd(String oldPassword, String newPassword) throws KscException, InterruptedException {
		call(user("passwd", "old_password", "password"), posts("old_password", oldPassword, "password", newPassword),
				CommonData.class);
	}

	public void bindAccount(String email, String password) throws KscException, InterruptedException {
		call(user("bindAccount", "email", "password"), posts("email", email, "password", password), CommonData.class);
	}

	public void bindMobile(String mobile, String password, String code) throws KscException, InterruptedException {
		call(user("bindMobile", "mobile", "password", "code"),
				posts("mobile", mobile, "password", password, "code", code), CommonData.class);
	}

	public void sendWeiboAfterSign(String weiboToken, String webToken) throws KscException, InterruptedException {
		call(user("sendWeibo"), posts("weibo_token", weiboToken, "web_token", webToken), CommonData.class);
	}

	/** Returns the portrait's address. */
	public String uploadPortrait(File file) throws KscException, InterruptedException {
		return call(user("uploadPortrait", "file").setRequires("url"), posts("file", file), CommonData.class)
				.getString("url");
	}

	/** Returns the e-mail of the account merged into. */
	public String requestMergeAccount() throws KscException, InterruptedException {
		return call(user("mergeAccount"), null, CommonData.class).getString("e_mail");
	}

	// ------------------------------------------------------------------ files

	public SybedorFile metadata(String path) throws KscException, InterruptedException {
		return metadata(path, true, -1, -1, -1, null, null);
	}

	/**
	 * The file or folder at path; with list a folder's entries from start, at most count (-1: all).
	 * A depth, sort order and extension filter other than -1 or null go to the server as given.
	 */
	public SybedorFile metadata(String path, boolean list, int start, int count, int depth, String sortBy,
			String exts) throws KscException, InterruptedException {
		return call(user("metadata", "path"), posts("path", path, "list", list ? "1" : "0", "start", start,
				"count", count, "depth", depth, "sort", sortBy, "exts", exts), SybedorFile.class);
	}

	public void mkdirs(String path) throws KscException, InterruptedException {
		call(user("mkdirs", "path"), posts("path", path), CommonData.class);
	}

	public void copy(String from, String to) throws KscException, InterruptedException {
		call(user("copy", "from", "to"), posts("from", from, "to", to), CommonData.class);
	}

	public void move(String from, String to) throws KscException, InterruptedException {
		call(user("move", "from", "to"), posts("from", from, "to", to), CommonData.class);
	}

	public void delete(String path, boolean force) throws KscException, InterruptedException {
		call(user("delete", "path"), posts("path", path, "force", force ? "1" : "0"), CommonData.class);
	}

	/** Shares the folder with another user; returns the share's id. */
	public int shareTo(String path, String toUser, ShareRight right) throws KscException, InterruptedException {
		return call(user("shareTo", "path", "to_user"), posts("path", path, "to_user", toUser, "right", right),
				CommonData.class).getInt("share_id");
	}

	/** A public link to the path as it is now. */
	public String getShareLink(String path, String accessCode) throws KscException, InterruptedException {
		Map<String, Object> posts = posts("path", path);
		if (accessCode != null) {
			posts.put("access_code", accessCode);
		}
		return call(user("shareLink", "path").setRequires("url"), posts, CommonData.class).getString("url");
	}

	public String generateDownloadLink(String path) throws KscException, InterruptedException {
		return call(user("generateDownloadLink", "path").setRequires("url"), posts("path", path), CommonData.class)
				.getString("url");
	}

	/** Has the server render the document as html and saves the zip of it to zipPath. */
	public void documentView(String reqPath, DocType type, boolean force, String zipPath,
			IKscTransferListener listener) throws KscException, InterruptedException {
		Map<String, Object> posts = posts("path", reqPath, "force", force ? "1" : "0");
		if (type != null) {
			posts.put("type", type.name());
		}
		download(user("documentView", "path"), posts, -1, new File(zipPath), false, listener);
	}

	/** The changes since cursor; with no cursor only the present cursor. */
	public FileSyncInfo getFileSyncInfo(String cursor) throws KscException, InterruptedException {
		return call(user("fileSync"), cursor == null ? null : posts("cursor", cursor), FileSyncInfo.class);
	}

	/** As getFileSyncInfo, for the folders others share with this user. */
	public FileSyncInfo getShareSyncInfo(String cursor) throws KscException, InterruptedException {
		return call(user("shareSync"), cursor == null ? null : posts("cursor", cursor), FileSyncInfo.class);
	}

	public ShareInfo getShareFromInfo() throws KscException, InterruptedException {
		return call(user("shareFrom"), null, ShareInfo.class);
	}

	/** The folders holding files with one of the extensions (separated by ',' or ';'). */
	@SuppressWarnings("unchecked")
	public List<String> folderFilter(String exts, long since) throws KscException, InterruptedException {
		Map<String, Object> map = callMap(user("folderFilter", "exts"), posts("exts", exts, "since", since));
		List<String> result = new ArrayList<String>();
		List<Object> folders = (List<Object>) map.get("folders");
		if (folders != null) {
			for (Object folder : folders) {
				result.add(String.valueOf(folder));
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ storage

	/**
	 * Downloads reqPath to dest. start -1 with append resumes after dest's present length; the
	 * listener hears the bytes received and the total.
	 */
	public void kssDownload(String reqPath, long start, File dest, boolean append, IKscTransferListener listener)
			throws KscException, InterruptedException {
		download(user("kssDownload", "path"), posts("path", reqPath), start, dest, append, listener);
	}

	public void cleanKssDownload(File tmp) {
		if (tmp != null) {
			tmp.delete();
		}
	}

	/** Uploads file to reqPath in parts (see {@link KssMaster}). */
	public void kssUpload(File file, String reqPath, IKscTransferListener listener)
			throws KscException, InterruptedException {
		RequestUploadTMPFTResult result = (RequestUploadTMPFTResult) requestUpload(reqPath, file);
		mKssMaster.upload(new UploadRequest(file, reqPath, result.getStub(), result.getEndpoint()), listener);
	}

	public IKssUploadRequestResult requestUpload(String reqPath, File file) throws KscException, InterruptedException {
		if (!file.isFile()) {
			throw new KscException(403002, "no file " + file);
		}
		String sha1;
		try {
			sha1 = Encode.SHA1Encode(file);
		} catch (Exception e) {
			throw KscException.newInstance(e, "read " + file);
		}
		return call(user("requestUpload", "path", "size").setVerifyer(new OAuthMsgVerifier()),
				posts("path", reqPath, "size", file.length(), "sha1", sha1), RequestUploadTMPFTResult.class);
	}

	@Override
	public long uploadPart(UploadRequest request, byte[] data, int length) throws KscException, InterruptedException {
		ApiConfig config = new ApiConfig("kssUpload", HttpMethod.POST, request.endpoint, SignType.USER, NO_RESEND)
				.setQuerys(true, "uploadid", "offset").setVerifyer(new OAuthMsgVerifier("offset"));
		KscHttpRequest req = request(config, posts("uploadid", request.uploadId, "offset", request.offset));
		req.setBody(data, length);
		KscHttpResponse response = send(config, req);
		Map<String, Object> map = ApiDataHelper.contentToMap(response);
		return ((Number) map.get("offset")).longValue();
	}

	/** A thumbnail of the image at reqPath within width x height, saved to destFile. */
	public void thumb(String reqPath, String destFile, int width, int height, IKscTransferListener listener)
			throws KscException, InterruptedException {
		download(user("thumb", "path"), posts("path", reqPath, "width", width, "height", height), -1,
				new File(destFile), false, listener);
	}

	/** The push address of this device ("url") and the device id ("device"). */
	public CommonData getPushServer() throws KscException, InterruptedException {
		return call(user("pushServer").setRequires("url", "device"), null, CommonData.class);
	}

	// ------------------------------------------------------------------ share links

	/**
	 * A link over local files that are still to be uploaded: the answer names the remote path of
	 * each, and each gets back its local path.
	 */
	public PreShareInfo newFileAndCreateFileLink(String parent, String[] localPaths)
			throws KscException, InterruptedException {
		// the link's files go to the folder of sent shares
		String prefix = SystemFolderDef.SENDED_SHARE + "/" + parent;
		String param;
		try {
			param = PreShareInfo.generateRequestParam(localPaths, prefix.substring(1));
		} catch (JSONException e) {
			throw new KscRuntimeException(403999, e.toString());
		}
		PreShareInfo info = call(user("createFileLink", "files"), posts("files", param), PreShareInfo.class);
		info.parent_name = parent;
		info.children_count = localPaths.length;
		for (String local : localPaths) {
			File item = new File(local);
			info.children_name += (info.children_name.length() == 0 ? "" : ";") + item.getName();
			if (info.files == null) {
				continue;
			}
			for (PreShareFileInfo file : info.files) {
				String rel = file.path == null || !file.path.startsWith(prefix) ? null
						: file.path.substring(prefix.length());
				if (rel != null && (rel.equals("/" + item.getName()) || rel.startsWith("/" + item.getName() + "/"))) {
					file.localpath = item.getParent() + rel;
				}
			}
		}
		return info;
	}

	/** The link's upload state: "progress" 0 to 100. */
	public JSONObject queryFileLinkStatus(String olpid) throws KscException, InterruptedException {
		return new JSONObject(callMap(user("fileLinkStatus", "publiclink_id").setRequires("progress"),
				posts("publiclink_id", olpid)));
	}

	/** Copies the link's files under remotePath in this user's space (220001: it exists). */
	public void restoreFileLink(String olpid, String remotePath) throws KscException, InterruptedException {
		call(user("restoreFileLink", "publiclink_id", "path"), posts("publiclink_id", olpid, "path", remotePath),
				CommonData.class);
	}

	/** The owner and files of the link at url. */
	public ReceiveShareInfo queryAllFileLinks(String url) throws KscException, InterruptedException {
		ReceiveShareInfo info = call(user("queryAllFileLinks", "url"), posts("url", url), ReceiveShareInfo.class);
		info.url = url;
		return info;
	}

	/** Commits the uploaded files of the link. */
	public ShareLinkBatchUpdataResult batchUpdateFileLinks(String olpid, String[] paths)
			throws KscException, InterruptedException {
		return batch("batchUpdateFileLinks", olpid, paths);
	}

	/** Takes the files out of the link. */
	public ShareLinkBatchUpdataResult batchDeleteFileLinks(String olpid, String[] paths)
			throws KscException, InterruptedException {
		return batch("batchDeleteFileLinks", olpid, paths);
	}

	private ShareLinkBatchUpdataResult batch(String name, String olpid, String[] paths)
			throws KscException, InterruptedException {
		JSONArray array = new JSONArray();
		for (String path : paths) {
			array.put(path);
		}
		return call(user(name, "publiclink_id", "paths"), posts("publiclink_id", olpid, "paths", array),
				ShareLinkBatchUpdataResult.class);
	}

	// ------------------------------------------------------------------ requests

	/**
	 * Calls the API of config. Values of querys and posts go to the query or body as config
	 * declares them (else as given); a File value is sent as a multipart part. The answer is
	 * parsed into cls.
	 */
	public Object execute(ApiConfig config, Map<String, Object> querys, Map<String, Object> posts, Object extra,
			Class<?> cls) throws KscException, KscRuntimeException, InterruptedException {
		HashMap<String, Object> all = new HashMap<String, Object>();
		if (posts != null) {
			all.putAll(posts);
		}
		KscHttpRequest request = request(config, all);
		if (querys != null) {
			for (Map.Entry<String, Object> e : querys.entrySet()) {
				request.addQuery(e.getKey(), e.getValue());
			}
		}
		return parse(config, send(config, request), cls);
	}

	private <T> T call(ApiConfig config, Map<String, Object> posts, Class<T> cls)
			throws KscException, InterruptedException {
		return parse(config, send(config, request(config, posts)), cls);
	}

	private Map<String, Object> callMap(ApiConfig config, Map<String, Object> posts)
			throws KscException, InterruptedException {
		KscHttpResponse response = send(config, request(config, posts));
		Map<String, Object> map = ApiDataHelper.contentToMap(response);
		for (String key : config.requires) {
			if (map.get(key) == null) {
				throw new KscException(ApiDataHelper.BAD_ANSWER, "no " + key + " in " + response.dump());
			}
		}
		return map;
	}

	private static <T> T parse(ApiConfig config, KscHttpResponse response, Class<T> cls) throws KscException,
			InterruptedException {
		return ApiDataHelper.parser(response, ApiDataHelper.contentToMap(response), cls, config.requires);
	}

	private static Map<String, Object> posts(Object... keyValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] != null) {
				map.put((String) keyValues[i], keyValues[i + 1]);
			}
		}
		return map;
	}

	private KscHttpRequest request(ApiConfig config, Map<String, Object> values) {
		for (String key : config.required) {
			if (values == null || values.get(key) == null) {
				throw new KscRuntimeException(403999, config.name + " needs " + key);
			}
		}
		String uri = config.uri.startsWith("http") ? config.uri : Constants.API_HOST + config.uri;
		KscHttpRequest request = new KscHttpRequest(config.method, Constants.host(uri));
		if (values != null) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				boolean query = config.querys.contains(e.getKey())
						|| config.method == HttpMethod.GET && !config.posts.contains(e.getKey());
				if (query) {
					request.addQuery(e.getKey(), e.getValue());
				} else {
					request.addPost(e.getKey(), e.getValue());
				}
			}
		}
		return request;
	}

	/** Signs and sends the request and checks the answer; a resend policy retries a lost connection once. */
	private KscHttpResponse send(ApiConfig config, KscHttpRequest request) throws KscException, InterruptedException {
		for (int attempt = 0;; attempt++) {
			sign(request, config.signType);
			try {
				KscHttpResponse response = HttpApi.getInstance(mContext).execute(request, mConfigurator);
				config.verifier.verify(response, false);
				return response;
			} catch (KscException e) {
				if (e.getErrorCode() == 504110 && attempt == 0 && config.resendPolicy == ApiConfig.CLIENT_RESEND) {
					continue;
				}
				onError(e);
				throw e;
			}
		}
	}

	private void onError(IKscError e) {
		if (e.getErrorCode() == TOKEN_INVALID && mAuthListener != null && mSession.getUserToken() != null) {
			mAuthListener.onUserTokenInvalid(mSession.getUserToken());
		}
	}

	/** Takes the answer's user token into the session and returns the user id. */
	private long signIn(ApiConfig config, Map<String, Object> posts) throws KscException, InterruptedException {
		CommonData data = call(config.setRequires("oauth_token", "oauth_token_secret", "user_id"), posts,
				CommonData.class);
		setToken(new AccessToken(data.getString("oauth_token"), data.getString("oauth_token_secret")));
		long userId = Long.parseLong(data.getString("user_id"));
		setUserId(userId);
		return userId;
	}

	private void setToken(AccessToken token) {
		mSession.setAuthToken(token.getKey(), token.getSecret());
		if (mAuthListener != null) {
			mAuthListener.onUserTokenChanged(token);
		}
	}

	/**
	 * The OAuth 1.0 Authorization header: signed with the consumer (CONSUMER), and with the user
	 * token, or the temporary one before sign-in (USER).
	 */
	private void sign(KscHttpRequest request, SignType type) throws KscException {
		if (type == SignType.NONE || !(mSession instanceof OAuthSession)) {
			return;
		}
		Token consumer = ((OAuthSession) mSession).getConsumer();
		Token token = type != SignType.USER ? null
				: mSession.getUserToken() != null ? mSession.getUserToken() : mSession.getTempToken();
		TreeMap<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", consumer.getKey());
		oauth.put("oauth_nonce", Long.toHexString(sRandom.nextLong()));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(OAuthTimeUtils.currentTime() / 1000));
		oauth.put("oauth_version", "1.0");
		if (token != null) {
			oauth.put("oauth_token", token.getKey());
		}
		TreeMap<String, String> params = new TreeMap<String, String>(oauth);
		params.putAll(request.getQuerys());
		if (request.isFormBody()) {
			for (Map.Entry<String, Object> e : request.getPosts().entrySet()) {
				params.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		try {
			StringBuilder normal = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				normal.append(normal.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=')
						.append(encode(e.getValue()));
			}
			String base = request.getMethod() + "&" + encode(request.getUrl()) + "&" + encode(normal.toString());
			String key = encode(consumer.getSecret()) + "&" + (token == null ? "" : encode(token.getSecret()));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
			StringBuilder header = new StringBuilder("OAuth ");
			for (Map.Entry<String, String> e : oauth.entrySet()) {
				header.append(header.length() == 6 ? "" : ", ").append(e.getKey()).append("=\"")
						.append(encode(e.getValue())).append('"');
			}
			request.addHeader("Authorization", header.toString());
		} catch (Exception e) {
			throw new KscException(403999, "sign", e);
		}
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}

	/**
	 * Saves the body of the answer to dest: from start (-1 with append: dest's length), or whole
	 * when the server sends it whole.
	 */
	private void download(ApiConfig config, Map<String, Object> posts, long start, File dest, boolean append,
			IKscTransferListener listener) throws KscException, InterruptedException {
		if (start < 0) {
			start = append && dest.isFile() ? dest.length() : 0;
		}
		KscHttpRequest request = request(config, posts);
		if (start > 0) {
			request.addHeader("Range", "bytes=" + start + "-");
		}
		sign(request, config.signType);
		KscHttpResponse response = HttpApi.getInstance(mContext).open(request, mConfigurator);
		OutputStream out = null;
		InputStream in = null;
		boolean done = false;
		try {
			int status = response.getStatusCode();
			if (status != 298 && status != HttpStatus.SC_PARTIAL_CONTENT) {
				try {
					config.verifier.verify(response, false);
				} catch (KscException e) {
					onError(e);
					throw e;
				}
				throw new KscException(ApiDataHelper.BAD_ANSWER, response.dump());
			}
			if (status != HttpStatus.SC_PARTIAL_CONTENT) {
				start = 0;
			}
			HttpEntity entity = response.getResponse().getEntity();
			long total = start + entity.getContentLength();
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			out = new FileOutputStream(dest, start > 0);
			in = entity.getContent();
			byte[] buf = new byte[16384];
			long received = start;
			for (int n; (n = in.read(buf)) > 0;) {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				out.write(buf, 0, n);
				received += n;
				if (listener != null) {
					listener.onDataReceived(received, total);
				}
			}
			done = true;
		} catch (IOException e) {
			throw KscException.newInstance(e, "download to " + dest);
		} finally {
			close(out);
			// A download given up is cut off rather than read to its end.
			if (!done && in instanceof EofSensorInputStream) {
				try {
					((EofSensorInputStream) in).abortConnection();
				} catch (IOException e) {
					// nothing to do
				}
			}
			close(in);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
