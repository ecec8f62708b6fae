/*
 * Binds a FragmentActivity to MccService and lets its fragments reach the service and intercept
 * back presses. onStart requests an asynchronous bind, and the inner connection stores the service
 * and then calls serviceConnected. onDestroy calls serviceWillDisconnect before unbinding.
 * getService is null until that first callback. On back, the fragment on top of the back stack may
 * consume the press before the activity does.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

public abstract class BoundFragmentActivity extends FragmentActivity implements BoundActivityInterface {
    private MccService mBoundService = null;
    private ServiceConnection mServiceConnection = null;

    /**
     * False while the bind is pending, because the service arrives later than the connection
     * object.
     */
    public final boolean isConnected() {
        return (mBoundService != null && mServiceConnection != null);
    }

    private final void doBindService() {
        try {
            // Either field missing triggers a fresh bind. When both are set, a repeated onStart
            // does nothing; BIND_AUTO_CREATE creates the service if needed.
            if (mServiceConnection == null || mBoundService == null) {
                Intent intent = new Intent(this, MccService.class);
                mServiceConnection = new RemoteServiceConnection();
                bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    private final void doUnbindService() {
        if (mServiceConnection != null) {
            // Clearing the connection keeps a second onDestroy path from unbinding the same
            // connection twice.
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The subclass hook runs while the service is still bound.
            serviceWillDisconnect();
            doUnbindService();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            doBindService();
        } catch (Exception e) {
        }
    }

    public void serviceConnected(MccService service) {
    }

    public void serviceWillDisconnect() {
    }

    public void serviceDisconnected() {
    }

    public final MccService getService() {
        return mBoundService;
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        try {
            FragmentManager ft = getSupportFragmentManager();

            // With an empty back stack no fragment is asked and the default back action runs.
            if (ft.getBackStackEntryCount() > 0) {
                // Only the top entry counts: with two entries, index 1 is used. Its name doubles
                // as the fragment tag, so fragments must be pushed with a matching name and tag.
                FragmentManager.BackStackEntry entry = ft.getBackStackEntryAt(ft.getBackStackEntryCount() - 1);
                Fragment f = ft.findFragmentByTag(entry.getName());

                // Only the two bound fragment types can consume the press; any other fragment
                // falls through to the default behaviour.
                if (f != null && f instanceof BoundFragment) {
                    BoundFragment tempf = (BoundFragment) f;
                    if (tempf.onBackKeyPressed()) {
                        handled = true;
                    }
                } else if (f != null && f instanceof BoundListFragment) {
                    BoundListFragment tempf = (BoundListFragment) f;
                    if (tempf.onBackKeyPressed()) {
                        handled = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    public Activity getActivity() {
        return this;
    }

    private class RemoteServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // A binder of another type throws here, and the error is logged instead of
                // reaching the framework.
                mBoundService = ((MccService.ServiceBinder) service).getService();
                serviceConnected(mBoundService);
            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            try {
                mBoundService = null;
            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }
    }
}
