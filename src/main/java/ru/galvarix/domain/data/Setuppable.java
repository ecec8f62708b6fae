/*
 * Item with a reference that holds a list of setups, which can be replaced or extended.
 */
package ru.galvarix.domain.data;

import java.util.List;

public interface Setuppable extends Referencable {
    void setSetups(List<Setup> setups);

    List<Setup> getSetups();

    void addSetups(List<Setup> setups);

    void addSetup(Setup setup);
}
