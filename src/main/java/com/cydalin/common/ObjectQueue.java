/*
 * Wraps a LinkedList that adds at the tail and reads at the head, so items come out in the order
 * they went in.
 */
package com.cydalin.common;

import java.util.LinkedList;

/** A first-in first-out queue of objects; callers synchronize on it themselves. */
public class ObjectQueue {
    private final LinkedList<Object> items = new LinkedList<Object>();

    public void add(Object item) {
        items.addLast(item);
    }

    /** The head, or null when empty. */
    public Object peek() {
        return items.peekFirst();
    }

    /** Takes the head off, or gives null when empty. */
    public Object poll() {
        return items.pollFirst();
    }

    /** Takes the head off. */
    public Object remove() {
        // Unlike poll, removeFirst throws NoSuchElementException on an empty queue.
        return items.removeFirst();
    }
}
