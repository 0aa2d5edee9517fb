package com.beldetia.vr.vrcore.controller.api;

parcelable ControllerListenerOptions;
