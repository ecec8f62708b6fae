/*
 * Object identified by an integer reference that can be read and replaced.
 */
package ru.galvarix.domain.data;

public interface Referencable {
    int getReference();

    void setReference(int code);
}
