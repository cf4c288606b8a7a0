/*
 * An exception type that carries a message and its cause.
 */
package xy.ixbero.vvlive.android.service

class NoCrashCaughtException(message: String, cause: Throwable) :
    Exception(message, cause)
