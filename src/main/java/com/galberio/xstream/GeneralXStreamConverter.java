package com.galberio.xstream;

import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicValue;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts a {@link DynamicParent} by writing and reading its saved dynamic values. Subclasses add what else is
 * saved.
 * 
 * @param <T> The class converted.
 */
public class GeneralXStreamConverter<T extends DynamicParent> implements Converter {
	private final Class<T> clazz;

	/**
	 * Constructor.
	 * 
	 * @param clazz The class converted; it needs a constructor without arguments.
	 */
	public GeneralXStreamConverter(Class<T> clazz) {
		this.clazz = clazz;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		// Exact match only. A subclass is not handled by this converter and needs its own.
		return type == clazz;
	}

	/** {@inheritDoc} */
	public final void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// Final; subclasses override the typed marshal below instead.
		marshal(clazz.cast(source), new XStreamWriter(writer, context));
	}

	/** Create the object and read it. */
	public final Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		T dup;
		try {
			// Reading relies on the new instance holding the same values, in the same order, as
			// the one written, since each value reads its own elements in turn.
			dup = clazz.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			// Wrapped so XStream reports it as a conversion failure.
			throw new ConversionException("Cannot create " + clazz.getName(), e);
		}
		unmarshal(dup, new XStreamReader(reader, context));
		return dup;
	}

	/**
	 * Write the saved dynamic values of the object.
	 * 
	 * @param org The object.
	 * @param out Where to write.
	 */
	protected void marshal(T org, XStreamWriter out) {
		// Written in iterateValues order. Values that are not saved write nothing.
		for (Iterator<DynamicValue> i = org.iterateValues(); i.hasNext();) {
			i.next().marshal(out);
		}
	}

	/**
	 * Read the saved dynamic values of the object.
	 * 
	 * @param dup The object created.
	 * @param in Where to read.
	 */
	protected void unmarshal(T dup, XStreamReader in) {
		for (Iterator<DynamicValue> i = dup.iterateValues(); i.hasNext();) {
			i.next().unmarshal(in);
		}
	}

	/**
	 * Write an object in an element named by its class.
	 * 
	 * @param obj The object.
	 * @param out Where to write.
	 */
	protected void writeObject(Object obj, XStreamWriter out) {
		// The element name is the full class name, which readObject loads back with Class.forName.
		out.writeObject(obj.getClass().getName(), obj);
	}

	/**
	 * Read an object written by {@link #writeObject(Object, XStreamWriter)}.
	 * 
	 * @param current The object that holds it.
	 * @param in Where to read.
	 * @return The object, {@code null} if the next element does not name a {@link DynamicParent} class.
	 */
	protected Object readObject(Object current, XStreamReader in) {
		// Null means there is no further element, which ends readList.
		String name = in.nextElement();
		if (name == null) return null;
		Class<?> type;
		try {
			// Passing false loads the class without initializing it, so no static code runs before
			// the type check.
			type = Class.forName(name, false, clazz.getClassLoader());
		}
		catch (ClassNotFoundException e) {
			return null;
		}
		// Only DynamicParent classes are read. An element naming any other class ends the list.
		if (!DynamicParent.class.isAssignableFrom(type)) return null;
		return in.readObject(current, name, type);
	}

	/**
	 * Read the objects that come next.
	 * 
	 * @param dup The object that holds them.
	 * @param in Where to read.
	 * @return The objects.
	 */
	protected List<Object> readList(T dup, XStreamReader in) {
		List<Object> list = new ArrayList<Object>();
		Object obj;
		// Objects are kept in document order. If the first element does not qualify, the list is
		// empty.
		while ((obj = readObject(dup, in)) != null) {
			list.add(obj);
		}
		return list;
	}
}
