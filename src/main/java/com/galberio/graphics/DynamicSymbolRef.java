/*
 * Persists a symbol reference as the diagram's id for that symbol. Marshalling writes the id under
 * the attribute "symbol". Unmarshalling only keeps it in a transient field, so resolveElement must
 * run afterwards to look the symbol up in the parent's diagram through the current SymbolResolver.
 */
package com.galberio.graphics;

import com.galberio.xstream.DynamicElementRef;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

public class DynamicSymbolRef<T extends Symbol> extends DynamicElementRef<T> {
	private transient String symbolId;

	public DynamicSymbolRef(SymbolParent parent, String name) {
		super(parent, name);
		assert parent != null : "parent is null";
	}
	
	@Override
	public void marshal(XStreamWriter out) {
		Symbol symbol = get();
		// An unset reference writes nothing.
		if (symbol == null) return;
		
		Diagram diagram = symbol.getDiagram();
		out.writeRef(getName(), "symbol", diagram.getSymbolId(symbol));
	}

	@Override
	public void unmarshalReference(XStreamReader in) {
		symbolId = in.getAttribute("symbol");
	}

	@Override
	@SuppressWarnings({ "unchecked", "cast" })
	public T resolveElement(Object context) {
		SymbolParent parent = (SymbolParent)getParent();
		Diagram diagram = parent.getDiagram();
		T symbol = (T)SymbolResolver.getCurrent().findSymbol(diagram, symbolId);
		assert symbol != null : "Symbol "+symbolId+" not found in "+diagram;
		return symbol;
	}
}
