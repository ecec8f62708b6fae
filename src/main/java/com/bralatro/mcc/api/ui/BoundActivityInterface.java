package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.bralatro.mcc.api.MccService;

/**
 * What the bound base activities offer their fragments (BoundFragment, BoundListFragment): the
 * connection to MccService and its callbacks.
 */
public interface BoundActivityInterface {

	boolean isConnected();

	MccService getService();

	Activity getActivity();

	FragmentManager getSupportFragmentManager();

	void serviceConnected(MccService service);

	void serviceWillDisconnect();

	void serviceDisconnected();
}
