// Stand-in for the Tencent live SDK (com.tencent.livesdk, not served by any registry):
// ILVChangeRoleRes, the result of a role change (the role taken).
package com.tencent.livesdk;

public class ILVChangeRoleRes {
    private final String role;

    ILVChangeRoleRes(String role) {
        this.role = role;
    }

    @Override
    public String toString() {
        return "ILVChangeRoleRes{" + role + "}";
    }
}
