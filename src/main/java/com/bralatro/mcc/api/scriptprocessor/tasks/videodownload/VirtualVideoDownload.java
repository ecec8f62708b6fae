package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

/**
 * A simulated player at one resolution, fed with the bytes of a real download. It plays the
 * content at its bitrate once MINIMUM_BUFFER_DURATION of video is buffered, stops (rebuffers)
 * whenever playback catches up with the download, and resumes once that much is buffered again.
 * All times are SystemClock.elapsedRealtime() values in ms.
 */
public class VirtualVideoDownload
{
	/**
	 * Video, in ms of playback, buffered before playing starts and before it resumes after a stall.
	 */
	public static final long MINIMUM_BUFFER_DURATION = 2000;

	private int mResolution;
	private int mBitrate;					//bits per second

	private long mRequestTime = 0;
	private long mFirstByteTime = 0;
	private long mBytes = 0;
	private boolean mStarted = false;
	private boolean mFinished = false;

	private boolean mPlaying = false;
	private long mPlayedDuration = 0;		//ms of video played up to mPlayClock
	private long mPlayClock = 0;
	private boolean mRebuffering = false;
	private long mRebufferStartTime = 0;

	private long mPlayStartTime = 0;
	private long mMinimumBufferTime = 0;
	private int mRebufferCount = 0;
	private long mRebufferingDuration = 0;

	public VirtualVideoDownload(int resolution, int bitrate)
	{
		mResolution = resolution;
		mBitrate = bitrate;
	}

	/**
	 * Starts a fresh attempt from the time the request was made, forgetting any earlier one.
	 */
	public synchronized void init(long requestTime)
	{
		mRequestTime = requestTime;
		mFirstByteTime = 0;
		mBytes = 0;
		mStarted = false;
		mFinished = false;
		mPlaying = false;
		mPlayedDuration = 0;
		mPlayClock = 0;
		mRebuffering = false;
		mRebufferStartTime = 0;
		mPlayStartTime = 0;
		mMinimumBufferTime = 0;
		mRebufferCount = 0;
		mRebufferingDuration = 0;
	}

	public synchronized boolean hasStarted()
	{
		return mStarted;
	}

	/**
	 * Called when the response stream is available; data can flow from then on.
	 */
	public synchronized void start(long firstByteTime)
	{
		mStarted = true;
		mFirstByteTime = firstByteTime;
	}

	/**
	 * Feeds bytes that have just arrived. Playback up to now is worked out first, so a stall that
	 * began between two reads is dated when the buffer ran empty, not when the next bytes came.
	 */
	public synchronized void update(int bytes, long time)
	{
		if (!mStarted || mFinished)
		{
			return;
		}

		play(time);
		mBytes += bytes;

		if (!mPlaying && (bufferedDuration() - mPlayedDuration) >= MINIMUM_BUFFER_DURATION)
		{
			if (mRebuffering)
			{
				mRebufferingDuration += time - mRebufferStartTime;
				mRebuffering = false;
			}
			else
			{
				mPlayStartTime = time - mRequestTime;
				mMinimumBufferTime = time - mFirstByteTime;
			}
			mPlaying = true;
			mPlayClock = time;
		}
	}

	public synchronized boolean hasFinished()
	{
		return mFinished;
	}

	/**
	 * Ends the simulation; a stall still open at this time counts up to it.
	 */
	public synchronized void finish(long time)
	{
		if (mFinished)
		{
			return;
		}

		if (mStarted)
		{
			play(time);
		}

		if (mRebuffering)
		{
			mRebufferingDuration += time - mRebufferStartTime;
			mRebuffering = false;
		}
		mPlaying = false;
		mFinished = true;
	}

	/**
	 * Advances playback to the given time, stopping where the downloaded video runs out.
	 */
	private void play(long time)
	{
		if (mPlaying)
		{
			long played = mPlayedDuration + (time - mPlayClock);
			long buffered = bufferedDuration();
			if (played > buffered)
			{
				mPlaying = false;
				mRebuffering = true;
				mRebufferCount++;
				mRebufferStartTime = time - (played - buffered);
				mPlayedDuration = buffered;
			}
			else
			{
				mPlayedDuration = played;
			}
			mPlayClock = time;
		}
	}

	/**
	 * ms of video in the bytes downloaded so far.
	 */
	private long bufferedDuration()
	{
		return mBytes * 8000 / mBitrate;
	}

	public int getResolution()
	{
		return mResolution;
	}

	/**
	 * ms from the request until playing started, 0 if it never did.
	 */
	public synchronized long getPlayStartTime()
	{
		return mPlayStartTime;
	}

	/**
	 * ms from the first byte until the start buffer was full, 0 if it never was.
	 */
	public synchronized long getMinimumBufferTime()
	{
		return mMinimumBufferTime;
	}

	public synchronized int getRebufferCount()
	{
		return mRebufferCount;
	}

	public synchronized long getRebufferingDuration()
	{
		return mRebufferingDuration;
	}
}
