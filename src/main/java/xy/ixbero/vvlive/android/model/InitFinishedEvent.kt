/*
 * A marker class with no fields; only its type carries meaning.
 */
package xy.ixbero.vvlive.android.model

class InitFinishedEvent       //之前的初始化完成
