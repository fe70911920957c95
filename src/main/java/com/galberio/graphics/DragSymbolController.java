package com.galberio.graphics;

/**
 * Controller for a symbol on the diagram which enables the
 * use of DragPoint to drag the point of a LineSymbol.
 * 
 */
public interface DragSymbolController {
	public DragPoint handleDragSymbol(Symbol aSymbol);
}
