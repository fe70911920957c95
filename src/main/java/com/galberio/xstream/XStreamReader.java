package com.galberio.xstream;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads elements and values for the converters. A value that may be absent is read only when the next element
 * has its name.
 */
public class XStreamReader {
	private final HierarchicalStreamReader reader;
	private final UnmarshallingContext context;
	/** The attributes of the current element, kept when its value is read; {@code null} if not kept. */
	private Map<String, String> attributes = null;

	/**
	 * Constructor.
	 * 
	 * @param reader The XStream reader; it must be able to peek at the next element.
	 * @param context The XStream context.
	 */
	public XStreamReader(HierarchicalStreamReader reader, UnmarshallingContext context) {
		this.reader = reader;
		this.context = context;
	}

	/**
	 * Get the text of the current element. Its attributes are kept, since a pull parser loses them once it has
	 * read the text.
	 * 
	 * @return The text of the current element.
	 */
	public String getValue() {
		attributes = new HashMap<String, String>();
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			attributes.put(reader.getAttributeName(i), reader.getAttribute(i));
		}
		return reader.getValue();
	}

	/**
	 * @param name The name of an attribute of the current element.
	 * @return Its value, {@code null} if absent.
	 */
	public String getAttribute(String name) {
		// Attributes kept by getValue are used here because the parser may have lost them after
		// the text was read. moveDownOptional and endElement reset them to null, so any other
		// element reads from the reader.
		return (attributes != null) ? attributes.get(name) : reader.getAttribute(name);
	}

	/**
	 * @return The name of the next child element, {@code null} if there is none.
	 */
	public String nextElement() {
		// hasMoreChildren is checked first, so peekNextChild is only called when a child exists.
		if (!reader.hasMoreChildren()) return null;
		// This cast needs a reader that implements ExtendedHierarchicalStreamReader; any other
		// reader throws ClassCastException.
		return ((ExtendedHierarchicalStreamReader) reader).peekNextChild();
	}

	/**
	 * Move into the next element if it has the name.
	 * 
	 * @param name The name.
	 * @return {@code true} if moved; then call {@link #endElement()} after reading it.
	 */
	public boolean moveDownOptional(String name) {
		if (!name.equals(nextElement())) return false;
		reader.moveDown();
		// The kept attributes belonged to the element read before, so they must not answer for
		// this one.
		attributes = null;
		return true;
	}

	/** Move out of the element moved into. */
	public void endElement() {
		reader.moveUp();
		attributes = null;
	}

	/**
	 * Read an element holding a string.
	 * 
	 * @param name The name of the element.
	 * @return The string, {@code null} if the next element is not that.
	 */
	public String readString(String name) {
		if (!moveDownOptional(name)) return null;
		// This reads the reader directly, not through getValue, so no attributes are kept for the
		// element.
		String value = reader.getValue();
		endElement();
		return value;
	}

	/**
	 * Read an element holding an int that must be there.
	 * 
	 * @param name The name of the element.
	 * @return The value.
	 * @throws ConversionException If the next element is not that.
	 */
	public int readInt(String name) {
		String value = readString(name);
		// The message gives the name found instead, or null when there are no more children.
		if (value == null) throw new ConversionException("Expected element " + name + ", found " + nextElement());
		// Text that is not an int throws NumberFormatException, not ConversionException.
		return Integer.parseInt(value);
	}

	/**
	 * Read an element holding an int that may be absent.
	 * 
	 * @param name The name of the element.
	 * @param defaultValue The value when absent.
	 * @return The value.
	 */
	public int readInt(String name, int defaultValue) {
		String value = readString(name);
		return (value == null) ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * Read an element holding a float that may be absent.
	 * 
	 * @param name The name of the element.
	 * @param defaultValue The value when absent.
	 * @return The value.
	 */
	public float readFloat(String name, float defaultValue) {
		String value = readString(name);
		return (value == null) ? defaultValue : Float.parseFloat(value);
	}

	/**
	 * Read an element holding a boolean that may be absent.
	 * 
	 * @param name The name of the element.
	 * @param defaultValue The value when absent.
	 * @return The value.
	 */
	public boolean readBoolean(String name, boolean defaultValue) {
		String value = readString(name);
		// Present text other than "true" (in any case) gives false, never the default.
		return (value == null) ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * Read a reference, if its element is next. It is resolved when the whole document has been read.
	 * 
	 * @param ref The reference.
	 */
	public <T> void read(final DynamicElementRef<T> ref) {
		if (!moveDownOptional(ref.getName())) return;
		// The reference reads its own content while inside its element, before endElement moves
		// out.
		ref.unmarshalReference(this);
		endElement();
		// This runs after the whole document is read, so an element that comes later in the file
		// can still be resolved.
		context.addCompletionCallback(new Runnable() {
			public void run() {
				ref.set(ref.resolveElement(context));
			}
		}, 0);
	}

	/**
	 * Read an element holding an object, converted by XStream.
	 * 
	 * @param current The object that holds it.
	 * @param name The name of the element.
	 * @param type The type of the object.
	 * @return The object, {@code null} if the next element is not that.
	 */
	public <T> T readObject(Object current, String name, Class<T> type) {
		if (!moveDownOptional(name)) return null;
		T obj = type.cast(context.convertAnother(current, type));
		endElement();
		return obj;
	}

	/**
	 * Read the elements with the name that come next.
	 * 
	 * @param parent The object that holds them.
	 * @param name The name of the elements.
	 * @param type The type of the objects.
	 * @return The objects.
	 */
	public <T> List<T> readObjects(Object parent, String name, Class<T> type) {
		List<T> list = new ArrayList<T>();
		T obj;
		// This stops at the first next element with another name. Later elements with this name
		// are not read.
		while ((obj = readObject(parent, name, type)) != null) {
			list.add(obj);
		}
		return list;
	}
}
