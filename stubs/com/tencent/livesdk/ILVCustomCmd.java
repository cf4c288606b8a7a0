// Stand-in for the Tencent live SDK (com.tencent.livesdk, not served by any registry): ILVCustomCmd,
// a custom command (number and text parameter) sent to a user.
package com.tencent.livesdk;

public class ILVCustomCmd extends ILVText<ILVCustomCmd> {
    private int cmd;
    private String param = "";

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param == null ? "" : param;
    }

    @Override
    public String toString() {
        return "ILVCustomCmd{cmd=" + cmd + ", dest=" + getDestId() + ", param=" + param + "}";
    }
}
