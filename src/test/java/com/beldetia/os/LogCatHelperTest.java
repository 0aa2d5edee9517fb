/*
 * Tests LogCatHelper's hourly log files, its level gate and the hourly task that rolls files over
 * and prunes them. The singleton is private and static, so reset() clears it through reflection
 * before and after each test. It also cancels the previous helper's timer and restores file name,
 * context and level, so each getInstance builds from scratch.
 */
package com.beldetia.os;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.beldetia.sdk.XDeviceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogCatHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LogCatHelper helper;

    @Before
    @After
    public void reset() throws Exception {
        // The timer would otherwise keep firing into the next test with the old helper.
        if (helper != null) helper.timer.cancel();
        Field instance = LogCatHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LogCatHelper.setFileName(null);
        LogCatHelper.setContext(null, null);
        LogCatHelper.setLevel(LogCatHelper.DEBUG);
    }

    private static String hour() {
        // Matches the hour stamp that ends each log file name, such as 2020010113.
        return new SimpleDateFormat("yyyyMMddHH").format(System.currentTimeMillis());
    }

    @Test
    public void startRecordsTheAppsLogIntoTheHourlyFile() throws Exception {
        // An empty base path puts logs under external storage, and the SN1 file name becomes the
        // file prefix.
        LogCatHelper.setContext(app, "");
        LogCatHelper.setFileName("SN1");
        helper = LogCatHelper.getInstance();
        helper.start();
        File file = new File(Environment.getExternalStorageDirectory(), "Beldetia/TraceLog/" + app.getPackageName() + "/SN1_" + hour() + ".txt");
        assertTrue(file.isFile());
        long now = System.currentTimeMillis();
        // The task is scheduled at the start of the current hour: for now = 7,200,123 ms, now %
        // 3,600,000 = 123, giving 7,200,000.
        assertEquals(now - now % 3600000, helper.task.scheduledExecutionTime());
        String line = "recorded " + now;
        LogCatHelper.LOGI("rec", line);
        // The line reaches the file after a delay, so the test polls up to 100 times at 50 ms
        // before the final check.
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(file.toPath())).contains(line); i++) Thread.sleep(50);
        // Lines are written as level letter, slash, tag, colon, message, ended by CR LF.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("I/rec: " + line + "\r\n"));
        helper.stop();
    }

    @Test
    public void logsOnlyAtOrAboveTheLevel() {
        // WARN drops D and I. VERBOSE lets V through, which the assertion shows logged with
        // Log.DEBUG type. OFF suppresses even E.
        LogCatHelper.setLevel(LogCatHelper.WARN);
        LogCatHelper.LOGD("gate", "d");
        LogCatHelper.LOGI("gate", "i");
        LogCatHelper.LOGW("gate", "w");
        LogCatHelper.LOGE("gate", "e");
        LogCatHelper.setLevel(LogCatHelper.VERBOSE);
        LogCatHelper.LOGV("gate", "v");
        LogCatHelper.setLevel(LogCatHelper.OFF);
        LogCatHelper.LOGE("gate", "off");
        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gate")) seen.append(item.type).append(item.msg);
        assertEquals("" + Log.WARN + "w" + Log.ERROR + "e" + Log.DEBUG + "v", seen.toString());
    }

    @Test
    public void hourlyTaskRollsOverAndKeepsTheNewestFiles() throws Exception {
        File dir = new File(app.getFilesDir(), "logs/Beldetia/TraceLog");
        // A base path under the files dir puts logs in logs/Beldetia/TraceLog there.
        LogCatHelper.setContext(app, new File(app.getFilesDir(), "logs").getPath());
        helper = LogCatHelper.getInstance();
        // Twelve old SN9 files for hours 10 to 21, plus a file not named like a log.
        for (int h = 10; h < 22; h++) new File(dir, "SN9_20200101" + h + ".txt").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        helper.start();
        // No file name was set, so the prefix is Device_ plus the device version.
        String current = "Device_" + XDeviceApi.sDeviceVersion + "_" + hour() + ".txt";
        assertTrue(new File(dir, current).isFile());
        helper.task.run();
        String[] left = dir.list();
        Arrays.sort(left);
        // After one run 11 files remain: the current file, SN9 hours 13 to 21 and notes.txt. That
        // is ten log files kept with the three oldest deleted, and notes.txt untouched. Sorting
        // puts Device_ first and lower-case notes last.
        assertEquals(11, left.length);
        assertEquals(current, left[0]);
        assertEquals("SN9_2020010113.txt", left[1]);
        assertEquals("notes.txt", left[10]);
    }
}
