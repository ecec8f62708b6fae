/*
 * Declares an activity whose empty body adds nothing to Activity.
 */
package ru.galvarix.rbt.view.activity;

import android.app.Activity;

public class EditProfileActivity extends Activity{
}
