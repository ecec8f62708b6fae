/*
 * Read-only carrier of a bundle's name, order and reference from server JSON; order and reference
 * are boxed Integers, so they can be null.
 */
package ru.galvarix.data.entity;

/**
 * Bundle (bottom tab) as the server sends it; field names are the JSON keys.
 */
public class ToolbarItemsEntity {
    private String name;
    private Integer order;
    private Integer reference;

    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }

    public Integer getReference() {
        return reference;
    }
}
