package cn.sybedor.android.kss;

import cn.sybedor.android.kss.upload.UploadRequest;
import cn.sybedor.android.sdk.exception.KscException;

/**
 * What the storage upload needs from the API: opening an upload and sending its parts.
 */
public interface IKssRequestor {

	/** The server's answer to an upload request. */
	interface IKssUploadRequestResult {
		String getMsg();

		String getStub();

		UploadRequest getRequest();
	}

	/** Opens the upload of file to reqPath. */
	IKssUploadRequestResult requestUpload(String reqPath, java.io.File file)
			throws KscException, InterruptedException;

	/** Sends length bytes of data at the request's offset; returns the offset the server has. */
	long uploadPart(UploadRequest request, byte[] data, int length) throws KscException, InterruptedException;
}
