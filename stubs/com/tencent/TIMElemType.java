// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMElemType,
// the kind of a message element.
package com.tencent;

public enum TIMElemType {
    Invalid,
    Text,
    Image,
    Sound,
    Custom,
    File,
    GroupTips,
    Face,
    Location,
    GroupSystem,
    GroupReport,
    Video
}
