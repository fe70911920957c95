/*
 * Keeps a per-thread registry that maps id strings to symbols. start installs a fresh resolver for
 * the calling thread, storeSymbolId records symbols under ids, findSymbol looks them up, and
 * cleanUp clears the thread's slot.
 */
package com.galberio.graphics;

import java.util.HashMap;
import java.util.LinkedList;

public class SymbolResolver {

	private static ThreadLocal<SymbolResolver> current = new ThreadLocal<SymbolResolver>();
	private HashMap<String, LinkedList<Symbol>> symbolsById = new HashMap<String, LinkedList<Symbol>>();
	private boolean ignoreDiagram;
	
	public static void start(boolean ignoreDiagram) {
		SymbolResolver resolver = new SymbolResolver();
		resolver.ignoreDiagram = ignoreDiagram;
		current.set(resolver);
	}
	
	public static SymbolResolver getCurrent() {
		return current.get();
	}

	public static void cleanUp() {
		current.set(null);
	}

	public void storeSymbolId(Symbol symbol, String id) {
		LinkedList<Symbol> list = symbolsById.get(id);
		if (list == null) {
			list = new LinkedList<Symbol>();
			symbolsById.put(id, list);
		}
		list.add(symbol);
	}

	/**
	 * Several symbols may share one id. The first one stored in the given diagram wins, or simply
	 * the first one stored when ignoreDiagram is set.
	 */
	public Symbol findSymbol(Diagram diagram, String symbolId) {
		LinkedList<Symbol> list = symbolsById.get(symbolId);
		if (list == null)
			return null;
		for (Symbol symbol : list) {
			if (ignoreDiagram || symbol.getDiagram() == diagram) {
				return symbol;
			}
		}
		return null;
	}
}
