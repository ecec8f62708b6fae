/*
 * Runs periodic data reports by registering this receiver for two broadcast actions and arming a
 * wake-up alarm that sends one of them. The constructor registers the receiver and cancels any
 * alarm still armed with the same pending intent. scheduleDataMonitor then arms the first alarm at
 * a time aligned by syncTime to the configured interval. Each scheduled broadcast starts a report
 * and re-arms the alarm one interval later, the manual action starts a report and realigns the
 * schedule, and shutdown cancels the alarm and unregisters the receiver.
 */
package com.bralatro.mcc.api.datamonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class DataMonitorScheduler extends BroadcastReceiver {

    public static final String START_NEW_REPORT_ACTION = "com.bralatro.mcc.sdk.datamonitor.START_NEW_REPORT_ACTION";
    public static final String MANUAL_START_NEW_REPORT_ACTION = "com.bralatro.mcc.sdk.datamonitor.MANUAL_START_NEW_REPORT_ACTION";

    private Context mContext;
    private PendingIntent mStartNewReportAction;
    private DataMonitorManager mDataMonitorManager;

    public DataMonitorScheduler(Context context, DataMonitorManager dataMonitorManager) {
        mContext = context;
        mDataMonitorManager = dataMonitorManager;

        registerLocalReceiver(context, new IntentFilter(START_NEW_REPORT_ACTION));
        registerLocalReceiver(context, new IntentFilter(MANUAL_START_NEW_REPORT_ACTION));

        Intent startNewReportIntent = new Intent(START_NEW_REPORT_ACTION);
        startNewReportIntent.putExtra("package_name", context.getPackageName());
        // The package name extra lets onReceive reject broadcasts naming another package;
        // FLAG_UPDATE_CURRENT returns the existing pending intent for an equal intent, so
        // cancelling it below clears an alarm armed by an earlier instance.
        mStartNewReportAction = PendingIntent.getBroadcast(mContext, 0, startNewReportIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mStartNewReportAction);
    }

    private void registerLocalReceiver(Context context, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it; older versions fall back to plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void scheduleDataMonitor() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            alarmManager.cancel(mStartNewReportAction);
            long interval = MccServiceSettings.getDataMonitorInterval(mContext);
            BralatroTools.log(this.getClass().getName(), "Scheduling first data report, interval " + (interval / 1000) + "s");

            // The first alarm fires at the time syncTime derives from now and the interval, not
            // simply one interval from now.
            long startTime = BralatroTools.syncTime(BralatroTools.currentTimeMillis(), interval);
            scheduleNextDataReport(startTime);
        }
    }

    private void scheduleNextDataReport(long startTime) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // Cancelling before setting keeps at most one pending alarm for this intent.
            alarmManager.cancel(mStartNewReportAction);
            BralatroTools.log(this.getClass().getName(), "Next data report scheduled at " + BralatroTools.utcToTimestamp(startTime));
            // Both calls arm a one-shot alarm, so onReceive must re-arm after every scheduled
            // report; setAndAllowWhileIdle also lets it fire while the device idles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime, mStartNewReportAction);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, mStartNewReportAction);
            }
        }
    }

    public void shutdown() {
        try {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mStartNewReportAction);
        } catch (Exception e) {
        }

        // unregisterReceiver throws if the receiver is not registered, so a repeated shutdown is
        // absorbed here.
        try {
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action.equals(START_NEW_REPORT_ACTION) || action.equals(MANUAL_START_NEW_REPORT_ACTION)) {

                String packageName = intent.getStringExtra("package_name");
                // A missing extra is accepted; only an extra naming a different package is
                // ignored.
                if (packageName != null && !context.getPackageName().equals(packageName)) {
                    BralatroTools.logWarning(this.getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
                } else {
                    mDataMonitorManager.startNewReport();

                    if (action.equals(MANUAL_START_NEW_REPORT_ACTION)) {
                        // A manually triggered report resynchronises the schedule to the interval
                        scheduleDataMonitor();
                    } else {
                        // The next alarm counts from receipt, so a 900000 ms interval with a 5 s
                        // late delivery puts it at receipt plus 900 s, and lateness accumulates
                        // until a manual trigger realigns.
                        scheduleNextDataReport(BralatroTools.currentTimeMillis() + MccServiceSettings.getDataMonitorInterval(context));
                    }
                }
            }
        } catch (Exception e) {
            // A null action throws on equals and lands here, as does any failure in starting the
            // report, so the exception is logged instead of escaping onReceive.
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }
}
