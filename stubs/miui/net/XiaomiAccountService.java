// Stand-in for the system's account profile service (a sign-in service, not rebuilt): it answers
// with the profile the host set for the account, and no avatar unless one was set.
package miui.net;

import android.accounts.Account;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class XiaomiAccountService extends IXiaomiAccountService.Stub {
    private final String userName;
    private final String nickName;
    private final File avatar;

    public XiaomiAccountService(String userName, String nickName, File avatar) {
        this.userName = userName;
        this.nickName = nickName;
        this.avatar = avatar;
    }

    @Override
    public String getNickName(Account account) {
        return nickName;
    }

    @Override
    public String getUserName(Account account) {
        return userName;
    }

    @Override
    public ParcelFileDescriptor getAvatarFd(Account account) {
        try {
            return avatar == null ? null
                    : ParcelFileDescriptor.open(avatar, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
