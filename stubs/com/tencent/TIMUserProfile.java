// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMUserProfile,
// the profile handed to live-message listeners with a sender. Nothing in the app sets profiles, so a
// profile holds the identifier and an empty nickname.
package com.tencent;

public class TIMUserProfile {
    private final String identifier;
    private final String nickName;

    public TIMUserProfile(String identifier) {
        this.identifier = identifier;
        this.nickName = "";
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getNickName() {
        return nickName;
    }

    @Override
    public String toString() {
        return "TIMUserProfile{" + identifier + "}";
    }
}
