package com.renravio.mirageapi.model;

parcelable Vector3;
