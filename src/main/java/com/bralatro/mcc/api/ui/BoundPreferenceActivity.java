/*
 * Binds a PreferenceActivity to MccService from onStart until onDestroy. Not being abstract, it
 * can be used as is or extended through the serviceConnected and serviceWillDisconnect hooks. The
 * bind completes asynchronously in the inner connection, which stores the service before calling
 * serviceConnected. getService returns null before that.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

public class BoundPreferenceActivity extends PreferenceActivity implements BoundActivityInterface
{
	private MccService mBoundService = null;
	private ServiceConnection mServiceConnection = null;
	
	/**
	 * Requires both the connection object and the delivered service; a pending bind reads as
	 * false.
	 */
	public final boolean isConnected()
	{
		return (mBoundService != null && mServiceConnection != null);
	}
	
	private final void doBindService()
	{
		try
		{
			// A repeated onStart while bound does not bind again; BIND_AUTO_CREATE creates the
			// service if it is not running.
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
        	// Subclasses get a last chance to use the service before the connection is released.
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
	 * Always null here, since preference screens have no support fragment manager; callers must
	 * check for null.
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
				// Stores the service first so that getService already returns it inside
				// serviceConnected.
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
