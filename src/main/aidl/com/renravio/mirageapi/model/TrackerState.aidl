package com.renravio.mirageapi.model;

parcelable TrackerState;
