/*
 * Binds an action-bar activity to MccService and shares the bound instance with its fragments.
 * onStart starts an asynchronous bind. The inner connection then stores the service and calls
 * serviceConnected, and onDestroy calls serviceWillDisconnect before unbinding. Until the callback
 * arrives getService returns null, so service work belongs in serviceConnected.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

public abstract class BoundActionBarActivity extends ActionBarActivity implements BoundActivityInterface
{
	private MccService mBoundService = null;
	private ServiceConnection mServiceConnection = null;
	
	/**
	 * True only after the binder has arrived on a live connection; false while a bind is still
	 * pending.
	 */
	public final boolean isConnected()
	{
		return (mBoundService != null && mServiceConnection != null);
	}
	
	private final void doBindService()
	{
		try
		{
			// Both fields set means already bound, so a later onStart skips binding.
			// BIND_AUTO_CREATE starts the service if it is not running.
			if (mServiceConnection == null || mBoundService == null)
			{
				Intent intent = new Intent(this, MccService.class);
				mServiceConnection = new RemoteServiceConnection();
				bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
			}
		}
		catch (Exception e)
		{
		}
    }
    
    private final void doUnbindService()
    {
    	if (mServiceConnection != null)
        {
    		unbindService(mServiceConnection);
        	mServiceConnection = null;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
        	// Runs before unbinding so a subclass can still reach the service while cleaning up.
        	serviceWillDisconnect();
	        doUnbindService();
        }
        catch (Exception e)
        {
        }
    }
    
    @Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			doBindService();
		}
		catch (Exception e)
		{				
		}
	}
    
	public void serviceConnected(MccService service)
	{
	}
	
	public void serviceWillDisconnect()
	{
	}

	public void serviceDisconnected()
	{
	}
	
	public final MccService getService()
	{
		return mBoundService;
	}
	
	@Override
	public void onBackPressed()
	{
		boolean handled = false;
		try
		{
			FragmentManager ft = getSupportFragmentManager();		
			
			if (ft.getBackStackEntryCount() > 0)
			{
				// Only the newest entry is checked: with three entries, index 2. The fragment is
				// looked up by the entry name used as a tag, so it must be added under a
				// back-stack name equal to its tag.
				FragmentManager.BackStackEntry entry = ft.getBackStackEntryAt(ft.getBackStackEntryCount() - 1);
				Fragment f = ft.findFragmentByTag(entry.getName());
				
				if (f != null && f instanceof BoundFragment)
				{
					BoundFragment tempf = (BoundFragment)f;
					if (tempf.onBackKeyPressed())
					{
						handled = true;
					}
				}
				else if (f != null && f instanceof BoundListFragment)
				{
					BoundListFragment tempf = (BoundListFragment)f;
					if (tempf.onBackKeyPressed())
					{
						handled = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// The default back action runs unless the top fragment returned true; an exception during
		// lookup also leaves the press unhandled.
		if(!handled)
		{
			super.onBackPressed();
		}
	}
	
	public Activity getActivity()
	{
		return this;
	}
	
	private class RemoteServiceConnection implements ServiceConnection
	{
		
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				// The cast expects MccService's binder to be a ServiceBinder; if the cast throws,
				// the error is logged and serviceConnected is not called.
				mBoundService = ((MccService.ServiceBinder)service).getService();
				serviceConnected(mBoundService);
			}
			catch (Exception e)
			{
                BralatroTools.logException(this.getClass().getName(), e);
			}
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			try
			{
				mBoundService = null;
			}
			catch (Exception e)
			{
                BralatroTools.logException(this.getClass().getName(), e);
			}
		}
	}
}
