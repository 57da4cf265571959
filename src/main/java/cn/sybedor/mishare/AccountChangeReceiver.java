/*
 * Reacts to an account-change broadcast. A sign-out clears all of this app's notifications. Once
 * the service manager is ready, it then asks the account service to delete the stored data for
 * that account name. A sign-in currently does nothing. Both the account and the update type come
 * from the broadcast extras.
 */
package cn.sybedor.mishare;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;

public class AccountChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 1: signed out, 2: signed in
		int type = intent.getIntExtra("extra_update_type", 1);

		Account account = (Account) intent
				.getParcelableExtra("extra_account");
		// Broadcasts without an account are ignored, as are type values other than 1 or 2.
		if (account != null) {
			if (type == 1) {
				logout(context, account.name);
			} else if (type == 2) {
				login(context, account.name);
			}
		}
	}

	public void login(Context context, String name) {

	}

	public void logout(Context context, final String name) {
		// A null or empty name skips both the notification clearing and the data delete.
		if (!TextUtils.isEmpty(name)) {
			// 取消通知栏
			NotificationManager nm = (NotificationManager) MiShareApplication
					.getInstance()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll removes every notification this app has posted, not only the ones tied to
			// this account.
			nm.cancelAll();
			// 登出后并删除这个账号的用户信息
			MiShareApplication
					.getInstance()
					.getServiceManager()
					.callAfterReady(new ServiceManager.Callback() {

						@Override
						public void onServiceReady(ServiceManager manager) {
							// This runs later, from the service manager, once the service is
							// ready, so logout returns before the delete is even requested.
							IAccountService accountService = manager
									.getService(IAccountService.class);

							// Any failure of the remote delete is only logged and the callback
							// result is ignored, so logout does not report it.
							try {
								accountService.delete(name, new ICallback.Stub() {

									@Override
									public void done(Result result)
											throws RemoteException {
									}

								});
							} catch (Exception e) {
								Log.e("AccountChangeReceiver",
										"Failed to delete account data on logout", e);
							}
						}

					});
		}
	}

}
