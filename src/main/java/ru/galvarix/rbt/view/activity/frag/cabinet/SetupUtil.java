/*
 * Maps domain enums to string resource ids for settings labels and fills placeholder tags in text
 * with localized phrases. All four maps are filled once in the static initializer and shared by
 * every caller. replaceMelodyTag picks the channel or melody phrase array and capitalises its
 * result the same way as capitalise.
 */
package ru.galvarix.rbt.view.activity.frag.cabinet;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import ru.galvarix.domain.data.TargetType;
import ru.galvarix.domain.data.WhenType;
import ru.galvarix.rbt.R;

public class SetupUtil {
    /**
     * Values are R.string ids to pass to getString, not text.
     */
    public static final Map<WhenType, Integer> WHEN_STRINGS;
    public static final Map<TargetType, Integer> TARGET_STRINGS;
    public static final Map<TargetType, Integer> FOR_TARGET_STRINGS;
    public static final Map<TargetType, Integer> TO_TARGET_STRINGS;

    static {
        Map<WhenType, Integer> w = new HashMap<>();
        w.put(WhenType.ALWAYS, R.string.setup_always);
        w.put(WhenType.DAY, R.string.setup_dayly);
        w.put(WhenType.WEEK, R.string.setup_weekly);
        w.put(WhenType.MONTH, R.string.setup_monthly);
        w.put(WhenType.YEAR, R.string.setup_yearly);
        w.put(WhenType.INTERVAL, R.string.setup_interval);
        WHEN_STRINGS = w;
        Map<TargetType, Integer> t = new HashMap<>();
        t.put(TargetType.CONTACT, R.string.setup_contact);
        t.put(TargetType.GROUP, R.string.setup_group);
        // DEFAULT and SYSTEM targets get the same everyone label in each of the three target maps.
        t.put(TargetType.DEFAULT, R.string.setup_everyone);
        t.put(TargetType.SYSTEM, R.string.setup_everyone);
        TARGET_STRINGS = t;
        Map<TargetType, Integer> f = new HashMap<>();
        f.put(TargetType.CONTACT, R.string.setup_for_contact);
        f.put(TargetType.GROUP, R.string.setup_for_group);
        f.put(TargetType.DEFAULT, R.string.setup_for_everyone);
        f.put(TargetType.SYSTEM, R.string.setup_for_everyone);
        FOR_TARGET_STRINGS = f;
        Map<TargetType, Integer> x = new HashMap<>();
        x.put(TargetType.CONTACT, R.string.setup_to_contact);
        x.put(TargetType.GROUP, R.string.setup_to_group);
        x.put(TargetType.DEFAULT, R.string.setup_to_everyone);
        x.put(TargetType.SYSTEM, R.string.setup_to_everyone);
        TO_TARGET_STRINGS = x;
    }

    /**
     * For each of the three tags, replaces its first occurrence in srcRaw with the phrase at the
     * same index in the chosen array, so that array needs at least three entries. E.g. "play
     * melody2 now" has the tag at 5 to 12, giving "play " + replacement[1] + " now".
     */
    public static String replaceMelodyTag(String srcRaw, Resources resources, boolean isChannel) {
        String result = null;
        String[] toReplace = new String[]{"melody1", "melody2", "melody3"};
        String[] replacement = resources.getStringArray(
                isChannel ? R.array.setup_this_channel : R.array.setup_this_melody);
        for (int i = 0; i < toReplace.length; i++) {
            if (srcRaw.contains(toReplace[i])) {
                int start = srcRaw.indexOf(toReplace[i]);
                int end = start + toReplace[i].length();
                result = srcRaw.substring(0, start) + replacement[i] + srcRaw.substring(end);
            }
        }
        // With no tag found the text is returned unchanged apart from capitalisation.
        if (result == null) {
            result = srcRaw;
        }
        result = capitalise(result);
        return result;
    }

    /**
     * An empty string makes substring(0, 1) throw, so callers must pass non-empty text.
     */
    public static String capitalise(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
