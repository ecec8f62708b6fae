/*
 * Gives a support list fragment access to the MccService bound by its host activity.
 */
package com.bralatro.mcc.api.ui;

import android.support.v4.app.ListFragment;

import com.bralatro.mcc.api.MccService;

public class BoundListFragment extends ListFragment {
    public BoundListFragment()
    {
        
    }
    
    public final MccService getService()
    {
        MccService service = null;
        try
        {
            // Without a host, or with a host that is not a BoundActivityInterface, the cast throws
            // and the method returns null.
            BoundActivityInterface activity = (BoundActivityInterface)getActivity();
            service = activity.getService();
        }
        catch (Exception e)
        {
        }
        
        return service;
    }

    /**
     * Returning true tells the host activity the back press was consumed.
     */
    public boolean onBackKeyPressed()
    {
        return false;
    }
}
