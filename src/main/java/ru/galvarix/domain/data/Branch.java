/*
 * Immutable operator branch with a code and a display name; two branches with the same code match
 * even when their names differ.
 */
package ru.galvarix.domain.data;

/**
 * Operator branch (region); equality uses only the code.
 */
public class Branch {
    /**
     * The branch stored when the user skips the selection.
     */
    public static final Branch DEFAULT = new Branch("MGN", "MGN");
    private final String code;
    private final String name;

    public Branch(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashing only the code keeps hashCode consistent with equals, which ignores the name.
        return code.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Branch) && ((Branch) o).code.equals(code);
    }
}
