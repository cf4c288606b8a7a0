// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMLogLevel.
package com.tencent;

public enum TIMLogLevel {
    WARN
}
