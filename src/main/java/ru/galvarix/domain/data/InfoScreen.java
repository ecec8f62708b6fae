/*
 * Named info screen value with two predefined screens. Equality and hashing go by name only, so a
 * new InfoScreen with a matching name equals the predefined constant.
 */
package ru.galvarix.domain.data;

public class InfoScreen {
    public static final InfoScreen CHANNEL_INFO = new InfoScreen("Channel info");
    public static final InfoScreen MUSIC_BOX_INFO = new InfoScreen("Music box info");
    private final String name;

    public InfoScreen(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof InfoScreen) && ((InfoScreen) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
