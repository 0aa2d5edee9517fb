/*
 * Holds a default controller id of 0, a service package name and an intent action string.
 */
package com.beldetia.vr.vrcore.controller.api;

public class ControllerServiceConsts {
    public static final int DEFAULT_CONTROLLER_ID = 0;
    public static final String SERVICE_PACKAGE_NAME = "com.beldetia.xdevice_service";
    public static final String BIND_INTENT_ACTION = "com.beldetia.vr.vrcore.controller.BIND";
}
