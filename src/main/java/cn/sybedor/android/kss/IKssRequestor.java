package cn.sybedor.android.kss;

import cn.sybedor.android.kss.upload.UploadRequest;
import cn.sybedor.android.sdk.exception.KscException;

/**
 * What the storage upload needs from the API: sending an upload's parts; the answer to opening one.
 */
public interface IKssRequestor {

	/** The server's answer to an upload request. */
	interface IKssUploadRequestResult {
		String getMsg();

		String getStub();

		UploadRequest getRequest();
	}

	/** Sends length bytes of data at the request's offset; returns the offset the server has. */
	long uploadPart(UploadRequest request, byte[] data, int length) throws KscException, InterruptedException;
}
