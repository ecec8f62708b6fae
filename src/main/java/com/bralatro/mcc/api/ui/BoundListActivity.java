/*
 * Binds a ListActivity to MccService for its lifetime and offers the bound instance to subclasses.
 * onStart binds asynchronously, the inner connection stores the service and calls
 * serviceConnected, and onDestroy calls serviceWillDisconnect before unbinding. getService returns
 * null until the connection callback has run.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

public abstract class BoundListActivity extends ListActivity implements BoundActivityInterface
{
	private MccService mBoundService = null;
	private ServiceConnection mServiceConnection = null;
	
	/**
	 * Depends only on the delivered service, so it turns true as soon as onServiceConnected
	 * assigns it.
	 */
	public final boolean isConnected()
	{
		return (mBoundService != null);
	}
	
	private final void doBindService()
	{
		try
		{
			// Binding is skipped only when a connection and a service are both present;
			// BIND_AUTO_CREATE starts the service when needed.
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
        	// The hook runs first so subclasses can still call the service during teardown.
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
	
	public Activity getActivity()
	{
		return this;
	}
	
	/**
	 * Always null, as a list activity has no support fragment manager; callers have to handle
	 * null.
	 */
	public FragmentManager getSupportFragmentManager()
	{
		return null;
	}
	
	private class RemoteServiceConnection implements ServiceConnection
	{
		
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				// If the cast to ServiceBinder fails, the error is logged and serviceConnected is
				// not called.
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
