// Stand-in for Tencent MTA stats (com.tencent.stat, not served by any registry): MtaSDkException, the
// error startStatService may declare; the stand-in never throws it.
package com.tencent.stat;

public class MtaSDkException extends Exception {
}
