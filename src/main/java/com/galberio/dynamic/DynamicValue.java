package com.galberio.dynamic;

import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named value of a {@link DynamicParent}. The {@link DerivedValue}s that read it with {@code get()} are
 * evaluated again when it changes.
 */
public class DynamicValue {
	/** Depth of the transactions begun and not ended. */
	private static int transactions = 0;
	/** Derived values waiting for the outermost transaction to end. */
	private static Set<DerivedValue> waiting = new LinkedHashSet<DerivedValue>();

	private final DynamicParent parent;
	private final String name;
	/** The derived values that read this value when they were last evaluated. */
	private transient Set<DerivedValue> dependants = new LinkedHashSet<DerivedValue>();

	/**
	 * Constructor. Adds the value to its parent.
	 * 
	 * @param parent The parent, may be {@code null}.
	 * @param name The name of the value.
	 */
	public DynamicValue(DynamicParent parent, String name) {
		this.parent = parent;
		this.name = name;
		// Added in the constructor, so the parent's order of values is construction order, and
		// that is the order used for saving and reading.
		if (parent != null) parent.addValue(this);
	}

	/**
	 * @return The parent.
	 */
	public DynamicParent getParent() {
		return parent;
	}

	/**
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Begin a transaction: the derived values depending on values changed wait until the outermost transaction
	 * ends.
	 */
	public static void beginTransaction() {
		transactions++;
	}

	/**
	 * End a transaction. When the outermost ends, the waiting derived values are evaluated again.
	 */
	public static void endTransaction() {
		transactions--;
		// Only the outermost end flushes, so begin and end must come in pairs. Each value is
		// removed before update, and one queued again during the flush is evaluated again until
		// nothing waits.
		while (transactions == 0 && !waiting.isEmpty()) {
			Iterator<DerivedValue> i = waiting.iterator();
			DerivedValue derived = i.next();
			i.remove();
			derived.update();
		}
	}

	/**
	 * Record that the derived value being evaluated depends on this value. Called when the value is read with
	 * {@code get()}.
	 */
	protected void used() {
		DerivedValue current = DerivedValue.current();
		if (current != null) {
			// Both directions are recorded so forgetDependencies can remove the link later.
			dependants.add(current);
			current.dependsOn(this);
		}
	}

	/** Forget a derived value that no longer depends on this value. */
	void forget(DerivedValue derived) {
		dependants.remove(derived);
	}

	/**
	 * Evaluate again the derived values that depend on this value, now or when the transaction ends.
	 */
	protected void changed() {
		// Iterates a copy because update changes this value's dependants. waiting is a set, so a
		// value changed twice within one transaction is evaluated once.
		for (DerivedValue derived : new ArrayList<DerivedValue>(dependants)) {
			if (transactions > 0) waiting.add(derived);
			else derived.update();
		}
	}

	/**
	 * Dispose of the value. A plain value keeps its value and what depends on it.
	 */
	public void dispose() {
	}

	/**
	 * Write the value if it is saved to a file. The default is not to save it.
	 * 
	 * @param out Where to write.
	 */
	public void marshal(XStreamWriter out) {
	}

	/**
	 * Read the value if it is saved to a file. The default is not to save it.
	 * 
	 * @param in Where to read.
	 */
	public void unmarshal(XStreamReader in) {
	}
}
