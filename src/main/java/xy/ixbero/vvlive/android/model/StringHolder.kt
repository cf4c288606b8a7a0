/*
 * Wraps a nullable string that is kept private, so it cannot be read from outside.
 */
package xy.ixbero.vvlive.android.model

class StringHolder(private val value: String?)
