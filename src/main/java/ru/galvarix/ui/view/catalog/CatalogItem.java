/*
 * Immutable value pairing an int with a name; equality needs both to match, while the hash uses
 * only the name, which agrees with equals because equal items share a name.
 */
package ru.galvarix.ui.view.catalog;

public class CatalogItem {
    private final int url;
    private final String name;

    public CatalogItem(int url, String name) {
        this.url = url;
        this.name = name;
    }

    public int getCoverImageUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CatalogItem) {
            CatalogItem c = (CatalogItem) o;
            return c.url == url && c.name.equals(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
