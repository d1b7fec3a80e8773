package so.nice.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APPAplicationTest {
    @Test
    public void firstLaunchIsTrueOnlyOnTheFirstStart() {
        APPAplication app = (APPAplication) RuntimeEnvironment.getApplication();
        assertTrue(APPAplication.firstLaunch);
        assertNotNull(APPAplication.userAgent);
        assertEquals(new java.io.File(app.getApplicationInfo().sourceDir).length(), APPAplication.apkSize);
        app.onCreate();
        assertFalse(APPAplication.firstLaunch);
    }

    @Test
    public void testServerComesFromSettings() {
        APPAplication app = (APPAplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("setting", 0).edit().putBoolean("testServer", true).commit();
        app.onCreate();
        assertTrue(APPAplication.testServer);
    }
}
