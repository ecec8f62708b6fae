/*
 * Lets fragments reach the MccService held by their hosting bound activity.
 */
package com.bralatro.mcc.api.ui;

import com.bralatro.mcc.api.MccService;

/**
 * What the bound base activities offer their fragments (BoundFragment, BoundListFragment): the
 * connected MccService.
 */
public interface BoundActivityInterface {

	MccService getService();
}
