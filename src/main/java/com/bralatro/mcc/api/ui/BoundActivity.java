/*
 * Binds a plain Activity to MccService from onStart to onDestroy and exposes the bound instance
 * through getService. Binding is asynchronous, so the inner connection fills in the service and
 * calls serviceConnected later, and getService stays null until then. onDestroy gives subclasses
 * serviceWillDisconnect before the connection is released.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

public abstract class BoundActivity extends Activity implements BoundActivityInterface
{
	private MccService mBoundService = null;
	private ServiceConnection mServiceConnection = null;
	
	/**
	 * Needs both the connection object and the delivered service, so a pending bind reads as not
	 * connected.
	 */
	public final boolean isConnected()
	{
		return (mBoundService != null && mServiceConnection != null);
	}
	
	private final void doBindService()
	{
		try
		{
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
        	// The hook comes first so the service is still reachable inside it; any exception from
        	// it also skips the unbind.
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
	 * Always null because this activity has no support fragment manager; callers must check before
	 * using it.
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
				// The subclass hook receives the same instance that getService will return from
				// now on.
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
