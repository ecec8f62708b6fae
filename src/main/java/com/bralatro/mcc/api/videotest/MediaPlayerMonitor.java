/*
 * Tracks buffering metrics for Android MediaPlayer playback by acting as the player's error, info,
 * prepared, completion and buffering-update listener. init() opens a buffering period, and the
 * player callbacks open and close further periods through the private onBuffering method, whose
 * start timestamp is the only record of whether a period is open. The first period, and any that
 * starts at position 0, counts as initial buffering: its duration and received-byte delta are
 * added to totals kept in the base class. Later periods raise the rebuffer count. Player errors
 * are mapped to code and reason strings stored in the base class.
 */
package com.bralatro.mcc.api.videotest;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.SystemClock;
import android.util.Log;
import android.widget.VideoView;

import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.lang.reflect.Field;

public class MediaPlayerMonitor extends PlayerMonitor implements OnErrorListener, OnInfoListener, OnPreparedListener, OnCompletionListener, OnBufferingUpdateListener
{
	/**
	 * True while the open or next buffering period counts as initial; it starts true so the period
	 * opened by init() is the initial one, and it is cleared when that period closes.
	 */
	private boolean mIsInitialBuffer = true;
	
	/**
	 * Elapsed-realtime milliseconds when the open buffering period began, or 0 when none is open;
	 * onBuffering and isBuffering treat 0 as the closed marker.
	 */
	private long mStartBufferingTime = 0;
	/**
	 * Received-byte counter read when an initial period opened, subtracted when it closes and in
	 * onBufferingUpdate.
	 */
	private long mDownloadStartAmount = 0;
		
	/**
	 * Width, then height, filled in by onPrepared.
	 */
	private int[] mVideoResolution = new int[2];

    /**
     * Read and written by the overrides below instead of the base class field; the base reset()
     * still clears it through the overridden setResolution.
     */
    private int mResolution = 0;

    public MediaPlayerMonitor()
    {
        super();
    }
    	
	@Override
	public void reset() 
	{
		super.reset();
		// Back to true so the next init() measures a fresh initial buffer.
		mIsInitialBuffer = true;
		mStartBufferingTime = 0;
		mDownloadStartAmount = 0;
        mResolution = 0;
	}

    @Override
    public void setResolution(int resolution)
    {
        mResolution = resolution;
    }

    @Override
    public int getResolution()
    {
        return mResolution;
    }

	/**
	 * Opens the first buffering period; calling it before playback starts lets onPrepared close it
	 * as the initial buffer.
	 */
	public void init()
	{
		onBuffering(true);
	}
	
	/**
	 * Closes any open buffering period and does nothing when none is open.
	 */
	public void playbackStopped()
	{
		onBuffering(false);
	}
	
	/* MediaPlayer Callbacks */
	
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		logDebug(getClass().getName(),"onCompletion");
		playbackStopped();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		logError(getClass().getName(),"onError: " + what + " extra=" + extra);
		
		// Defaults kept when extra matches none of the constants below; the what argument is only
		// logged.
		String errorCode = "videostreamv2_unknown_error";
		String errorReason = "Unknown Error";
		
		if (extra == MediaPlayer.MEDIA_ERROR_IO)
		{
			errorReason = "Network error";
			errorCode = "videostreamv2_network_error";
		}
		else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
		{
			errorReason = "Unsupported format";
			errorCode = "videostreamv2_unsupported_format";
		}
		else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED)
		{
			errorReason = "Stream corrupt";
			errorCode = "videostreamv2_stream_corrupt";
		}
		else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
		{
			errorReason = "Connection timeout";
			errorCode = "videostreamv2_connection_timeout";
		}
		else if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
		{
			errorReason = "Server died";
			errorCode = "videostreamv2_server_died";
		}
		else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
		{
			errorReason = "Invalid video";
			errorCode = "videostreamv2_invalid_video";
		}
		
		setErrorCode(errorCode);
		setErrorReason(errorReason);
		// Ends any open buffering period so its time still counts toward the totals.
		playbackStopped();
		// Returning false tells MediaPlayer the error was not handled, so it calls its completion
		// listener; if that is this object, the second playbackStopped finds no open period and
		// does nothing.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) 
	{
		logDebug(getClass().getName(),"onInfo: " + what + " extra=" + extra);
		
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				
				logInfo(getClass().getName(),"MediaPlayer.MEDIA_INFO_BUFFERING_START: " + extra);
				// Buffering at the start of playback (position 0) counts towards the initial buffer
				if (mp.getCurrentPosition() == 0) 
				{
					// Setting the flag before onBuffering(true) makes this period take a byte
					// snapshot instead of raising the rebuffer count.
					mIsInitialBuffer = true;
					logInfo(getClass().getName(),"Additional initial buffer");
				}
				// Ignored if a period is already open, so a repeated BUFFERING_START neither
				// restarts the timer nor counts twice.
				onBuffering(true);
				break;
				
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				
				logInfo(getClass().getName(),"MediaPlayer.MEDIA_INFO_BUFFERING_END: " + extra);
				onBuffering(false);
				break;
				
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				logInfo(getClass().getName(),"MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: " + extra);
				break;
				
			default:
				break;
		}
		
		return false;
	}
	
	private void onBuffering(boolean buffering)
	{
		long end = SystemClock.elapsedRealtime();

		// Only a closed-to-open or open-to-closed change acts; e.g. opening at 1,000 ms and
		// closing at 1,800 ms adds 800 ms to total buffering, and also to initial buffering time
		// when the period was initial.
		if ((mStartBufferingTime == 0) && buffering)
		{
			logInfo(getClass().getName(),"onBuffering:" + buffering);
			
			if (mIsInitialBuffer)
			{
				long[] uidTrafficRxTxBytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());

                // Element 0 is replaced with the getTotalRxBytes value, so byte deltas are taken
                // on that counter, not on the per-uid value returned above.
                uidTrafficRxTxBytes[0] = BralatroTrafficStats.getTotalRxBytes();

				mDownloadStartAmount = uidTrafficRxTxBytes[0];
				logInfo(getClass().getName(),"StartDataCounter (" + android.os.Process.myUid() + "):" + mDownloadStartAmount);
			}
			else
			{
				// Each non-initial period counts as one rebuffer, charged when it opens.
				setRebufferCount(getRebufferCount() + 1);
			}
			
			mStartBufferingTime = end;
		}
		else if ((mStartBufferingTime > 0) && !buffering)
		{
			logInfo(getClass().getName(),"onBuffering:" + buffering);
			
			if (mIsInitialBuffer)
			{
				mIsInitialBuffer = false;
		
				// Added, not assigned, so an extra initial period at position 0 accumulates onto
				// the first.
				setInitialBufferingTime(getInitialBufferingTime() + (end - mStartBufferingTime));
				
				long[] uidTrafficRxTxBytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());

                uidTrafficRxTxBytes[0] = BralatroTrafficStats.getTotalRxBytes();

				// Bytes received between open and close; e.g. a counter of 5,000,000 at open and
				// 5,400,000 at close adds 400,000.
				setInitialBufferSize(getInitialBufferSize() + (uidTrafficRxTxBytes[0] - mDownloadStartAmount));
				logInfo(getClass().getName(),"EndDataCounter (" + android.os.Process.myUid() + "):" + uidTrafficRxTxBytes[0]);
				
				logInfo(getClass().getName(),"Initial Buffer: " + getInitialBufferSize() + " bytes in " + getInitialBufferingTime() + " ms");
			}
			
			setTotalBufferingTime(getTotalBufferingTime() + (end - mStartBufferingTime));
	
			// Back to the closed marker so the next open is accepted.
			mStartBufferingTime = 0;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Closes the period init() opened, so initial buffering spans from init() to preparation.
		onBuffering(false);
		mVideoResolution[0] = mp.getVideoWidth();
		mVideoResolution[1] = mp.getVideoHeight();
		logInfo(getClass().getName(),"onPrepared: " + mVideoResolution[0] + "x" + mVideoResolution[1]);		
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percentWritten)
	{
		// Only logs; the delta is measured from the latest initial-period snapshot, and nothing is
		// stored.
		if (percentWritten >= 100)
		{
			long[] uidTrafficRxTxBytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());

            uidTrafficRxTxBytes[0] = BralatroTrafficStats.getTotalRxBytes();

			long endDownloadAmount = uidTrafficRxTxBytes[0];
			logInfo(getClass().getName(),"FinalDataCounter:" + endDownloadAmount);
			logInfo(getClass().getName(),"onBufferingUpdate: buffer 100% (" + (endDownloadAmount - mDownloadStartAmount) + "bytes)");
		}		
	}
	
	public boolean isBuffering()
	{
		return (mStartBufferingTime > 0);
	}

    /**
     * Reads the private mMediaPlayer field by reflection. getDeclaredField looks only at the
     * runtime class itself, so for a VideoView subclass, a missing field or a non-MediaPlayer
     * value, null is returned and any exception is logged.
     */
    public static final MediaPlayer getMediaPlayer(VideoView videoView)
    {
        MediaPlayer mediaPlayer = null;
        try
        {
            Field f = videoView.getClass().getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            Object o = f.get(videoView);
            if (o instanceof MediaPlayer) mediaPlayer = ((MediaPlayer)o);
        }
		catch (Exception e)
		{
			Log.e("MediaPlayerMonitor",e.toString(),e);
		}
        return mediaPlayer;
    }
}
