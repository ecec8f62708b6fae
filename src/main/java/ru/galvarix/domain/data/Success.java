/*
 * Marker value: the private constructor makes SUCCESS the only instance.
 */
package ru.galvarix.domain.data;

public class Success {
    private Success(){

    }

    public static final Success SUCCESS = new Success();
}
