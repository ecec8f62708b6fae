/*
 * String-backed service states, with STATES mapping each state string to its constant.
 */
package ru.galvarix.domain.data;

import java.util.HashMap;
import java.util.Map;

public class ServiceState extends StringType {
    public static final ServiceState WAIT = new ServiceState("wait");
    public static final ServiceState ON = new ServiceState("on");
    public static final ServiceState OFF = new ServiceState("off");
    public static final ServiceState PAUSED = new ServiceState("paused");
    public static final ServiceState BLOCKED = new ServiceState("blocked");
    public static final Map<String, ServiceState> STATES;

    static {
        Map<String, ServiceState> map = new HashMap<>();
        map.put(WAIT.getType(), WAIT);
        map.put(ON.getType(), ON);
        map.put(OFF.getType(), OFF);
        map.put(PAUSED.getType(), PAUSED);
        map.put(BLOCKED.getType(), BLOCKED);
        STATES = map;
    }

    /**
     * Public, so instances outside STATES can be created; parse never returns them.
     */
    public ServiceState(String type) {
        super(type);
    }

    /**
     * Looks the string up in STATES, returning null rather than throwing for an unknown or null
     * state.
     */
    public static ServiceState parse(String state) {
        return STATES.get(state);
    }
}
