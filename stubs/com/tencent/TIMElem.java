// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMElem, one
// element of a message; its kinds are the TIM*Elem classes.
package com.tencent;

public abstract class TIMElem {
    private final TIMElemType type;

    protected TIMElem(TIMElemType type) {
        this.type = type;
    }

    public TIMElemType getType() {
        return type;
    }

    /** Called when the message is sent: media elements upload (here: check and register) their file. */
    String upload() {
        return null;
    }
}
