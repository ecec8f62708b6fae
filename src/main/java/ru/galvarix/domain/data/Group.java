/*
 * Immutable group identified by a GroupType and a string id.
 */
package ru.galvarix.domain.data;

public class Group {
    private final GroupType type;
    private final String id;

    public Group(GroupType type, String id) {
        this.type = type;
        this.id = id;
    }

    public GroupType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Hashes only the id. equals also requires the same type, compared with ==, which works
     * because GroupType has a fixed set of constants.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if(o instanceof Group) {
            Group g = (Group)o;
            result = (g.type == type) && g.id.equals(id);
        } else {
            result = false;
        }

        return result;
    }
}
