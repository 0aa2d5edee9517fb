package com.renravio.mirageapi.model;

parcelable ControllerState;
