/*
 * Passes bytes from a writer to a reader through a fixed 102,400-byte heap ByteBuffer that stays
 * in write mode between calls. writeBlocking appends whole chunks and waits on the buffer's
 * monitor while there is no room. read flips the buffer, copies out one fixed-size block, and
 * compacts so the buffer is back in write mode. The AudioBuffer instance guards the space check
 * and the copy, while the inner ByteBuffer carries the wait/notifyAll wake-up after a read frees
 * space. finishWriting calls lock.enable(), which lets read hand out a short final block; reset
 * returns everything to empty for reuse.
 */
package xy.ixbero.vvlive.android.media.music

import android.media.MediaCodec
import app.timing.Flag
import xy.ixbero.android.util.Logger
import java.nio.ByteBuffer

/**
 * Accessor pair for an AudioBuffer; all the buffering logic is in the nested class.
 */
interface AudioBufferHolder {

    fun getBuffer(): AudioBuffer

    fun setBuffer(buffer: AudioBuffer)

    open class AudioBuffer constructor(val bufferInfo: MediaCodec.BufferInfo) {

        // Each writeBlocking chunk must be at most 1024 * 100 = 102,400 bytes, because hasSpace
        // compares it against the total free room.
        private val buffer: ByteBuffer = ByteBuffer.allocate(1024 * 100)

        val isEnabled = false

        var sampleRate: Int = 0

        var channelNum: Int = 0

        var bits: Int = 0

        // Scratch array reused across read calls; its length also decides how far read zero-pads
        // dst.
        private var tempBuffer: ByteArray? = null

        private val lock: Flag
        // Set by the first appendBytes and cleared only by reset; read returns -1 until it is
        // true.
        private var hasData = false
        // Set by read once writing is finished and everything has drained; isOpen exposes its
        // negation.
        private var ended = false

        // Running count of bytes handed out by read, cleared by reset.
        private var totalRead = 0

        init {

            lock = Flag()
        }

        // clear sets position 0 and limit to capacity, and lock.disable() undoes finishWriting so
        // the buffer can be refilled.
        fun reset() {
            hasData = false
            ended = false
            totalRead = 0

            lock.disable()
            buffer.clear()
        }

        // Because the buffer is kept in write mode, this position equals the number of unread
        // bytes stored.
        fun getWritePosition(): Int {
            return buffer.position()
        }

        // Stored bytes sit in the backing array from index 0 up to getWritePosition(); null is
        // returned if array() throws.
        fun getArray(): ByteArray? {
            var b: ByteArray? = null
            try {
                b = buffer.array()
            } catch (e: Exception) {
            }
            return b
        }

        fun hasSpace(minCapacity: Int): Boolean {
            if (isEnabled) {
                if (Logger.isLogEnabled()) {
                    val msg = "buff " + buffer.remaining().toString() + " , " +
                            "need: " + minCapacity + " == " + buffer.position() + ", l: " + buffer.limit()
                    Logger.getDefault().debug(msg)
                }
            }
            // Free room is capacity minus position rather than remaining(). This is valid because
            // clear and compact both leave the limit at capacity.
            return (buffer.capacity() - buffer.position() >= minCapacity)
        }

        // Copies all remaining bytes of buff without checking space or locking itself, so callers
        // check hasSpace first, as writeBlocking does.
        fun appendBytes(buff: ByteBuffer) {
            buffer.put(buff)
            if (!hasData) {
                hasData = true
            }
        }

        // Loops until all of buff fits, waiting up to 50 ms on buffer between tries. Returns
        // without writing once lock.isEnabled() is true.
        fun writeBlocking(buff: ByteBuffer) {
            while (true) {
                var written = false
                // The check and the append run under the instance lock, the same one that read's
                // @Synchronized takes, so a read cannot compact in between.
                synchronized(this) {
                    if (lock.isEnabled()) {
                        return
                    }
                    if (hasSpace(buff.remaining())) {
                        appendBytes(buff)
                        written = true
                    }
                }
                if (written) {
                    break
                }
                // Waits outside the instance lock so read can run; read's notifyAll on buffer
                // wakes this early, otherwise the 50 ms timeout retries.
                synchronized(buffer) { (buffer as java.lang.Object).wait(50) }
                Thread.yield()
            }
        }

        fun hasData(): Boolean {
            return hasData
        }

        fun finishWriting() {
            lock.enable()
        }

        val isOpen: Boolean
            get() = !ended

        // Returns -1 before any data, or when fewer than size bytes remain while lock.isEnabled() is
        // false. Otherwise copies min(size, remain) bytes and zero-pads dst to size: size 4096
        // with 1000 left gives 1000 bytes, then 3096 zeros.
        @Synchronized
        fun read(dst: ByteBuffer, size: Int): Int {
            var read = -1
            if (hasData) {
                val temp = ensureTempBuffer(size)
                // flip exposes the stored bytes [0, position) for reading. The compact below moves
                // any unread tail to the front and restores write mode, so it runs even when
                // nothing was taken.
                buffer.flip()
                val remain = buffer.remaining()
                // Example: size 4096 with 3000 stored and no finish yet skips the copy, and
                // compact keeps all 3000 bytes for a later call.
                if (remain >= size || lock.isEnabled()) {
                    if (isEnabled) {
                        if (Logger.isLogEnabled()) {
                            val msg = "read == buff: " + buffer.position() + ", " +
                                    buffer.limit() + "; " +
                                    "want: " + size +
                                    " -- " + dst.position() + " -- " + dst.limit() + " -- " + dst.capacity() +
                                    ", " +
                                    "remain: " + remain
                            Logger.getDefault().debug(msg)
                        }
                    }
                    // After finishing with nothing left, read becomes 0, so the call returns 0 and
                    // leaves dst untouched.
                    read = Math.min(size, remain)
                    buffer.get(temp, 0, read)
                }
                buffer.compact()
                // Position 0 after compact means every stored byte has been consumed.
                if (lock.isEnabled() && hasData() && buffer.position() == 0) {
                    ended = true
                }
                if (read > 0) {
                    // dst is refilled from index 0 to temp.size and left positioned after the
                    // padding, so it needs capacity of at least size.
                    dst.clear()
                    dst.put(temp, 0, read)
                    if (read < temp.size) {
                        for (i in read until temp.size) {
                            dst.put(0.toByte())
                        }
                    }
                    totalRead += read
                    // Wakes writers parked in writeBlocking now that compact has freed space.
                    synchronized(buffer) { (buffer as java.lang.Object).notifyAll() }
                }
            }
            return read
        }

        // Reuses the cached array only when the size matches; a different size allocates and
        // replaces it.
        fun ensureTempBuffer(size: Int): ByteArray {
            var temp: ByteArray? = tempBuffer
            if (temp == null) {
                temp = ByteArray(size)
                tempBuffer = temp
            } else {
                if (temp.size != size) {
                    temp = ByteArray(size)
                    tempBuffer = temp
                }
            }
            return temp
        }
    }
}
