/*
 * Function from T to R whose apply may throw the checked JSONException, which
 * java.util.function.Function cannot declare.
 */
package ru.galvarix.data.mapper;

import org.json.JSONException;

public interface ParseFunction <T, R> {
    R apply(T t) throws JSONException;
}
