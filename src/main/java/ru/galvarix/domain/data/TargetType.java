/*
 * String-backed target type with four shared constants and a lookup from their ids.
 */
package ru.galvarix.domain.data;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class TargetType extends StringType {

    public static final TargetType SYSTEM = new TargetType("system");
    public static final TargetType DEFAULT = new TargetType("default");
    public static final TargetType GROUP = new TargetType("group");
    public static final TargetType CONTACT = new TargetType("contact");
    
    public static final Map<String, TargetType> TYPES;

    static {
        Map<String, TargetType> map = new HashMap<String, TargetType>();
        map.put("system", SYSTEM);
        map.put("default", DEFAULT);
        map.put("group", GROUP);
        map.put("contact", CONTACT);
        TYPES = map;
    }

    /**
     * The constructor is public, but code such as SetuppableUtil compares types with ==. Only the
     * shared constants, as returned by fromString, pass those checks.
     */
    public TargetType(String id) {
        super(id);
    }

    public static TargetType fromString(String string) throws ParseException {
        // Unknown ids, null included, raise ParseException with error offset 0.
        if (!TYPES.containsKey(string)) throw new ParseException("Unknown target type: " + string, 0);
        TargetType result = TYPES.get(string);
        return result;
    }
}
