package xy.ixbero.vvlive.android.media.music;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

@SuppressWarnings("JavaDoc")
public class AudioDecoder{
    /**
     * Static, so every AudioDecoder reuses this one instance for DRM sample info.
     */
    static MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
    private OutputFormatListener formatListener = null;
    private OutputBufferListener outputListener;
    private Handler callbackHandler;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo[] bufferInfos;
    /**
     * Holds indices only drain adds, so input can be queued only after peekOutput or releaseOutput
     * has run.
     */
    private Queue<Integer> availableInputIndices;
    private Queue<Integer> pendingOutputIndices;

    private AudioDecoder(MediaCodec c) {
        codec = c;
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfos = new MediaCodec.BufferInfo[outputBuffers.length];
        availableInputIndices = new ArrayDeque<>(outputBuffers.length);
        pendingOutputIndices = new ArrayDeque<>(inputBuffers.length);
    }

    /**
     * After this codec is null, so any later call on this decoder throws NullPointerException.
     */
    public void release() {
        codec.stop();
        codec.release();
        codec = null;
        callbackHandler = null;
    }

    public OutputBufferListener getOutputListener() {
        return outputListener;
    }

    public void setOutputListener(OutputBufferListener l) {
        outputListener = l;
    }

    /**
     * Creates a new AudioDecoder for decoding the given format.
     *
     * @param format
     *            the format of the media. get it from extractor
     * @return null if the format is not an audio format, or an audio decoder instance
     * @throws IOException
     *             if creating the codec fails
     */
    public static AudioDecoder create(MediaFormat format) throws IOException {

        // Returns null when the MIME type does not contain "audio/". The decoder is configured
        // with no surface, no crypto and flags 0.
        MediaCodec c = null;
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime.contains("audio/")) {
            c = MediaCodec.createDecoderByType(mime);
            c.configure(format, null, null, 0);
        }
        return c != null ? new AudioDecoder(c) : null;
    }

    /**
     * send input to decoder, from an extractor.
     *
     * @param input the extractor to read the sample from
     * @param drmProtected set to true if the data source is encrypted using DRM scheme
     * @param presentationTimeUs presentation timesUs in MicroSecond
     * @param inputFlags see {@link MediaCodec}
     * @return false if not input enqueued
     */
    public boolean queueInput(MediaExtractor input, boolean drmProtected, long presentationTimeUs,
                              int inputFlags) {
        // Returns false without reading when no input index is free.
        boolean result = false;
        if (!availableInputIndices.isEmpty()) {
            int inputIdx = availableInputIndices.remove();
            int size = input.readSampleData(inputBuffers[inputIdx], 0);
            // A size of 0 or less means the extractor has no sample left, so end of stream is
            // flagged.
            if (size <= 0) {
                size = 0;
                inputFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }

            if (!drmProtected) {
                codec.queueInputBuffer(inputIdx, 0, size, presentationTimeUs, inputFlags);

            } else {
                // Crypto info is read from the extractor's current sample.
                input.getSampleCryptoInfo(cryptoInfo);
                codec.queueSecureInputBuffer(inputIdx, 0, cryptoInfo, presentationTimeUs, inputFlags);
            }

            result = true;
        }

        return result;
    }

    /**
     * Copies the head output's info into bufferInfo without removing it. The same buffer stays at
     * the head until releaseOutput.
     */
    public boolean peekOutput(MediaCodec.BufferInfo bufferInfo) {
        // poll for states of decoder first.
        drain();

        boolean result = false;
        if (!pendingOutputIndices.isEmpty()) {
            int idx = pendingOutputIndices.peek();
            MediaCodec.BufferInfo info = bufferInfos[idx];
            bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            result = true;
        }
        return result;
    }

    /**
     * release current output,recycle it for next input
     *
     * @param render
     *            will {@link OutputBufferListener} be called
     */
    public void releaseOutput(boolean render) {
        // poll for states of decoder first .
        drain();

        if (!pendingOutputIndices.isEmpty()) {
            int idx = pendingOutputIndices.remove();
            if (render && outputListener != null) {
                ByteBuffer buf = outputBuffers[idx];
                MediaCodec.BufferInfo info = bufferInfos[idx];
                // Runs before releaseOutputBuffer, while buf still holds this output. Once the
                // buffer goes back to the codec its contents may be overwritten.
                outputListener.onOutputBuffer(this, info, buf);
            }
            codec.releaseOutputBuffer(idx, render);
        }
    }

    /**
     * Timeouts are 0, so this never blocks. It gathers every input and output index the codec has
     * ready right now.
     */
    private void drain() {
        // handle input first
        for (;;) {
            int idx = codec.dequeueInputBuffer(0);
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            availableInputIndices.add(idx);
        }

        // handle output
        for (;;) {
            // A new BufferInfo on each pass, because each one is kept in bufferInfos and reusing
            // one would let later outputs overwrite earlier entries.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int idx = codec.dequeueOutputBuffer(bufferInfo, 0);
            switch (idx) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    if (formatListener != null) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                formatListener.onOutputFormatChanged(AudioDecoder.this, codec.getOutputFormat());
                            }
                        });
                    }
                    break;
                // The buffer arrays are fetched again, and any indices still pending are kept
                // along with their infos.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = codec.getOutputBuffers();
                    bufferInfos = Arrays.copyOf(bufferInfos, outputBuffers.length);
                    break;
                default:
                    if (idx >= 0) {
                        bufferInfos[idx] = bufferInfo;
                        pendingOutputIndices.add(idx);
                    } else {
                        // Any other negative status is treated as fatal.
                        throw new IllegalStateException("Unknown status from dequeueOutputBuffer");
                    }
                    break;
            }
        }
    }

    /**
     * receives the output buffer being released by
     * {@link AudioDecoder#releaseOutput(boolean)} when it is rendered. the listener is called
     * in the thread that calls releaseOutput.
     */
    public interface OutputBufferListener {
        void onOutputBuffer(AudioDecoder  decoder, MediaCodec.BufferInfo info,
                            ByteBuffer buffer);
    }

    /**
     * listen for outputFormat changed event .the listener is posted to the callback handler.
     */
    public interface OutputFormatListener {
        void onOutputFormatChanged(AudioDecoder decoder, MediaFormat format);
    }

}
