package com.ixtevex.spw;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlJniBridge;

/**
 * The device and app facts the game asks for, as the engine's configuration computed them.
 */
public class PlatformInfo {
    private final MurlActivityBase activity;

    public PlatformInfo(MurlActivityBase activity) {
        this.activity = activity;
    }

    /** The hashed device id (MurlConfiguration's unique device id). */
    public String GetDeviceIdentifier() {
        return activity.m_murlPlatform.configuration.mUniqueDeviceId;
    }

    /** The app's version name. */
    public String GetBundleVersionString() {
        return activity.m_murlPlatform.configuration.mAppVersionName;
    }

    /** The Android release, e.g. "15". */
    public String GetPlatformVersionString() {
        return activity.m_murlPlatform.configuration.mSystemVersionName;
    }

    /** The boot time in seconds since the epoch. */
    public String GetBootTimestamp() {
        return MurlJniBridge.GetBootTimeSeconds();
    }
}
