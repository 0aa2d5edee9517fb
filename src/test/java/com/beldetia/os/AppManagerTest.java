/*
 * Tests AppManager's detection of VR apps from package manager metadata, the icon files it writes,
 * its launch and its dispose, plus the Mirage AR app list. Each app is installed into
 * Robolectric's shadow package manager by install(), with one activity and a 4-pixel icon. The
 * tests then read the results through AppInfo fields and paths.
 */
package com.beldetia.os;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.renravio.mirageappinfo.MirageAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    /**
     * Installs one package with the given application metadata and a single activity carrying its
     * own metadata. Either Bundle may be null for an app without that metadata.
     */
    private void install(String pkg, Bundle appMeta, String activity, Bundle activityMeta) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.metaData = appMeta;
        pm.installPackage(pi);
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = activity;
        ai.metaData = activityMeta;
        pm.addOrUpdateActivity(ai);
        pm.setApplicationIcon(pkg, icon(4));
    }

    private BitmapDrawable icon(int size) {
        return new BitmapDrawable(app.getResources(), Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
    }

    /**
     * The value's runtime type picks putInt or putBoolean; any other value is stored as a String.
     */
    private static Bundle meta(String key, Object value) {
        Bundle b = new Bundle();
        if (value instanceof Integer) b.putInt(key, (Integer) value);
        else if (value instanceof Boolean) b.putBoolean(key, (Boolean) value);
        else b.putString(key, (String) value);
        return b;
    }

    /**
     * Linear search by package name; returns null when the package is not in the list.
     */
    private static AppInfo find(List<AppInfo> list, String pkg) {
        for (AppInfo ai : list) if (ai.mPackageName.equals(pkg)) return ai;
        return null;
    }

    @Test
    public void listsInstalledVrAppsAndWritesTheirIcons() {
        // Each app is marked for a different platform: gear by an application metadata mode of
        // vr_only, card by its activity class name, and day by two icon resource ids in its
        // activity metadata.
        install("gear", meta("com.samsung.android.vr.application.mode", "vr_only"), "gear.Main", null);
        install("card", null, "com.google.unity.GoogleUnityActivity", null);
        Bundle dd = meta("com.google.android.vr.icon", 0x7f020001);
        dd.putInt("com.google.android.vr.icon_background", 0x7f020002);
        install("day", null, "day.Main", dd);
        // The day icon ids resolve to drawables 2 and 3 pixels wide, so the written files can be
        // told apart from the 4-pixel app icon.
        pm.addDrawableResolution("day", 0x7f020001, icon(2));
        pm.addDrawableResolution("day", 0x7f020002, icon(3));

        AppManager manager = new AppManager(app);
        // Passing 7 returns all three apps here, each tagged with its platform.
        List<AppInfo> apps = manager.getVrAppInfoList(7);
        assertEquals(3, apps.size());
        assertEquals(AppInfo.VR_PLATFORM_GEARVR, find(apps, "gear").mVrPlatform);
        assertEquals(AppInfo.VR_PLATFORM_CARDBOARD, find(apps, "card").mVrPlatform);
        AppInfo day = find(apps, "day");
        assertEquals(AppInfo.VR_PLATFORM_DAYDREAM, day.mVrPlatform);
        assertEquals("day_day_FrontIcon.png", day.getFrontIconPath());
        assertEquals("day_day_BackIcon.png", day.getBackIconPath());
        // Icon paths are names relative to mPersistentDataPath, and the back icon file holds the
        // 3-pixel background drawable.
        assertEquals(3, BitmapFactory.decodeFile(manager.mPersistentDataPath + "/day_day_BackIcon.png").getWidth());
        assertEquals("gear_gear_Icon.png", find(apps, "gear").getIconPath());
    }

    @Test
    public void masksIconFilesLaunchAndDispose() throws Exception {
        install("gear", meta("com.samsung.android.vr.application.mode", "vr_only"), "gear.Main", null);
        ComponentName main = new ComponentName("gear", "gear.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter lets startActivity resolve gear's main activity.
        pm.addIntentFilterForActivity(main, launcher);
        AppManager manager = new AppManager(app);

        // The argument filters by platform: 0 returns nothing, and the Daydream value leaves out a
        // GearVR app.
        assertTrue(manager.getVrAppInfoList(0).isEmpty());
        assertNull(find(manager.getVrAppInfoList(AppInfo.VR_PLATFORM_DAYDREAM), "gear"));

        AppInfo gear = find(manager.getVrAppInfoList(AppInfo.VR_PLATFORM_GEARVR), "gear");
        File icon = new File(manager.mPersistentDataPath, "gear_gear_Icon.png");
        icon.getParentFile().mkdirs();
        // The icon file is written after the list is built and still holds "kept" after
        // getIconPath, so an existing file is not rewritten.
        Files.write(icon.toPath(), "kept".getBytes());
        assertEquals("gear_gear_Icon.png", gear.getIconPath());
        assertEquals("kept", new String(Files.readAllBytes(icon.toPath())));

        gear.startActivity();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        Bitmap bm = gear.mIconBm;
        gear.dispose();
        assertFalse(bm.isRecycled());   // the package manager's icon, which others still draw
        // After dispose the icon path is an empty string.
        assertEquals("", gear.getIconPath());
    }

    @Test
    public void mirageAppListNamesThePackagesSupportingMirageAr() {
        // Only a true boolean under support_mirage_ar counts. The result joins the package names
        // with commas and no spaces, so a missing key or false leaves the package out.
        install("a.ar", meta("support_mirage_ar", true), "a.Main", null);
        install("b.plain", null, "b.Main", null);
        install("c.ar", meta("support_mirage_ar", true), "c.Main", null);
        install("d.off", meta("support_mirage_ar", false), "d.Main", null);
        assertEquals("a.ar,c.ar", MirageAppInfo.GetSupportMirageAppList(app));
    }
}
