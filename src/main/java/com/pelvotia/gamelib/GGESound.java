package com.pelvotia.gamelib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Wraps one streaming AudioTrack. If construction fails the track stays null, and every method
 * then does nothing.
 */
public class GGESound 
{
    private AudioTrack mAudioTrack = null;
    private int mMinBufferSize = 0;
    private int mFrameCount = 0;
    private boolean mLoops = false;
    private volatile boolean mIsStopped;
    /** The latest writer thread; each one waits for the one before it, so writes keep their order. */
    private volatile Thread mFillAudioThread = null;

    /**
     * Any channel count other than 2 gives mono, and any bit depth other than 16 gives 8-bit PCM.
     */
    public GGESound( int nSampleRate, int nChannels, int nBitsPerSample, int nBufferSize, boolean bLoops )
    {
        int nChannelConfig = nChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int nFormat = nBitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

        // bLoops is ignored; sounds are always streamed without looping
        mLoops = false;

        // The minimum buffer size is in bytes. It is used both as the track's buffer size and as
        // the chunk size for every write.
        mMinBufferSize = AudioTrack.getMinBufferSize( nSampleRate, nChannelConfig, nFormat );

        // This converts bytes to frames for setLoopPoints by halving only for 16-bit. Stereo is
        // not divided again, so 4096 bytes of 16-bit stereo gives 2048 rather than 1024.
        mFrameCount = mMinBufferSize;

        if ( nBitsPerSample == 16 )
        {
            mFrameCount = mFrameCount / 2;
        }

        // A failed AudioTrack constructor is swallowed here, and mAudioTrack stays null.
        try
        {
            mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 
                                            nSampleRate, 
                                            nChannelConfig, 
                                            nFormat, 
                                            mMinBufferSize, 
                                            AudioTrack.MODE_STREAM );
        }catch( Exception e )
        {

        }
    }

    public void writeSamples( final byte[] audioData, final int nSize )
    {
        if ( mAudioTrack != null )
        {
            if ( !mLoops )
            {
                // Writing blocks until the track accepts data, so the buffer is fed on a separate
                // low-priority thread. Each call starts a new thread, which first waits for the
                // previous one to finish.
                final Thread previous = mFillAudioThread;
                Thread fillAudioThread = new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Thread thread = Thread.currentThread();
                                        thread.setPriority( Thread.MIN_PRIORITY );

                                        try
                                        {
                                            if ( previous != null )
                                            {
                                                previous.join();
                                            }
                                        }catch( InterruptedException e )
                                        {
                                            return;
                                        }

                                        int start = 0;

                                        int size = nSize;
                                        int partSize = 0;

                                        // The loop ends when all bytes are written, when the track
                                        // becomes uninitialized, when a write fails, or when stop,
                                        // pause or release sets mIsStopped.
                                        while ( size > 0 
                                                && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED
                                                && !mIsStopped )
                                        {
                                            // Each write asks for mMinBufferSize bytes from start,
                                            // or for what remains when that is less.
                                            partSize = mAudioTrack.write( audioData, start, Math.min( mMinBufferSize, size ) );

                                            // A negative result is an error code, not a count.
                                            if ( partSize < 0 )
                                            {
                                                break;
                                            }

                                            start += partSize;

                                            size -= partSize;
                                        }

                                        // Once the data of the latest write is fully written, the
                                        // sound counts as stopped, so isPlaying turns false even
                                        // while the tail is still audible.
                                        if ( mFillAudioThread == this
                                                && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED
                                                && !mIsStopped )
                                        {
                                            mIsStopped = true;
                                        }
                                    }
                                };

                mFillAudioThread = fillAudioThread;
                fillAudioThread.start();
            }
            else
            {
                mAudioTrack.write( audioData, 0, mMinBufferSize );
            }
        }
    }

    public void setVolume( float fLeftVolume, float fRightVolume )
    {
        if ( mAudioTrack != null 
                && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
        {   
            mAudioTrack.setStereoVolume( fLeftVolume, fRightVolume );
        }
    }

    public void setPitch( int nPitch )
    {
        if ( mAudioTrack != null )
        {
            mAudioTrack.setPlaybackRate( nPitch );
        }
    }

    public void play()
    {
        if ( mAudioTrack != null 
                && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
        {   
            // This clears the stop flag so that a writer thread started later can run.
            mIsStopped = false;

            if ( mLoops )
            {
                mAudioTrack.setLoopPoints( 0, mFrameCount, -1 );
            }
            else
            {
                mAudioTrack.setLoopPoints( 0, mFrameCount, 0 );
            }

            mAudioTrack.play();
        }
    }

    public void stop()
    {
        mIsStopped = true;

        if ( mAudioTrack != null
                && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
        {   
            mAudioTrack.pause();
        }
    }

    public void pause()
    {
        mIsStopped = true;

        if ( mAudioTrack != null
                && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
        {   
            mAudioTrack.pause();
        }
    }

    public void release()
    {
        mIsStopped = true;

        if ( mAudioTrack != null )
        {
            if ( mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
            {
                // Queued data is flushed before release so nothing buffered plays out.
                mAudioTrack.flush();
                mAudioTrack.pause();
            }
            mAudioTrack.release();
        }
    }

    public boolean isPlaying()
    {
        return mAudioTrack != null 
                && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED
                && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && !mIsStopped;
    }
}
