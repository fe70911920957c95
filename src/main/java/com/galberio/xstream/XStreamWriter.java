package com.galberio.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;

/**
 * Writes elements and values for the converters.
 */
public class XStreamWriter {
	private final HierarchicalStreamWriter writer;
	private final MarshallingContext context;

	/**
	 * Constructor.
	 * 
	 * @param writer The XStream writer.
	 * @param context The XStream context.
	 */
	public XStreamWriter(HierarchicalStreamWriter writer, MarshallingContext context) {
		this.writer = writer;
		this.context = context;
	}

	/**
	 * @param value The text of the current element.
	 */
	public void setValue(String value) {
		writer.setValue(value);
	}

	/**
	 * @param name The name of an attribute of the current element.
	 * @param value Its value.
	 */
	public void addAttribute(String name, String value) {
		writer.addAttribute(name, value);
	}

	/**
	 * @param name The name of a new element.
	 */
	public void startNode(String name) {
		writer.startNode(name);
	}

	/** End the current element. */
	public void endNode() {
		writer.endNode();
	}

	/**
	 * Write an element holding a string.
	 * 
	 * @param name The name of the element.
	 * @param value The value; nothing is written if {@code null}.
	 */
	public void writeString(String name, String value) {
		// Writing nothing for null lets readString return null, and the typed reads return their
		// default.
		if (value == null) return;
		startNode(name);
		setValue(value);
		endNode();
	}

	/**
	 * Write an element holding an int.
	 * 
	 * @param name The name of the element.
	 * @param value The value.
	 */
	public void writeInt(String name, int value) {
		writeString(name, String.valueOf(value));
	}

	/**
	 * Write an element holding an int if it is not the default.
	 * 
	 * @param name The name of the element.
	 * @param value The value.
	 * @param defaultValue The value that is not written.
	 */
	public void writeInt(String name, int value, int defaultValue) {
		// The default is not written, so the reader must use the same default, or the value
		// changes on load.
		if (value != defaultValue) writeInt(name, value);
	}

	/**
	 * Write an element holding a float if it is not the default.
	 * 
	 * @param name The name of the element.
	 * @param value The value.
	 * @param defaultValue The value that is not written.
	 */
	public void writeFloat(String name, float value, float defaultValue) {
		// NaN never equals the default, so NaN is always written.
		if (value != defaultValue) writeString(name, String.valueOf(value));
	}

	/**
	 * Write an element holding "true" if the value is true.
	 * 
	 * @param name The name of the element.
	 * @param value The value.
	 */
	public void writeBooleanIfTrue(String name, boolean value) {
		// False is not written; readBoolean must get the default false to read it back.
		if (value) writeString(name, "true");
	}

	/**
	 * Write an empty element that refers to another by its id.
	 * 
	 * @param name The name of the element.
	 * @param attribute The attribute holding the id.
	 * @param id The id.
	 */
	public void writeRef(String name, String attribute, String id) {
		// The id goes in an attribute, and the element has no text.
		startNode(name);
		addAttribute(attribute, id);
		endNode();
	}

	/**
	 * Write a reference.
	 * 
	 * @param ref The reference.
	 */
	public void write(DynamicElementRef<?> ref) {
		ref.marshal(this);
	}

	/**
	 * Write an element holding an object, converted by XStream.
	 * 
	 * @param name The name of the element.
	 * @param obj The object.
	 */
	public void writeObject(String name, Object obj) {
		startNode(name);
		context.convertAnother(obj);
		endNode();
	}

	/**
	 * Write an element for each object.
	 * 
	 * @param name The name of the elements.
	 * @param list The objects.
	 */
	public void writeObjects(String name, Collection<?> list) {
		// Objects are written in order, one element each, and an empty collection writes nothing.
		// readObjects reads them back while the next element has this name.
		for (Object obj : list) {
			writeObject(name, obj);
		}
	}
}
