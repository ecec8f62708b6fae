/*
 * Both constructors force one line and an endless marquee; the code-only one passes null
 * attributes to the other.
 */
package ru.galvarix.ui.view.marquee;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line text view that scrolls text too long for it, without needing the focus.
 */
public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee repeat without end.
        setMarqueeRepeatLimit(-1);
    }

    /**
     * Any code that asks this view whether it is focused is also told true, whatever the real
     * focus is.
     */
    @Override
    public boolean isFocused() {
        // The marquee runs only on a focused or selected view.
        return true;
    }
}
