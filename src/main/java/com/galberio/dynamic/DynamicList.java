package com.galberio.dynamic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A dynamic list. Reading it records a dependency; each change evaluates again what depends on it. It is not
 * saved to a file.
 * 
 * @param <T> The type of the items.
 */
public class DynamicList<T> extends DynamicObject<List<T>> implements Iterable<T> {
	/**
	 * Constructor, with an empty list.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 */
	public DynamicList(DynamicParent parent, String name) {
		// Each list gets its own ArrayList. Setting an equal list counts as no change, and the old
		// instance is kept.
		super(parent, name, new ArrayList<T>());
	}

	/**
	 * @param index The index.
	 * @return The item at the index.
	 */
	public T get(int index) {
		// Reading one item records a dependency on the whole list.
		return get().get(index);
	}

	/**
	 * @return The number of items.
	 */
	public int size() {
		return get().size();
	}

	/**
	 * @param item The item.
	 * @return {@code true} if the list contains the item.
	 */
	public boolean contains(T item) {
		return get().contains(item);
	}

	/**
	 * @param item The item.
	 * @return The index of the item, -1 if not found.
	 */
	public int indexOf(T item) {
		return get().indexOf(item);
	}

	/**
	 * Iterate the items.
	 */
	public Iterator<T> iterator() {
		return get().iterator();
	}

	/**
	 * @param item The item to add at the end.
	 */
	public void add(T item) {
		// Changes go through getStatic, so the change is not recorded as a dependency. changed()
		// is then called because the list object itself stays the same.
		getStatic().add(item);
		changed();
	}

	/**
	 * @param index Where to add.
	 * @param item The item to add.
	 */
	public void add(int index, T item) {
		getStatic().add(index, item);
		changed();
	}

	/**
	 * @param index Where to set.
	 * @param item The new item.
	 */
	public void set(int index, T item) {
		getStatic().set(index, item);
		changed();
	}

	/**
	 * @param index The index of the item to remove.
	 */
	public void remove(int index) {
		getStatic().remove(index);
		changed();
	}

	/**
	 * @param item The item to remove.
	 */
	public void remove(T item) {
		// Only a removal that found the item counts as a change.
		if (getStatic().remove(item)) changed();
	}

	/** Remove every item. */
	public void clear() {
		getStatic().clear();
		changed();
	}
}
