package cn.sybedor.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void runs() {
        assertEquals("MiShare", RuntimeEnvironment.getApplication().getString(com.miui.transfer.R.string.app_name));
        assertEquals("com.miui.transfer", RuntimeEnvironment.getApplication().getPackageName());
    }
}
