package com.example.telnoto;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * The sound device stand-in of the tests. Robolectric's own AudioTrack counts every byte written
 * as played, so a track would end as soon as it is loaded; this one plays 16-bit sound at its
 * rate on the looper clock and takes no more than its buffer holds, as a device does.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long writtenFrames;
    private long playedFrames;
    private long lastTick = SystemClock.uptimeMillis();

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int position, int size, int format, boolean blocking) {
        int frameSize = track.getChannelCount() * 2;
        long free = track.getBufferSizeInFrames() - (writtenFrames - getPlaybackHeadPosition());
        long frames = Math.min(size / frameSize, free);
        writtenFrames += frames;
        return (int) frames * frameSize;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            playedFrames = Math.min(writtenFrames, playedFrames + (now - lastTick) * track.getSampleRate() / 1000);
        }
        lastTick = now;
        return (int) playedFrames;
    }
}
