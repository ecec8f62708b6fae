/*
 * Immutable pair of a URL and a tab name; DEFAULT and urlLessTabInfo both use an empty URL. Two
 * instances are equal when both the name and the URL are equal.
 */
package ru.galvarix.domain.data;

public class TabInfo {
    public static final TabInfo DEFAULT = new TabInfo("", new TabName("default"));
    private final String url;
    private final TabName name;

    public TabInfo(String url, TabName name) {
        this.url = url;
        this.name = name;
    }

    public static TabInfo urlLessTabInfo(TabName name) {
        return new TabInfo("", name);
    }

    public String getUrl() {
        return url;
    }

    public TabName getTabName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof TabInfo) {
            TabInfo ti = (TabInfo) o;
            result = ti.name.equals(name) && ti.url.equals(url);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the URL concatenated with the name's string form.
        return (url + name).hashCode();
    }
}
