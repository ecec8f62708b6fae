/*
 * Play-time type backed by a string id, with six shared constants; ALWAYS uses the id "full".
 * fromString maps ids to these constants and throws ParseException with offset 0 for any other id.
 */
package ru.galvarix.domain.data;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class WhenType extends StringType {

    public static final WhenType ALWAYS = new WhenType("full");
    public static final WhenType DAY = new WhenType("day");
    public static final WhenType WEEK = new WhenType("week");
    public static final WhenType MONTH = new WhenType("month");
    public static final WhenType YEAR = new WhenType("year");
    public static final WhenType INTERVAL = new WhenType("interval");

    public static final Map<String, WhenType> TYPES;

    static {
        Map<String, WhenType> map = new HashMap<String, WhenType>();
        map.put("full", ALWAYS);
        map.put("day", DAY);
        map.put("week", WEEK);
        map.put("month", MONTH);
        map.put("year", YEAR);
        map.put("interval", INTERVAL);
        TYPES = map;
    }

    /**
     * The private constructor makes the six constants the only instances. That is why the identity
     * check in equals suffices and == comparisons elsewhere hold.
     */
    private WhenType(String id) {
        super(id);
    }

    public static WhenType fromString(String string) throws ParseException {
        if (!TYPES.containsKey(string)) throw new ParseException("Unknown setup time type: " + string, 0);
        WhenType result = TYPES.get(string);
        return result;
    }


    @Override
    public int hashCode() {
        return getType().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }
}
