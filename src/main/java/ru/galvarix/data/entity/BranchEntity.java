/*
 * Read-only carrier of a branch's code and name as parsed from the server's JSON.
 */
package ru.galvarix.data.entity;

/**
 * Branch as the server sends it; field names are the JSON keys.
 */
public class BranchEntity {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
