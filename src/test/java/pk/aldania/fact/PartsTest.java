package pk.aldania.fact;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

/** The device-bound parts and the device name that the engine is given. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void storage(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    @Test
    public void storageRoundsUpToAPowerOfTwoGbUpTo4096() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Tab x");
        storage(118_200_000_000L);
        assertEquals("ACME TAB X 128 GB", Parts.model());
        storage(5_000_000_000_000L);
        assertEquals("ACME TAB X 4096 GB", Parts.model());
    }

    @Test
    public void readGivesThreeFieldsWithBarsCleanedOut() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a|b");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X|Y");
        storage(8_000_000_000L);
        assertEquals("a b||ACME X Y 8 GB", Parts.read(app));
    }

    @Test
    public void deviceNamePrefersTheUserSetNameThenTheCapitalisedMaker() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-X");
        assertEquals("Samsung SM-X", Engine.deviceName(app));
        ShadowBuild.setModel("Samsung Tab");
        assertEquals("Samsung Tab", Engine.deviceName(app));
        ShadowBuild.setManufacturer("");
        ShadowBuild.setModel(" ");
        assertEquals("Android", Engine.deviceName(app));
        Settings.Global.putString(app.getContentResolver(), "device_name", " Ali's phone ");
        assertEquals("Ali's phone", Engine.deviceName(app));
    }
}
