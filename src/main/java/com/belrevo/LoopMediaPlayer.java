package com.belrevo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;

import java.io.File;

/**
 * Gapless looping: a second player is prepared and chained with setNextMediaPlayer, then swapped
 * in on each completion.
 */
public class LoopMediaPlayer {
	private static final String TAG = "LoopMediaPlayer";

    private Context mContext = null;
	private int mResId = 0;
    private int mCounter = 1;
    private AssetFileDescriptor mAfd = null;
    private File mFile = null;

    private MediaPlayer mCurrentPlayer = null;
    private MediaPlayer mNextPlayer = null;

    /**
     * Each completed playback decrements this; a value of zero or below never reaches zero by
     * decrement, so it loops on.
     */
    private int mLoops = 10000;    //make it long play
    private float mVolume = 1f;

	/**
	 * Raw-resource source; used when neither mAfd nor mFile is set.
	 */
	private LoopMediaPlayer(Context context, int resId) {
        mContext = context;
        mResId = resId;

        // Create the first MediaPlayer: MediaPlayer.create returns it prepared, so it starts at
        // once.
        mCurrentPlayer = MediaPlayer.create(context, resId);
        mCurrentPlayer.setLooping(false);
        mCurrentPlayer.start();
        mCurrentPlayer.setOnCompletionListener(onCompletionListener);
        createNextMediaPlayer();
    }

    public LoopMediaPlayer(Context context, AssetFileDescriptor afd) {
        mAfd = afd;
        mContext = context;

        try {
            // asynchronous MediaPlayer
            mCurrentPlayer = new MediaPlayer();
            mCurrentPlayer.setLooping(false);
            mCurrentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The prepared listener is set after prepareAsync; playback relies on preparation not
            // finishing first.
            mCurrentPlayer.prepareAsync(); // prepare async to not block main thread
            mCurrentPlayer.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mCurrentPlayer.start();
                    mCurrentPlayer.setOnCompletionListener(onCompletionListener);
                    createNextMediaPlayer();
                }
            });
        } catch (final Exception e) {
            // A setup failure is logged and passed on, so no caller holds a player that cannot play.
            Log.e("media", e.getLocalizedMessage());
            throw new RuntimeException(e);
        }

    }

    /**
     * loops gives how many times the file plays before the end-of-sound notifications are sent.
     */
    public LoopMediaPlayer(Context context, File file, int loops) {
        mContext = context;
        mFile = file;
        mLoops = loops;
        mVolume = 1f;

        try {
            // asynchronous MediaPlayer
            mCurrentPlayer = new MediaPlayer();
            mCurrentPlayer.setLooping(false);
            mCurrentPlayer.setDataSource(file.getAbsolutePath());
            mCurrentPlayer.prepareAsync(); // prepare async to not block main thread
            mCurrentPlayer.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mCurrentPlayer.start();
                    mCurrentPlayer.setOnCompletionListener(onCompletionListener);
                    createNextMediaPlayer();
                }
            });
        } catch (final Exception e) {
            Log.e("media", e.getLocalizedMessage());
            throw new RuntimeException(e);
        }

    }

	public static LoopMediaPlayer create(Context context, int resId) {
		return new LoopMediaPlayer(context, resId);
	}
	
	/**
	 * Creates the next MediaPlayer
	 */
	private void createNextMediaPlayer() {

	    try {

            if (mAfd != null) {
                mNextPlayer = new MediaPlayer();
                mNextPlayer.setDataSource(mAfd.getFileDescriptor(), mAfd.getStartOffset(), mAfd.getLength());
                mNextPlayer.prepareAsync();
                mNextPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Chaining only after the next player is prepared lets the platform switch
                    // without a gap.
                    mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
                    // Reapplies the stored volume so a fresh player matches the current level.
                    mNextPlayer.setVolume(mVolume, mVolume);
                }

            });
            } else if (mFile != null) {
                mNextPlayer = new MediaPlayer();
                mNextPlayer.setDataSource(mFile.getAbsolutePath());
                mNextPlayer.prepareAsync();
                mNextPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        try {
                            mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
                            mNextPlayer.setVolume(mVolume, mVolume);
                        } catch (Exception e) {
                        }
                    }

                });
            }
            else {
                // create returns a prepared player, so it is chained at once.
                mNextPlayer = MediaPlayer.create(mContext, mResId);
                mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
                mNextPlayer.setVolume(mVolume, mVolume);
            }
        } catch (final Exception e) {
        }
	}
	
	/**
	 * @see android.media.MediaPlayer#isPlaying()
	 * @throws IllegalStateException
	 */
	public boolean isPlaying() throws IllegalStateException {
        return mCurrentPlayer.isPlaying();
    }

	public void setVolume(float volume) {
        mVolume = volume;

        // mNextPlayer may still be null or released; failures are swallowed after mVolume is
        // stored.
        try {
            mCurrentPlayer.setVolume(volume, volume);
            mNextPlayer.setVolume(volume, volume);
        } catch (Exception e) {
        }
	}

    public float getVolume() {
        return mVolume;
    }

	/**
	 * @see android.media.MediaPlayer#start()
	 * @throws IllegalStateException
	 */
	public void start() throws IllegalStateException {
        mCurrentPlayer.start();
	}
	
	/**
	 * @see android.media.MediaPlayer#stop()
	 * @throws IllegalStateException
	 */
	public void stop() throws IllegalStateException {
        mCurrentPlayer.stop();
	}
	
	/**
	 * @see android.media.MediaPlayer#pause()
	 * @throws IllegalStateException
	 */
	public void pause() throws IllegalStateException {
        mCurrentPlayer.pause();
	}
	
	/**
	 * @see android.media.MediaPlayer#release()
	 */
	public void release() {
		// mNextPlayer is created only once the first player is prepared.
		mCurrentPlayer.release();
        if (mNextPlayer != null) mNextPlayer.release();
	}

	/**
	 * @see android.media.MediaPlayer#reset()
	 */
	public void reset() {
        mCurrentPlayer.reset();
	}

	/**
	 * The Callback that is called when the current MediaPlayer has completed
	 * playing.
	 */
	private final OnCompletionListener onCompletionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {

            // Counted before anything else so the last playback ends the loop instead of chaining
            // again.
            mLoops -= 1;

            // The finished player is released here; mCurrentPlayer is moved off it below.
            mp.release();

            // Only exactly zero stops; the already chained next player is then silenced instead of
            // left running.
            if (mLoops == 0) {

                // The silenced next player becomes current, so isPlaying, stop and pause still work.
                mCurrentPlayer = mNextPlayer;
                try {
                    mNextPlayer.reset();
                    mNextPlayer.pause();
                    mNextPlayer.stop();
                } catch (Exception e) {
                    // do nothing
                }

                // Report that the sleep sound has finished:
                Log.i("sc24", "SendSleepSoundStatusUpdate false");
                // These notify the native side that the sleep sound ended and its fade-out is no
                // longer needed.
                NativeTasks.SendSleepSoundStatusUpdate(false);
                NativeTasks.onSleepSoundFinished();
                NativeTasks.RemoveSleepSoundFadeOut();
                return;
            }

            // The chained player is already playing; it becomes current and gets the listener so
            // the next completion is counted.
            mCurrentPlayer = mNextPlayer;
            mCurrentPlayer.setOnCompletionListener(onCompletionListener);
            // Prepares the following player for chaining onto the new current one.
            createNextMediaPlayer();
		}
	};
}
