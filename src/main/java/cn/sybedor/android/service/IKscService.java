/*
 * Callbacks a pluggable service implements for its lifecycle, for received actions and for events
 * passed between services.
 */
package cn.sybedor.android.service;

import android.content.Intent;

public interface IKscService {

	void onCreate();

	void onStart();

	void onDestroy();

	void onReceiveAction(Intent intent);

	long needKeepService();

	void onReceiveEvent(IKscService sender, Intent intent);

	void onEventSent(Intent intent);
}
