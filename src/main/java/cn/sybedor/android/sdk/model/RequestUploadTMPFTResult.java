/*
 * Holds the result of an upload request. When the response "msg" equals "ok", ignoring case, it
 * keeps the stub, endpoint and upload id from the map; otherwise those stay null and only msg is
 * set.
 */
package cn.sybedor.android.sdk.model;

import cn.sybedor.android.kss.IKssRequestor;
import cn.sybedor.android.kss.upload.UploadRequest;
import cn.sybedor.android.sdk.exception.KscException;

import java.util.Map;
import java.util.zip.DataFormatException;

public class RequestUploadTMPFTResult extends AbsKscData implements IKssRequestor.IKssUploadRequestResult {

	private static final String KEY_MSG = "msg";
	private static final String KEY_STUB = "stub";
	private static final String KEY_ENDPOINT = "endpoint";
	private static final String KEY_UPLOADID = "uploadid";

	public static final IKscData.Parser<RequestUploadTMPFTResult> PARSER = new IKscData.Parser<RequestUploadTMPFTResult>() {

		@Override
		public RequestUploadTMPFTResult parserMap(Map<String, Object> dataMap,
				String... requiredExt) throws DataFormatException, KscException {
			try {
				return new RequestUploadTMPFTResult(dataMap);
			} catch (NullPointerException e) {
				// A NullPointerException thrown while building the result is rethrown as
				// DataFormatException, so callers see a single checked error type.
				throw new DataFormatException("Some required param is null");
			}
		}
	};

	private final String stub;
	private final String endpoint;
	private final String uploadid;
	/**
	 * Set to null on both constructor branches, so getRequest returns null for objects built from
	 * a map.
	 */
	private final UploadRequest kssRequest;
	private String msg;

	public RequestUploadTMPFTResult(Map<String, Object> dataMap) throws KscException {
		msg = asString(dataMap, KEY_MSG);
		// A missing msg also takes this branch, since equalsIgnoreCase returns false for null.
		if (!"ok".equalsIgnoreCase(msg)) {
			this.stub = null;
			this.kssRequest = null;
			this.uploadid = null;
			this.endpoint = null;
		} else {
			this.stub = asString(dataMap, KEY_STUB);
			this.endpoint = asString(dataMap, KEY_ENDPOINT);
			this.uploadid = asString(dataMap, KEY_UPLOADID);
			this.kssRequest = null;
		}
	}

	@Override
	public String getMsg() {
		return msg;
	}

	@Override
	public String getStub() {
		return stub;
	}

	@Override
	public UploadRequest getRequest() {
		return kssRequest;
	}

	public String getEndpoint() {
		return endpoint;
	}

}
