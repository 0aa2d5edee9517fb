/*
 * Defines controller connection states as the integer codes 0 through 3 and turns a code into a
 * readable name.
 */
package com.beldetia.vr.vrcore.controller.api;

public class ControllerStates {

    public static final int DISCONNECTED   = 0;   // 应用程序没有其他连接尝试正在运行。
    public static final int SCANNING       = 1;   // 应用程序现在正在扫描控制器，正在等待
                               //用户按正确的按钮启动连接
    public static final int CONNECTING     = 2;   // 应用程序现在正尝试GATT客户端连接
                               //按照控制器的指示进行操作
    public static final int CONNECTED      = 3;   // 控制器现在也知道该应用程序并将发送
                               //传感器数据

    public static final String toString(int state) {

        String name;
        // Each known code maps to its constant's name.
        switch (state)
        {
        case DISCONNECTED   : name = "DISCONNECTED";    break;
        case SCANNING       : name = "SCANNING";        break;
        case CONNECTING     : name = "CONNECTING";      break;
        case CONNECTED      : name = "CONNECTED";       break;
        // Any code outside 0 to 3 ends up here, so the method never returns null; for example, 7
        // yields a string ending in "UNKNOWN CONTROLLER STATE: 7]".
        default:            name = "39[UNKNOWN CONTROLLER STATE: " + state + "]";
        }
        return name;
    }
}
