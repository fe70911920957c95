package com.galberio.dynamic;

import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

/**
 * A dynamic integer, saved to a file.
 */
public class DynamicInt extends DynamicObject<Integer> {
	/**
	 * Constructor, with the value 0.
	 * 
	 * @param parent The parent.
	 * @param name The name.
	 */
	public DynamicInt(DynamicParent parent, String name) {
		super(parent, name, 0);
	}

	/** Write the value as an element with our name. */
	@Override
	public void marshal(XStreamWriter out) {
		// Always written, even when 0, because unmarshal reads it without a default.
		out.writeInt(getName(), getStatic());
	}

	/** Read the value from the element with our name. */
	@Override
	public void unmarshal(XStreamReader in) {
		set(in.readInt(getName()));
	}
}
