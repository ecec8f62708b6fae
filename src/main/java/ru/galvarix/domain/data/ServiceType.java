/*
 * Closed set of two service types, each with a display name and a short code. SERVICE_TYPES maps
 * codes to constants for parsing, and equality and hashing go by code.
 */
package ru.galvarix.domain.data;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class ServiceType {
    public static final ServiceType ZAMENI_GOODOK = new ServiceType("Zameni goodok", "zg");
    public static final ServiceType PERSONALNY_GOODOK = new ServiceType("Personalny goodok", "pg");
    public static final Map<String, ServiceType> SERVICE_TYPES;

    static {
        Map<String, ServiceType> map = new HashMap<>();
        map.put(ZAMENI_GOODOK.code, ZAMENI_GOODOK);
        map.put(PERSONALNY_GOODOK.code, PERSONALNY_GOODOK);
        SERVICE_TYPES = map;
    }

    private final String name;
    private final String code;

    /**
     * Private, so the two constants are the only instances and Setup can compare service types
     * with ==.
     */
    private ServiceType(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceType && ((ServiceType)o).code.equals(code);
    }

    /**
     * An unknown code, including null, raises a ParseException with error offset 0 instead of
     * giving null as a plain map lookup would.
     */
    public static ServiceType fromString(String service) throws ParseException {
        if (!SERVICE_TYPES.containsKey(service)) {
            throw new ParseException("Unknown service type: " + service, 0);
        }

        ServiceType result = SERVICE_TYPES.get(service);

        return result;
    }
}
