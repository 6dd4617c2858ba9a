/*
 * Plays 16-bit stereo PCM through a streaming AudioTrack that a dedicated thread feeds. offer()
 * copies each chunk into a three-slot queue; when the queue is full it drops the oldest chunk and
 * counts it, so callers never wait. The thread writes the queued chunks with blocking writes. A
 * failed write, an interrupt or close() ends the thread, which then releases the track.
 */
package gg.almerel.android;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

/** Bounded hardware playback. It never backpressures or blocks network/game data. */
final class AndroidAudioSink implements AutoCloseable {
    final int rate;
    private final AudioTrack track;
    private final ArrayBlockingQueue<short[]> queue=new ArrayBlockingQueue<>(3);
    private volatile boolean running=true;
    volatile long droppedChunks;
    private final Thread thread;

    AndroidAudioSink(int rate){
        this.rate=rate;
        int minimum=AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if(minimum<=0)throw new IllegalStateException("Unsupported native audio rate.");
        // The buffer is at least the platform minimum or about three 1/60-second frames of 4-byte
        // stereo samples, e.g. at 48000 Hz: (800+1)*4*3 = 9612 bytes.
        track=new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(Math.max(minimum,(rate/60+1)*4*3)).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
        // The track is released before throwing, so a half-built track does not keep native
        // resources.
        if(track.getState()!=AudioTrack.STATE_INITIALIZED){track.release();throw new IllegalStateException("Audio output unavailable.");}
        try{track.play();}catch(RuntimeException startup){track.release();throw startup;}
        thread=new Thread(this::consume,"kolo-audio-output"); thread.start();
    }
    void offer(short[] pcm,int count){ if(!running||count<=0)return; short[] copy=Arrays.copyOf(pcm,count); if(!queue.offer(copy)){queue.poll(); droppedChunks++; queue.offer(copy);} }
    /**
     * Non-finite volumes are ignored and others are clamped to 0..1; a released track's
     * IllegalStateException is swallowed.
     */
    boolean isRunning(){return running;} void volume(float value){if(!Float.isFinite(value))return;try{track.setVolume(Math.max(0,Math.min(1,value)));}catch(IllegalStateException ignored){}}
    private void consume(){
        // Writes can be partial, so offset advances until the chunk is done; a zero or negative
        // return stops playback completely.
        try{while(running){short[] chunk=queue.take(); int offset=0; while(running&&offset<chunk.length){int wrote=track.write(chunk,offset,chunk.length-offset,AudioTrack.WRITE_BLOCKING); if(wrote<=0){running=false;break;} offset+=wrote;}}}
        catch(InterruptedException stopping){Thread.currentThread().interrupt();}catch(IllegalStateException ignored){running=false;}
        finally{running=false;try{track.release();}catch(IllegalStateException ignored){}}
    }
    /**
     * The interrupt wakes a consumer blocked in take(), and the consumer's finally block then
     * releases the track.
     */
    @Override public void close(){running=false;queue.clear();try{track.pause();track.flush();}catch(IllegalStateException ignored){}thread.interrupt();}
}
