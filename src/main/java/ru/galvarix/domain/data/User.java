/*
 * Empty class with no fields or behaviour of its own.
 */
package ru.galvarix.domain.data;

public class User {
}
