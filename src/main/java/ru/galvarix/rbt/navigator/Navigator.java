/*
 * Starts the app's activities from any context: an injectable instance method opens the tabs
 * screen, and static methods open the first-launch screen, the tabs screen with a flag telling it
 * whether to skip the branch check, and the system data roaming settings.
 */
package ru.galvarix.rbt.navigator;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import javax.inject.Inject;

import ru.galvarix.rbt.view.activity.FirstLaunchActivity;
import ru.galvarix.rbt.view.activity.TabsActivity;

public class Navigator {

  @Inject
  public Navigator() {
  }

  /**
   * Goes to the tabs screen.
   * @param context A Context needed to open the destination activity.
   */
  public void navigateToNewsFeed(Context context) {
    // A null context is ignored here, while the static methods below call it directly.
    if (context != null) {
      Intent intentToLaunch = TabsActivity.getCallingIntent(context);
      context.startActivity(intentToLaunch);
    }
  }

  public static void navigateToFirstLaunchActivity(Context context) {
    final Intent intent = new Intent(context, FirstLaunchActivity.class);
    context.startActivity(intent);
  }

  public static void navigateToTabsActivity(Context context, boolean skipBranchCheck) {
    final Intent intent = new Intent(context, TabsActivity.class);
    intent.putExtra(TabsActivity.SKIP_BRANCH_CHECK, skipBranchCheck);
    context.startActivity(intent);
  }

  public static void navigateToNetworkSettings(Context context) {
    Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
    context.startActivity(intent);
  }
}
