// Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk, not served by any registry): ILiveLog.
// The stand-in writes no log; the level is only kept.
package com.tencent.ilivesdk.core;

public class ILiveLog {
    public enum TILVBLogLevel {
        OFF
    }

    private static TILVBLogLevel level;

    public static void setLogLevel(TILVBLogLevel logLevel) {
        level = logLevel;
    }
}
