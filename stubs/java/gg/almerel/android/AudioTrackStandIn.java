package gg.almerel.android;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the device's 16-bit audio output, which Robolectric's AudioTrack lacks (it takes
 * bytes only, and a short[] write answers 0). A test names it in @Config(shadows = …): each
 * write goes on as the same samples in bytes, to Robolectric's own byte path and its listeners.
 */
@Implements(AudioTrack.class)
public class AudioTrackStandIn extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        int wrote = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
        return wrote < 0 ? wrote : wrote / 2;
    }
}
