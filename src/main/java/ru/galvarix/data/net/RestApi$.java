/*
 * Declares an empty public class with no members in the network package.
 */
package ru.galvarix.data.net;

public class RestApi$ {
}
