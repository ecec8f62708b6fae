/*
 * Loads a drawable resource. On Lollipop and later it passes the activity's theme so themed
 * attributes resolve; on earlier versions it uses the older overload, which takes no theme.
 */
package ru.galvarix.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;

public class ResourcesUtils {
    public static Drawable getDrawable(Activity activity, @DrawableRes int drawableId) {
        Resources resources = activity.getResources();
        Drawable drawableResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableResult = resources.getDrawable(drawableId, activity.getTheme());
        } else {
            drawableResult = resources.getDrawable(drawableId);
        }
        return drawableResult;
    }
}
