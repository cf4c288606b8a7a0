/*
 * Key wraps a single string and exposes it unchanged as value.
 */
package xy.ixbero.android.base.app

interface Keys {

    class Key(
        str: String
    ) {
        val value: String = str
    }

}
