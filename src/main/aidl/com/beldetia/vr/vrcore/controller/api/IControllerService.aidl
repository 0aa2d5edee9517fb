package com.beldetia.vr.vrcore.controller.api;

import com.beldetia.vr.vrcore.controller.api.IControllerListener;

/** Controller service interface, bound with ControllerServiceConsts.BIND_INTENT_ACTION. */
interface IControllerService {
    int initialize(int version);
    boolean registerListener(int handle, String packageName, IControllerListener listener);
    boolean unregisterListener(String packageName);
    int sendMessage(int handle, int msg, int wParam, int lParam);
}
