package com.galberio.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the items of a collection that a {@link Filter} chooses.
 * 
 * @param <T> The type of the items.
 */
public class FilterIterator<T> implements Iterator<T> {
	private final Iterator<T> iterator;
	private final Filter<T> filter;
	/** The next item chosen, {@code null} if not found yet. */
	private T next = null;

	/**
	 * @param collection The items.
	 * @param filter What chooses them.
	 */
	public FilterIterator(Collection<T> collection, Filter<T> filter) {
		this.iterator = collection.iterator();
		this.filter = filter;
	}

	/** {@inheritDoc} */
	public boolean hasNext() {
		// Null marks that no item is found yet, so a null item is skipped even when the filter
		// accepts it.
		while (next == null && iterator.hasNext()) {
			T item = iterator.next();
			if (filter.use(item)) next = item;
		}
		return next != null;
	}

	/** {@inheritDoc} */
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		T item = next;
		// Clearing the field makes the next hasNext look ahead again.
		next = null;
		return item;
	}
}
