/*
 * Runs a download, an upload and a ping subtask one after another as a single test, acting as the
 * listener of all three. mCurrentTestTask marks which subtask is running. Each completion, error
 * or timeout callback stores that subtask's result in mResults and then calls startNextTest, which
 * picks the next subtask from mCurrentTestTask and mDoPingFirst. An optional delay between
 * subtasks goes through mDelayHandler, so cancelTask can drop it. Events for the optional
 * SpeedTestTaskListener are always posted to the main looper, while the parent TestTaskListener is
 * called on the current thread.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.tools.BralatroTools;

public class SpeedTestTask extends TestTask implements TestTaskListener {

	private SpeedTest mSpeedTest;
	
	private DownloadTestTask mDownloadTestTask;
	private UploadTestTask mUploadTestTask;
	private PingTestTask mPingTestTask;
	
	/**
	 * Null before the first subtest and after finish or cancel; callbacks compare against it by
	 * identity to ignore events from any other task.
	 */
	private TestTask mCurrentTestTask;
	
	private SpeedTestResult mResults;
	
	private Context mContext;
	
	/**
	 * When true, a subtest error or timeout ends the whole run and is reported to the parent
	 * listener instead of starting the next subtest.
	 */
	private boolean mStopOnErrors;
	private boolean mDoPingFirst;
	
	/**
	 * Gap in milliseconds between subtests, applied only when it is between 1 and 9999; any other
	 * value starts the next subtest at once.
	 */
	private long mTaskDelay;
	
	/**
	 * One shared handler, so that cancelTask can remove every pending delayed start with a single
	 * call.
	 */
	private final Handler mDelayHandler = new Handler(Looper.getMainLooper());
	
	private SpeedTestTaskListener mTaskListener;
	
	/**
	 * The test must be a SpeedTest or the cast throws ClassCastException. Each subtask gets this
	 * object as its listener, so all of their events come back through the callbacks below.
	 */
	public SpeedTestTask(BaseTest test, TestTaskListener listener, Context con) {
		super(test, listener);
		
		mCurrentTestTask = null;
		
		mStopOnErrors = false;
		mTaskListener = null;
		mDoPingFirst = false;
		mTaskDelay = 0;
		this.mContext = con;
		
		mSpeedTest = (SpeedTest) test;
		
		mDownloadTestTask = new DownloadTestTask(mSpeedTest.getDownloadTest(), this, mContext);
		mUploadTestTask = new UploadTestTask(mSpeedTest.getUploadTest(), this, mContext);
		mPingTestTask = new PingTestTask(mSpeedTest.getPingTest(), this);
	}
	
	public void setTaskListener(SpeedTestTaskListener listener) {
		mTaskListener = listener;
	}
	
	public void setStopOnErrors(boolean v) {
		mStopOnErrors = v;
	}
	
	public void setDoPingFirst(boolean v) {
		mDoPingFirst = v;
	}
	
	public void setTaskDelay(long delay) {
		mTaskDelay = delay;
	}
	
	/**
	 * Passes the flag on to all three subtasks so their progress events reach taskProgressUpdated
	 * and can be forwarded.
	 */
	public void setPostProgressUpdates(boolean v) {
		super.setPostProgressUpdates(v);
		mDownloadTestTask.setPostProgressUpdates(v);
		mUploadTestTask.setPostProgressUpdates(v);
		mPingTestTask.setPostProgressUpdates(v);
	}
	
	@Override
	protected void doTask() {
		// A fresh result per run, so results from an earlier run are not carried over.
		mResults = new SpeedTestResult();
		if (getListener() != null) getListener().taskStarted(this);
		
		startNextTest();
	}
	
	/**
	 * Picks the next subtask from the one that just ended. Default order: download, then ping,
	 * then upload, then finish. With mDoPingFirst the order is ping, then download, then upload,
	 * then finish. A null current task means the run is just starting.
	 */
	private void startNextTest() {

		if (mCurrentTestTask == null) {

			if (mDoPingFirst) {
				startPingTest();
			} else {
				// Start with download test
				startDownloadTest();
			}
		} else {

			if (mDoPingFirst) {
				if (mCurrentTestTask == mPingTestTask) {
					startDownloadTest();
				} else if (mCurrentTestTask == mDownloadTestTask) {
					startUploadTest();
				} else if (mCurrentTestTask == mUploadTestTask) {
					finishSpeedTest();
				}
			} else {
				if (mCurrentTestTask == mDownloadTestTask) {
					startPingTest();
				} else if (mCurrentTestTask == mPingTestTask) {
					startUploadTest();
				} else if (mCurrentTestTask == mUploadTestTask) {
					finishSpeedTest();
				}
			}
		}
	}

	private void startDownloadTest() {
		// The current task is set before start() so that any callback from the subtask, even one
		// that arrives during start(), passes the identity check in the completion handlers.
		mCurrentTestTask = mDownloadTestTask;
		mCurrentTestTask.start();
		if (mTaskListener != null) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					mTaskListener.downloadTaskStarted();
				}
			});
		}
	}
	
	private void startUploadTest() {
		mCurrentTestTask = mUploadTestTask;
		mCurrentTestTask.start();
		if (mTaskListener != null) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					mTaskListener.uploadTaskStarted();
				}
			});
		}
	}

	private void startPingTest() {
		mCurrentTestTask = mPingTestTask;
		mCurrentTestTask.start();
		if (mTaskListener != null) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					mTaskListener.pingTaskStarted();
				}
			});
		}
	}
	
	private void finishSpeedTest() {
		// Clearing the current task makes getElapsedProgress return 0 and makes any late subtask
		// callback fail the identity check.
		mCurrentTestTask = null;
		if (getListener() != null) getListener().taskComplete(this, mResults);
		if (mTaskListener != null) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					mTaskListener.speedTestTaskFinished();
				}
			});
		}
	}
	
	@Override
	protected void cancelTask() {
		// Pending delayed starts are removed first so that a queued startNextTest cannot launch a
		// new subtest after the cancel. If no subtest is running, the call on null throws, and the
		// catch absorbs it.
		mDelayHandler.removeCallbacksAndMessages(null);
		try {
			mCurrentTestTask.cancel();
			mCurrentTestTask = null;
		} catch (Exception e) {}
	}

	/**
	 * Left empty because the start of each subtest is already reported from the start methods.
	 */
	@Override
	public void taskStarted(TestTask task) {
		
	}

	@Override
	public void taskProgressUpdated(TestTask task, final TestResult result) {
		if (task == mDownloadTestTask) {
			if (mTaskListener != null) {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						mTaskListener.downloadTaskProgressUpdated((DownloadTestResult) result);
					}
				});
			}
		} else if (task == mUploadTestTask) {
			if (mTaskListener != null) {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						mTaskListener.uploadTaskProgressUpdated((UploadTestResult) result);
					}
				});
			}
		} else if (task == mPingTestTask) {
			if (mTaskListener != null) {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						mTaskListener.pingTaskProgressUpdated((PingTestResult) result);
					}
				});
			}
		}
	}

	@Override
	public void taskComplete(TestTask task, TestResult result) {
		
		// Drops callbacks from a task that is no longer current, such as one that finishes after
		// cancelTask has set the field to null.
		if (task != mCurrentTestTask) {
			BralatroTools.logError(getClass().getName(), "taskComplete: Unexpected task completion: " + task.getTest().toString());
			return;
		}
		
		BralatroTools.log(getClass().getName(), "taskComplete: " + task.getTest().toString());
		// The result is stored by its runtime type. A null result leaves that slot empty, which
		// later makes SpeedTestResult.toJson return null.
		if (result != null) {
			BralatroTools.log(getClass().getName(), "results: " + result.toString());
			if (result instanceof UploadTestResult) {
				mResults.setUploadTestResult((UploadTestResult) result);
				if (mTaskListener != null) {
					final UploadTestResult r = (UploadTestResult) result;
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.uploadTaskComplete(r);
						}
					});
				}
			} else if (result instanceof DownloadTestResult) {
				mResults.setDownloadTestResult((DownloadTestResult) result);
				if (mTaskListener != null) {
					final DownloadTestResult r = (DownloadTestResult) result;
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.downloadTaskComplete(r);
						}
					});
				}
			} else if (result instanceof PingTestResult) {
				mResults.setPingTestResult((PingTestResult) result);
				if (mTaskListener != null) {
					final PingTestResult r = (PingTestResult) result;
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.pingTaskComplete(r);
						}
					});
				}
			}
		}
		
		// For example, a delay of 500 schedules the next subtest 500 ms later on the main looper,
		// while 0 or 15000 starts it right away on the current thread.
		if (mTaskDelay > 0 && mTaskDelay < 10000) {
			BralatroTools.log(getClass().getName(), "Starting next task in " + mTaskDelay + " ms");
			// The shared handler is used here, not a new one, so that cancelTask can remove this
			// pending start.
			Handler h = mDelayHandler;
			h.postDelayed(new Runnable() {
	        	@Override
	        	public void run() {
	        		startNextTest();
	        	}
	        }, mTaskDelay);	
		} else {
			startNextTest();
		}
	}

	@Override
	public void taskError(TestTask task, final Exception e, final TestResult result) {

		if (task != mCurrentTestTask) {
			BralatroTools.logError(getClass().getName(), "taskError: Unexpected task completion: " + task.getTest().toString());
			return;
		}
		
		BralatroTools.log(getClass().getName(), "taskError: " + task.getTest().toString());
		if (result != null) {
			BralatroTools.log(getClass().getName(), "results: " + result.toString());
			if (result instanceof UploadTestResult) {
				mResults.setUploadTestResult((UploadTestResult) result);
				if (mTaskListener != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.uploadTaskError(e, (UploadTestResult) result);
						}
					});
				}
			} else if (result instanceof DownloadTestResult) {
				mResults.setDownloadTestResult((DownloadTestResult) result);
				if (mTaskListener != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.downloadTaskError(e, (DownloadTestResult) result);
						}
					});
				}
			} else if (result instanceof PingTestResult) {
				mResults.setPingTestResult((PingTestResult) result);
				if (mTaskListener != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.pingTaskError(e, (PingTestResult) result);
						}
					});
				}
			}
		}
		
		// Stopping reports the partial mResults to the parent and leaves mCurrentTestTask pointing
		// at the failed subtask. No further subtest is started.
		if (mStopOnErrors) {
			if (getListener() != null) getListener().taskError(this, e, mResults);
		} else {
			if (mTaskDelay > 0 && mTaskDelay < 10000) {
				BralatroTools.log(getClass().getName(), "Starting next task in " + mTaskDelay + " ms");
				Handler h = mDelayHandler;
				h.postDelayed(new Runnable() {
		        	@Override
		        	public void run() {
		        		startNextTest();
		        	}
		        }, mTaskDelay);	
			} else {
				startNextTest();
			}
		}
	}

	@Override
	public void taskTimedOut(TestTask task, final TestResult result) {
		
		if (task != mCurrentTestTask) {
			BralatroTools.logError(getClass().getName(), "taskTimedOut: Unexpected task completion: " + task.getTest().toString());
			return;
		}
		
		BralatroTools.log(getClass().getName(), "taskTimedOut: " + task.getTest().toString());
		if (result != null) {
			BralatroTools.log(getClass().getName(), "results: " + result.toString());
			if (result instanceof UploadTestResult) {
				mResults.setUploadTestResult((UploadTestResult) result);
				if (mTaskListener != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.uploadTaskTimedOut((UploadTestResult) result);
						}
					});
				}
			} else if (result instanceof DownloadTestResult) {
				mResults.setDownloadTestResult((DownloadTestResult) result);
				if (mTaskListener != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.downloadTaskTimedOut((DownloadTestResult) result);
						}
					});
				}
			} else if (result instanceof PingTestResult) {
				mResults.setPingTestResult((PingTestResult) result);
				if (mTaskListener != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							mTaskListener.pingTaskTimedOut((PingTestResult) result);
						}
					});
				}
			}
		}
		
		if (mStopOnErrors) {
			if (getListener() != null) getListener().taskTimedOut(this, mResults);
		} else {
			if (mTaskDelay > 0 && mTaskDelay < 10000) {
				BralatroTools.log(getClass().getName(), "Starting next task in " + mTaskDelay + " ms");
				Handler h = mDelayHandler;
				h.postDelayed(new Runnable() {
		        	@Override
		        	public void run() {
		        		startNextTest();
		        	}
		        }, mTaskDelay);	
			} else {
				startNextTest();
			}
		}
	}

    /**
     * No-op; subtasks' test point registrations are ignored here.
     */
    @Override
	public void registerTestPoint(String name) {
		
	}

	/**
	 * Delegates to the parent listener with no null check, unlike the other calls to getListener()
	 * in this class.
	 */
	@Override
	public MiniTrackerPoint getLatestMiniTrackerPoint() {
		return getListener().getLatestMiniTrackerPoint();
	}

	/**
	 * Adds the configured getDuration() of each subtest that comes earlier in the order to the
	 * real time elapsed in the current one. For example, with the default order, the ping subtest
	 * current, a download duration of 10000 and ping started 2000 ms ago, the result is 12000.
	 * Returns 0 when no subtest is current.
	 */
	public long getElapsedProgress() {
		long elapsedTime = 0;
		
		if (mDoPingFirst) {
			if (mCurrentTestTask == mPingTestTask) {
				long startTime = mPingTestTask.getTaskStartTime();
				// The startTime > 0 guard skips the live part until the subtask has recorded its
				// start, so only earlier durations count until then.
				if (startTime > 0) elapsedTime += (SystemClock.elapsedRealtime() - mPingTestTask.getTaskStartTime());
			} else if (mCurrentTestTask == mDownloadTestTask) {
				elapsedTime += mPingTestTask.getTest().getDuration();
				long startTime = mDownloadTestTask.getTaskStartTime();
				if (startTime > 0) elapsedTime += (SystemClock.elapsedRealtime() - startTime);
			} else if (mCurrentTestTask == mUploadTestTask) {
				elapsedTime += mPingTestTask.getTest().getDuration();
				elapsedTime += mDownloadTestTask.getTest().getDuration();
				long startTime = mUploadTestTask.getTaskStartTime();
				if (startTime > 0) elapsedTime += (SystemClock.elapsedRealtime() - startTime);
			}
		} else {
			if (mCurrentTestTask == mDownloadTestTask) {
				long startTime = mDownloadTestTask.getTaskStartTime();
				if (startTime > 0) elapsedTime += (SystemClock.elapsedRealtime() - startTime);
			} else if (mCurrentTestTask == mPingTestTask) {
				elapsedTime += mDownloadTestTask.getTest().getDuration();
				long startTime = mPingTestTask.getTaskStartTime();
				if (startTime > 0) elapsedTime += (SystemClock.elapsedRealtime() - startTime);
			} else if (mCurrentTestTask == mUploadTestTask) {
				elapsedTime += mDownloadTestTask.getTest().getDuration();
				elapsedTime += mPingTestTask.getTest().getDuration();
				long startTime = mUploadTestTask.getTaskStartTime();
				if (startTime > 0) elapsedTime += (SystemClock.elapsedRealtime() - startTime);
			}
		}
		
		return elapsedTime;
	}
}
