// Stand-in for the Tencent live SDK (com.tencent.livesdk, not served by any registry): ILVText, the
// base of live messages: where a message goes (type and destination id).
package com.tencent.livesdk;

public class ILVText<T extends ILVText<T>> {
    public enum ILVTextType {
        eC2CMsg
    }

    private ILVTextType type = ILVTextType.eC2CMsg;
    private String destId = "";

    public ILVTextType getType() {
        return type;
    }

    public void setType(ILVTextType type) {
        this.type = type;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId == null ? "" : destId;
    }
}
