/*
 * Static, stateless helpers that convert raw integer codes into DeviceVersion and LaunchMode
 * values and return the package to bind for devices.
 */
package com.renravio.mirageapi.utils;

import com.beldetia.sdk.DeviceVersion;
import com.beldetia.sdk.LaunchMode;
import com.renravio.mirageapi.Constant;

public class Util {

    public static DeviceVersion getDeviceVersion(int deviceVersion) {
        // Whatever DeviceVersion.valueOf returns for the int, including for an unknown code, is
        // passed straight back.
        return DeviceVersion.valueOf(deviceVersion);
    }

    public static LaunchMode getLaunchMode(int launchMode) {
        return LaunchMode.valueOf(launchMode);
    }

    /** The package whose MirageService runs the devices. */
    public static String getBindDevicePackage() {
        return Constant.LAUNCHER_PACKAGE;
    }
}
