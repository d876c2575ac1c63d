package com.collection.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The items seen most recently, at most CAPACITY of them; once full, each new item takes the
 * place of the oldest, at head.
 */
public final class SeenSet<T> {
    static final int CAPACITY = 100;

    public final List<T> items = new ArrayList<>();
    public int size;
    public int head;

    /**
     * @return true when the item was not among the ones seen
     */
    public boolean add(final T item) {
        if (items.contains(item)) {
            return false;
        }
        if (size < CAPACITY) {
            items.add(item);
            size++;
        } else {
            items.set(head, item);
            head = (head + 1) % CAPACITY;
        }
        return true;
    }
}
