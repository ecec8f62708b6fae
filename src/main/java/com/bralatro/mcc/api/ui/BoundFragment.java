/*
 * Gives a support fragment access to the MccService bound by its host activity.
 */
package com.bralatro.mcc.api.ui;

import android.support.v4.app.Fragment;

import com.bralatro.mcc.api.MccService;

public class BoundFragment extends Fragment {
    public BoundFragment()
    {
        
    }
    
    public final MccService getService()
    {
        MccService service = null;
        try
        {
            // Before attachment, or when the host is not a BoundActivityInterface, the cast throws
            // and null is returned.
            BoundActivityInterface activity = (BoundActivityInterface)getActivity();
            service = activity.getService();
        }
        catch (Exception e)
        {
        }
        
        return service;
    }

    /**
     * Return true to consume the back press so the host skips its default handling.
     */
    public boolean onBackKeyPressed()
    {
        return false;
    }
}
