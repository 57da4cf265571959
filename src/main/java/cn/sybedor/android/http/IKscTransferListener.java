package cn.sybedor.android.http;

/**
 * Progress of a transfer: bytes done so far and the total.
 */
public interface IKscTransferListener {
	void onDataSended(long sended, long total);

	void onDataReceived(long received, long total);

	/** Ignores both directions; subclasses override the one they follow. */
	abstract static class KscTransferListener implements IKscTransferListener {
		@Override
		public void onDataSended(long sended, long total) {
		}

		@Override
		public void onDataReceived(long received, long total) {
		}
	}
}
