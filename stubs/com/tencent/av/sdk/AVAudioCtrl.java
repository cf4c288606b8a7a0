// Stand-in for the Tencent AV SDK (com.tencent.av.sdk, not served by any registry): AVAudioCtrl. It
// keeps the audio state the app sets (mic on/off, speaker or earpiece output, audio-data callbacks,
// formats and volumes) but moves no audio, so the callbacks never receive frames.
package com.tencent.av.sdk;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class AVAudioCtrl {

    public interface RegistAudioDataCompleteCallbackWithByteBuffer {
        int onComplete(AudioFrameWithByteBuffer frame, int flag);
    }

    public static class AudioFrameWithByteBuffer {
        public ByteBuffer data;
        public int dataLen;
        public String identifier;
        public int sampleRate;
        public int channelNum;
        public int bits;
        public long timeStamp;
        public int srcTye;
    }

    public static class AudioFrameDesc {
        public int sampleRate;
        public int channelNum;
        public int bits;
        public int srcTye;
    }

    private int micState;
    private int outputMode = 1;
    private final Map<Integer, RegistAudioDataCompleteCallbackWithByteBuffer> callbacks = new HashMap<>();
    private final Map<Integer, AudioFrameDesc> formats = new HashMap<>();
    private final Map<Integer, Float> volumes = new HashMap<>();

    /** 1 while the mic is on, else 0. */
    public synchronized int getMicState() {
        return micState;
    }

    /** Stand-in plumbing: the room manager switches the mic here. */
    public synchronized int enableMic(boolean enable) {
        micState = enable ? 1 : 0;
        return 0;
    }

    /** 1 speaker, 0 earpiece. */
    public synchronized boolean setAudioOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public synchronized int registAudioDataCallbackWithByteBuffer(int srcType,
            RegistAudioDataCompleteCallbackWithByteBuffer callback) {
        callbacks.put(srcType, callback);
        return 0;
    }

    public synchronized int unregistAudioDataCallback(int srcType) {
        callbacks.remove(srcType);
        return 0;
    }

    public synchronized int unregistAudioDataCallbackAll() {
        callbacks.clear();
        return 0;
    }

    public synchronized int setAudioDataFormat(int srcType, AudioFrameDesc desc) {
        formats.put(srcType, desc);
        return 0;
    }

    /** 0..1 (and more for gain); 1 when never set. */
    public synchronized float getAudioDataVolume(int srcType) {
        Float v = volumes.get(srcType);
        return v == null ? 1f : v;
    }

    public synchronized int setAudioDataVolume(int srcType, float volume) {
        volumes.put(srcType, volume);
        return 0;
    }

    /** The volume in decibels (0 for volume 1; silence gives -100). */
    public synchronized int GetAudioDataDBVolume(int srcType) {
        float v = getAudioDataVolume(srcType);
        return v <= 0 ? -100 : (int) Math.round(20 * Math.log10(v));
    }
}
