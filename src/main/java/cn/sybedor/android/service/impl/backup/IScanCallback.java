/*
 * Receives the diffs one scan produced. FileScanner passes itself as this callback.
 */
package cn.sybedor.android.service.impl.backup;

import cn.sybedor.android.provider.FileDiff;

import java.util.List;

interface IScanCallback {
	public void onFinished(List<FileDiff> results);
}
