/*
 * An immutable boolean wrapper that defaults to true, unlike FlagHolder, which defaults to false.
 */
package xy.ixbero.vvlive.android.model

class EnabledFlagHolder(val enabled: Boolean = true)
