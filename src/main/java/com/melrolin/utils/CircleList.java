/*
 * Cycles through items in insertion order, with an index that wraps back to 0.
 */
package com.melrolin.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list walked round in a circle: next() moves on one item (after the last comes the first) and
 * returns it; current() is the item last moved to, the first one before any next().
 */
public class CircleList<T> {

	private final List<T> items = new ArrayList<>();
	private int index = 0;

	public void add(T item) {
		items.add(item);
	}

	public T next() {
		// Needs at least one item, because with none the modulo divides by zero and throws
		// ArithmeticException. With 3 items, index 2 wraps to 0.
		index = (index + 1) % items.size();
		return items.get(index);
	}

	public T current() {
		return items.get(index);
	}
}
