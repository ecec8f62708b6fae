/*
 * A thread-safe list of NeighbouringCell that can be copied element by element. It also renders as
 * ';'-joined printable strings or as a JSON array of each cell's object.
 */
package com.bralatro.mcc.api.types;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class NeighbouringCellList extends CopyOnWriteArrayList<NeighbouringCell> {

    private static final long serialVersionUID = -8140212195420684791L;

    public NeighbouringCellList() {
    }

    /**
     * Builds each element through the NeighbouringCell copy constructor, so the new list shares no
     * cell objects with src.
     */
    public NeighbouringCellList(NeighbouringCellList src) {
        for (NeighbouringCell c : src) add(new NeighbouringCell(c));
    }

    @Override
    synchronized public String toString() {
        String result = "";
        int i = 0;
        for (NeighbouringCell c : this) {
            if (i > 0) result += ";";
            result += c.toString();
            i++;
        }
        return result;
    }

    synchronized public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (NeighbouringCell c : this) array.put(c.toJsonObject());
        return array;
    }
}
