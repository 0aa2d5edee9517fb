/*
 * Checks that loTInfo writes each info entry as a key=value line to a text file on external
 * storage, and that a fresh instance loads the saved entries back. The shared singleton field is
 * cleared before and after every test, so no state carries between tests.
 */
package com.beldetia.io;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class loTInfoTest {
    @Before
    @After
    public void forget() {
        loTInfo.instance = null;
    }

    @Test
    public void setInfoPersistsAndANewInstanceReadsItBack() throws Exception {
        loTInfo.getInstance().setInfo(loTInfo.Camera_INFO, "CAM=01");
        File file = new File(Environment.getExternalStorageDirectory(), "Beldetia/IoTInfo.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Accessory_com.beldetia.xdevice_Camera=CAM=01\n"));
        // Dropping the singleton makes the second setInfo run on a new instance. The final read
        // expects both entries, so that instance must have loaded CAM=01 from the file before
        // adding D2.
        loTInfo.instance = null;
        loTInfo.getInstance().setInfo(loTInfo.Dongle_INFO, "D2");
        loTInfo again = new loTInfo();
        assertEquals("CAM=01", again.mConfig.getItem("", loTInfo.Camera_INFO, null));
        assertEquals("D2", again.mConfig.getItem("", loTInfo.Dongle_INFO, null));
    }
}
