package com.galberio.dynamic;

import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

/**
 * A dynamic string, saved to a file when it is not {@code null}.
 */
public class DynamicString extends DynamicObject<String> {
	/**
	 * Constructor, with the value {@code null}.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 */
	public DynamicString(DynamicParent parent, String name) {
		super(parent, name);
	}

	/** Write the value if it is not {@code null}. */
	@Override
	public void marshal(XStreamWriter out) {
		// A null value is passed on as it is. Reading null back into a new value is no change, so
		// nothing is evaluated.
		out.writeString(getName(), getStatic());
	}

	/** Read the value, {@code null} when absent. */
	@Override
	public void unmarshal(XStreamReader in) {
		set(in.readString(getName()));
	}
}
