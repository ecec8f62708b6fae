/*
 * Immutable play-time rule made of a WhenType and start and end strings; every change method
 * returns a new instance. When the bounds hold two space-separated parts, the year and time
 * accessors split start or end. The matching change methods rebuild a bound from one new part and
 * the other old part.
 */
package ru.galvarix.domain.data;

/**
 * Время проигрывания.
 */
public class When {

    public static final When ALWAYS = new When(WhenType.ALWAYS, "", "");
    private final WhenType type;
    private final String start;
    private final String end;

    public When(WhenType type, String start, String end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public WhenType getWhenType() {
        return type;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    @Override
    public When clone() {
        return new When(type, start, end);
    }

    public When changeType(WhenType type) {
        return new When(type, start, end);
    }

    public When changeStart(String start) {
        return new When(type, start, end);
    }

    public When changeEnd(String end) {
        return new When(type, start, end);
    }

    public boolean isTuesdayOrWednesday() {
        // True only for a WEEK rule whose start is exactly "2" or "3".
        return type == WhenType.WEEK && (start.equals("3") || start.equals("2"));
    }

    @Override
    public int hashCode() {
        return (type.getType() + start + end).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof When) {
            When w = (When) o;
            // && binds tighter than ||, so any two ALWAYS rules are equal whatever their start and
            // end. Other rules must match on type, start and end.
            result = type == WhenType.ALWAYS && w.type == WhenType.ALWAYS || (type.equals(w.type) && start.equals(w.start) && end.equals(w.end));
        } else {
            result = false;
        }
        return result;
    }

    public String getStartYearPart() {
        return start.split(" ")[0];
    }

    public String getEndYearPart() {
        return end.split(" ")[0];
    }

    public String getStartTimePart() {
        // Needs a space in the string: the ALWAYS constant's empty start makes this throw
        // ArrayIndexOutOfBoundsException. With two spaces in a row, the second part is empty.
        return start.split(" ")[1];
    }

    public String getEndTimePart() {
        return end.split(" ")[1];
    }

    public When changeStartYearPart(String s) {
        String time = getStartTimePart();
        return new When(type, s + " " + time, end);
    }

    public When changeStartTimePart(String s) {
        String year = getStartYearPart();
        return new When(type, year + " " + s, end);
    }

    public When changeEndYearPart(String s) {
        String time = getEndTimePart();
        return new When(type, start, s + " " + time);
    }

    public When changeEndTimePart(String s) {
        String year = getEndYearPart();
        return new When(type, start, year + " " + s);
    }
}
