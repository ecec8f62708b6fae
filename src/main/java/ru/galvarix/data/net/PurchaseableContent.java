/*
 * Caches owned items of one type keyed by reference, with a load time that marks when the cache
 * must be reloaded. Writes take a private lock; contains and getItem read the map directly.
 */
package ru.galvarix.data.net;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Purchaseable;
import ru.galvarix.domain.data.Song;

public class PurchaseableContent<A extends Purchaseable> {
    public static long LIFE_TIME = 1000*60*30; // 30 минут

    /**
     * Zero means never loaded, so isOutdated is true; addItem does not refresh it.
     */
    private long loadedTime = 0;
    private Map<Integer, A> map = new HashMap<>();
    private final Object lock = new Object();

    public void addItems(Collection<A> collection) {
        synchronized (lock) {
            for (A a : collection) {
                map.put(a.getReference(), a);
            }
            loadedTime = System.currentTimeMillis();
        }
    }

    public boolean contains(A a) {
        return map.containsKey(a.getReference());
    }

    public A getItem(int reference) {
        return map.get(reference);
    }

    public void addItem(A a) {
        synchronized (lock) {
            map.put(a.getReference(), a);
        }
    }

    public void removeItem(A a) {
        synchronized (lock) {
            map.remove(a.getReference());
        }
    }

    public static List<Song> getUserContent(Pair<List<Song>,List<CatalogueData>> data) {
        List<Song> result = new ArrayList<>();
        // Duplicate references are kept here; addItems keeps the last one per reference.
        result.addAll(data.first);
        for(CatalogueData d: data.second) {
            if (d.isMusicBox()) {
                result.addAll(d.getSongs());
            }
        }
        return result;
    }

    public void clear() {
        synchronized (lock) {
            for(Purchaseable purchaseable: map.values()) {
                // Flags are reset first, so items still held elsewhere stop showing as purchased.
                purchaseable.setPurchased(false);
            }
            map.clear();
            loadedTime = 0;
        }
    }

    public boolean isOutdated() {
        // Loaded at time T, the cache becomes outdated once the clock passes T + 1,800,000 ms.
        return System.currentTimeMillis() > loadedTime + LIFE_TIME;
    }
}
