/*
 * Defines the route type flags and their text names, and the snapshot trigger flags and their text
 * names. Each setup object holds a route type, the snapshot and speed test timing, and the enabled
 * trigger set. triggerToString turns a single trigger flag into the text that RoutePoint writes
 * into its point XML.
 */
package com.bralatro.mcc.api.routetracker;

public class RouteTrackerSetup {
    
    /**
     * Twelve names in the same order as the twelve ROUTE_TYPE flags, so index i lines up with the
     * flag 1 << i; for example, index 3 and 0x8 both name home.
     */
    public static final String[] ROUTE_TYPE_VALUES = {
        "route_road",
        "route_rail",
        "route_walk",
        "building_home",
        "building_work",
        "building_country",
        "building_mall",
        "building_cafe",
        "building_school",
        "building_sports",
        "building_other",
        "building_cabinet"
    };
    
    
    /**
     * Each type occupies its own bit, so types can be combined with OR and tested with AND.
     */
    public static final int ROUTE_TYPE_ROAD = 0x00000001;
    public static final int ROUTE_TYPE_RAIL = 0x00000002;
    public static final int ROUTE_TYPE_WALK = 0x00000004;
    public static final int ROUTE_TYPE_BUILDING_HOME = 0x00000008;
    public static final int ROUTE_TYPE_BUILDING_WORK = 0x00000010;
    public static final int ROUTE_TYPE_BUILDING_COUNTRY_HOUSE = 0x00000020;
    public static final int ROUTE_TYPE_BUILDING_MALL = 0x00000040;
    public static final int ROUTE_TYPE_BUILDING_CAFE = 0x00000080;
    public static final int ROUTE_TYPE_BUILDING_SCHOOL = 0x00000100;
    public static final int ROUTE_TYPE_BUILDING_SPORTS = 0x00000200;
    public static final int ROUTE_TYPE_BUILDING_OTHER = 0x00000400;
    public static final int ROUTE_TYPE_BUILDING_CABINET = 0x00000800;

    /**
     * These initial values, and the one for snapshotTriggers, are always overwritten, because the
     * only constructor assigns all five configuration fields.
     */
    public int routeType = ROUTE_TYPE_ROAD;
    public long snapshotInterval = 10000l;
    public long speedtestInterval = 300000l;
    public long speedtestTimeout = 15000l;

    /**
     * Single-bit flags that can be ORed into snapshotTriggers; for example, timer plus speed test
     * gives 0x21.
     */
    public static final int TRIGGER_TIMER_MASK =                   0x00000001;
    public static final int TRIGGER_CELL_CHANGE_MASK =             0x00000002;
    public static final int TRIGGER_SIGNAL_CHANGE_MASK =           0x00000004;
    public static final int TRIGGER_SERVICE_STATE_CHANGE_MASK =    0x00000008;
    public static final int TRIGGER_CALL_STATE_CHANGE_MASK =       0x00000010;
    public static final int TRIGGER_SPEED_TEST_MASK =              0x00000020;
    public static final int TRIGGER_SPEED_TEST_FAILURE_MASK =      0x00000040;
    
    public static final String TRIGGER_TIMER = "timer";
    public static final String TRIGGER_CELL_CHANGE = "cell_change";
    public static final String TRIGGER_SIGNAL_CHANGE = "signal_change";
    public static final String TRIGGER_SERVICE_STATE_CHANGE = "service_state_change";
    public static final String TRIGGER_CALL_STATE_CHANGE = "call_state_change";
    public static final String TRIGGER_SPEED_TEST = "speed_test";
    public static final String TRIGGER_SPEED_TEST_FAILURE = "speed_test_failure";
    public static final String TRIGGER_LOCATION_CHANGE = "location_change";

    /**
     * Stored as a long although the flags are ints; the OR of int constants widens to long without
     * change.
     */
    public long snapshotTriggers = TRIGGER_TIMER_MASK | TRIGGER_SPEED_TEST_MASK;
    
    public RouteTrackerSetup(int type, long interval, long speedtestInterval, long speedtestTimeout, long triggers) {
        this.routeType = type;
        this.snapshotInterval = interval;
        this.snapshotTriggers = triggers;
        this.speedtestInterval = speedtestInterval;
        this.speedtestTimeout = speedtestTimeout;
    }
    
    /**
     * Matches exact values only, so a combined mask such as 0x21 matches no case and yields the
     * empty string.
     */
    public static final String triggerToString(int trigger) {
        String value = "";
        switch (trigger) {
            case TRIGGER_TIMER_MASK:
                value = TRIGGER_TIMER;
                break;
                
            case TRIGGER_CELL_CHANGE_MASK:
                value = TRIGGER_CELL_CHANGE;
                break;
                
            case TRIGGER_SIGNAL_CHANGE_MASK:
                break;
                
            case TRIGGER_SERVICE_STATE_CHANGE_MASK:
                value = TRIGGER_SERVICE_STATE_CHANGE;
                break;
                
            case TRIGGER_CALL_STATE_CHANGE_MASK:
                value = TRIGGER_CALL_STATE_CHANGE;
                break;
                
            case TRIGGER_SPEED_TEST_MASK:
                value = TRIGGER_SPEED_TEST;
                break;
                
            case TRIGGER_SPEED_TEST_FAILURE_MASK:
                value = TRIGGER_SPEED_TEST_FAILURE;
                break;
        }
        return value;
    }
}
