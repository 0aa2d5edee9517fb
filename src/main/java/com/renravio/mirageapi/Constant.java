/*
 * Names the packages and the service class that MirageClient binds to, plus a notification id.
 */
package com.renravio.mirageapi;

public class Constant {
    public static final String LAUNCHER_PACKAGE = "com.renravio.HuoWu";
    public static final String SERVICE_NAME = "com.renravio.mirageapi.MirageService";
    public static final int NOTIFICATION_ID = 17;

}
