/*
 * Closed set of three group types, with GROUP_TYPES mapping each constant's getType() string to
 * the constant for lookup.
 */
package ru.galvarix.domain.data;

import java.util.HashMap;
import java.util.Map;

public class GroupType extends StringType {
    public static final GroupType USER_KIT = new GroupType("USER_KIT");
    public static final GroupType ADMIN_LIST = new GroupType("ADMIN_LIST");
    public static final GroupType CP_BOX = new GroupType("CP_BOX");

    public static final Map<String, GroupType> GROUP_TYPES;

    static {
        Map<String, GroupType> map = new HashMap<>();
        map.put(USER_KIT.getType(), USER_KIT);
        map.put(ADMIN_LIST.getType(), ADMIN_LIST);
        map.put(CP_BOX.getType(), CP_BOX);
        GROUP_TYPES = map;
    }

    /**
     * Private, so these three are the only instances and == comparisons between group types are
     * reliable.
     */
    private GroupType(String type) {
        super(type);
    }
}
