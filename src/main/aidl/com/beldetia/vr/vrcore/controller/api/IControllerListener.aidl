package com.beldetia.vr.vrcore.controller.api;

import com.beldetia.vr.vrcore.controller.api.ControllerAccelEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerButtonEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerEventPacket;
import com.beldetia.vr.vrcore.controller.api.ControllerEventPacket2;
import com.beldetia.vr.vrcore.controller.api.ControllerGyroEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerListenerOptions;
import com.beldetia.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.beldetia.vr.vrcore.controller.api.ControllerTouchEvent;

/** Callbacks from the controller service to a registered listener. */
interface IControllerListener {
    int getApiVersion();
    ControllerListenerOptions getOptions();
    void onControllerStateChanged(int controllerId, int controllerState);
    void onControllerRecentered(in ControllerOrientationEvent event);
    void deprecatedOnControllerTouchEvent(in ControllerTouchEvent event);
    void deprecatedOnControllerButtonEvent(in ControllerButtonEvent event);
    boolean deprecatedOnControllerButtonEventV1(in ControllerButtonEvent event);
    void deprecatedOnControllerOrientationEvent(in ControllerOrientationEvent event);
    void deprecatedOnControllerAccelEvent(in ControllerAccelEvent event);
    void deprecatedOnControllerGyroEvent(in ControllerGyroEvent event);
    void onControllerEventPacket(in ControllerEventPacket packet);
    void onControllerEventPacket2(in ControllerEventPacket2 packet);
}
