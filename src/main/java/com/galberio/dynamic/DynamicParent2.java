package com.galberio.dynamic;

import java.util.Map;
import java.util.Set;

/**
 * A {@link DynamicParent} that also keeps a set of derived values and named string properties.
 */
public interface DynamicParent2 extends DynamicParent {

	/**
	 * @param derived The derived value to keep.
	 */
	void addDerivedValue(DerivedValue derived);

	/**
	 * @return The derived values kept.
	 */
	Set<DerivedValue> getDerivedValues();

	/**
	 * @param derived The derived value to forget.
	 */
	void removeDerivedValue(DerivedValue derived);

	/**
	 * Set a named property.
	 * 
	 * @param name The name of the property.
	 * @param value The value, {@code null} to remove it.
	 */
	void setPropertyValue(String name, String value);

	/**
	 * @param name The name of the property.
	 * @return The value of the property, {@code null} if not set.
	 */
	String getPropertyValue(String name);

	/**
	 * Set several named properties.
	 * 
	 * @param values The values by name.
	 */
	void setPropertyValues(Map<String, String> values);
}
