package br.com.tornebex.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element that nothing else references may disappear
 * from it at any time.
 */
public class WeakHashSet<T> extends AbstractSet<T> {
    private final Set<T> elements = Collections.newSetFromMap(new WeakHashMap<T, Boolean>());

    @Override
    public boolean add(T element) {
        return elements.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return elements.remove(element);
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
