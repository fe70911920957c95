package com.galberio.xstream;

import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;

/**
 * A dynamic value that refers to another element of the document, saved as a reference and resolved once the
 * whole document has been read.
 * 
 * @param <T> The type of the element.
 */
public abstract class DynamicElementRef<T> extends DynamicObject<T> {
	/**
	 * Constructor, referring to nothing.
	 * 
	 * @param parent The parent.
	 * @param name The name, also of the element written.
	 */
	public DynamicElementRef(DynamicParent parent, String name) {
		// Starts as null. unmarshalReference reads only what identifies the element;
		// resolveElement finds it after the whole document is read, because the element may come
		// later.
		super(parent, name);
	}

	/**
	 * Write the reference, as an element with our name.
	 * 
	 * @param out Where to write.
	 */
	@Override
	public abstract void marshal(XStreamWriter out);

	/**
	 * Read what identifies the element, from inside the element with our name.
	 * 
	 * @param in Where to read.
	 */
	public abstract void unmarshalReference(XStreamReader in);

	/**
	 * Find the element referred to, once the whole document has been read.
	 * 
	 * @param context The XStream context.
	 * @return The element.
	 */
	public abstract T resolveElement(Object context);
}
