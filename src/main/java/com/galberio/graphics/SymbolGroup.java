/*
 * A composite symbol that holds a list of parts and passes drawing, depth drawing and hit tests on
 * to each part in insertion order.
 */
package com.galberio.graphics;

import java.util.ArrayList;

public class SymbolGroup extends Symbol {

	private ArrayList<Symbol> parts = new ArrayList<Symbol>();

	@Override
	public String toString() {
		return "SymbolGroup[" + parts.size() + " parts]";
	}

	public void add(Symbol part) {
		parts.add(part);
	}

	public void remove(Symbol part) {
		parts.remove(part);
	}

	@Override
	public String getText() {
		return "Group";
	}

	@Override
	public void draw(DiagramView painter) {
		for (Symbol symbol : parts) {
			symbol.draw(painter);
		}
	}
	
	@Override
	public void drawDepth(DiagramView painter) {
		for (Symbol symbol : parts) {
			symbol.drawDepth(painter);
		}
	}

	@Override
	public boolean isAt(int x, int y) {
		// A point hits the group if any part contains it, so an empty group never hits.
		for (Symbol symbol : parts) {
			if (symbol.isAt(x, y)) {
				return true;
			}
		}
		return false;
	}
}
