package com.evvera.android.utils;

// marker interface without members
public interface UtilsMarker {}
