package com.galberio.dynamic;

import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

/**
 * A dynamic boolean, saved to a file when it is true.
 */
public class DynamicBoolean extends DynamicObject<Boolean> {
	/**
	 * Constructor.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 * @param initial The initial value.
	 */
	public DynamicBoolean(DynamicParent parent, String name, boolean initial) {
		super(parent, name, initial);
	}

	/** Write the value if it is true. */
	@Override
	public void marshal(XStreamWriter out) {
		// False writes nothing, and unmarshal reads an absent element as false, so the value
		// survives saving and reading.
		out.writeBooleanIfTrue(getName(), getStatic());
	}

	/** Read the value, false when absent. */
	@Override
	public void unmarshal(XStreamReader in) {
		set(in.readBoolean(getName(), false));
	}
}
