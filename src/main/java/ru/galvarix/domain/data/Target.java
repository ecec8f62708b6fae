/*
 * Immutable description of whom a setup is aimed at: a type, a code and a display name. Shared
 * constants cover everyone, no target and the default group. getWithCode and getWithName return
 * copies with one field replaced, and fromTargetGroup builds a GROUP target from a group's code
 * and name.
 */
package ru.galvarix.domain.data;

public class Target {

    public static final Target EVERYONE = new Target(TargetType.DEFAULT, "", "");
    public static final Target NO_TARGET = new Target(TargetType.SYSTEM, "-1", "-1");
    public static final Target DEFAULT_GROUP = new Target(TargetType.GROUP, "", "");

    private final TargetType type;
    private final String code;
    private final String name;

    public Target(TargetType type, String code, String name) {
        this.type = type;
        this.code = code;
        this.name = name;
    }

    public static Target fromTargetGroup(TargetGroup targetGroup) {
        return new Target(TargetType.GROUP, targetGroup.getCode(), targetGroup.getName());
    }

    public TargetType getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Target getWithCode(String code) {
        return new Target(type, code, name);
    }

    public Target getWithName(String name) {
        return new Target(type, code, name);
    }

    public String toHumanReadableString() {
        // DEFAULT targets show as empty text. Other targets show the name when it has non-blank
        // text and otherwise fall back to the code, so a GROUP target named "  " shows its code.
        return type == TargetType.DEFAULT ? "" : name != null && name.trim().length() != 0 ? name : code;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof Target) {
            Target t = (Target) o;
            result = t.type.equals(type) && t.code.equals(code) && t.name.equals(name);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Built from the type's string plus the code and the name.
        return (type.getType() + code + name).hashCode();
    }

}
