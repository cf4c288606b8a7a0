// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMImageType,
// the sizes an image element is kept in once sent.
package com.tencent;

public enum TIMImageType {
    Original,
    Large,
    Thumb
}
