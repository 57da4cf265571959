package cn.sybedor.android.kss;

import cn.sybedor.android.http.IKscTransferListener;
import cn.sybedor.android.kss.upload.UploadRequest;
import cn.sybedor.android.sdk.exception.KscException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Sends files to the storage in parts. The part size grows while parts go fast, shrinks when one
 * fails, and goes back to the default on resetUploadChunkSize (a new network).
 */
public class KssMaster {
	static final int DEFAULT_CHUNK = 256 * 1024;
	static final int MIN_CHUNK = 32 * 1024;
	static final int MAX_CHUNK = 4 * 1024 * 1024;
	private static final long FAST_MS = 2000;

	private final IKssRequestor mRequestor;
	private volatile int mChunkSize = DEFAULT_CHUNK;

	public KssMaster(IKssRequestor requestor) {
		mRequestor = requestor;
	}

	public void resetUploadChunkSize() {
		mChunkSize = DEFAULT_CHUNK;
	}

	/** Sends the file from the offset the server holds to its end. */
	public void upload(UploadRequest request, IKscTransferListener listener)
			throws KscException, InterruptedException {
		long total = request.file.length();
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(request.file, "r");
			do {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				int size = mChunkSize;
				byte[] buf = new byte[(int) Math.min(size, total - request.offset)];
				in.seek(request.offset);
				in.readFully(buf);
				long start = System.currentTimeMillis();
				try {
					request.offset = mRequestor.uploadPart(request, buf, buf.length);
				} catch (KscException e) {
					mChunkSize = Math.max(MIN_CHUNK, size / 2);
					throw e;
				}
				if (System.currentTimeMillis() - start < FAST_MS) {
					mChunkSize = Math.min(MAX_CHUNK, size * 2);
				}
				if (listener != null) {
					listener.onDataSended(request.offset, total);
				}
			} while (request.offset < total);
		} catch (IOException e) {
			throw new KscException(403000, "read " + request.file, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
