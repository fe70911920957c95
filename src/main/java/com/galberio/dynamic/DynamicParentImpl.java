package com.galberio.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the values of a {@link DynamicParent}; the parent delegates to it.
 */
public class DynamicParentImpl implements DynamicParent2 {
	/** The parent that delegates to us, if set. */
	private DynamicParent parent;
	/** The values added, in order. */
	private List<DynamicValue> values = new ArrayList<DynamicValue>();
	/** The derived values kept for a {@link DynamicParent2}. */
	private Set<DerivedValue> derivedValues = new LinkedHashSet<DerivedValue>();
	/** The named properties of a {@link DynamicParent2}. */
	private Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Set the parent that delegates to us.
	 * 
	 * @param inp The parent.
	 */
	public void setParent(DynamicParent inp) {
		// May be null; exists() then reports true.
		parent = inp;
	}

	/**
	 * @return The parent that delegates to us, {@code null} if not set.
	 */
	public DynamicParent getDynamicParent() {
		return parent;
	}

	/**
	 * @return {@code true} unless the parent that delegates to us no longer exists.
	 */
	public boolean exists() {
		// With no delegating parent, the values count as existing.
		return (parent == null) || parent.exists();
	}

	/** @see DynamicParent#addValue(DynamicValue) */
	public void addValue(DynamicValue value) {
		values.add(value);
	}

	/** @see DynamicParent#removeValue(DynamicValue) */
	public void removeValue(DynamicValue value) {
		values.remove(value);
	}

	/** @see DynamicParent#iterateValues() */
	public Iterator<DynamicValue> iterateValues() {
		return values.iterator();
	}

	/**
	 * @return The values added, in order.
	 */
	public List<DynamicValue> getDynamicValues() {
		// The live list, not a copy. Adding through it skips addValue.
		return values;
	}

	/** Dispose of every value added. */
	public void dispose() {
		// Values are disposed but stay in the list. A plain DynamicValue ignores dispose.
		for (DynamicValue value : values) {
			value.dispose();
		}
	}

	/** @see DynamicParent2#addDerivedValue(DerivedValue) */
	public void addDerivedValue(DerivedValue derived) {
		// The LinkedHashSet keeps insertion order and ignores a derived value added twice.
		derivedValues.add(derived);
	}

	/** @see DynamicParent2#getDerivedValues() */
	public Set<DerivedValue> getDerivedValues() {
		// The live set, so callers can change it directly.
		return derivedValues;
	}

	/** @see DynamicParent2#removeDerivedValue(DerivedValue) */
	public void removeDerivedValue(DerivedValue derived) {
		derivedValues.remove(derived);
	}

	/** @see DynamicParent2#setPropertyValue(String, String) */
	public void setPropertyValue(String name, String value) {
		// Null removes the entry, so getPropertyValue gives null both for a name never set and for
		// a removed one.
		if (value == null) properties.remove(name);
		else properties.put(name, value);
	}

	/** @see DynamicParent2#getPropertyValue(String) */
	public String getPropertyValue(String name) {
		return properties.get(name);
	}

	/** @see DynamicParent2#setPropertyValues(Map) */
	public void setPropertyValues(Map<String, String> inp) {
		for (Map.Entry<String, String> entry : inp.entrySet()) {
			// Applied one at a time. A null entry removes that name, and names not in the map are
			// left as they are.
			setPropertyValue(entry.getKey(), entry.getValue());
		}
	}
}
