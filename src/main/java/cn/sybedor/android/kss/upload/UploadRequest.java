package cn.sybedor.android.kss.upload;

import java.io.File;

/**
 * One file on its way to the storage: where it goes, the upload's id and address, and how many
 * bytes the server holds.
 */
public class UploadRequest {
	public final File file;
	public final String reqPath;
	public final String uploadId;
	public final String endpoint;
	public long offset;

	public UploadRequest(File file, String reqPath, String uploadId, String endpoint) {
		this.file = file;
		this.reqPath = reqPath;
		this.uploadId = uploadId;
		this.endpoint = endpoint;
	}
}
