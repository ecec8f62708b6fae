/*
 * Read-only carrier of a service's state string from server JSON.
 */
package ru.galvarix.data.entity;

/**
 * Service status as the server sends it; field names are the JSON keys.
 */
public class ServiceEntity {
    private String state;

    public String getState() {
        return state;
    }
}
