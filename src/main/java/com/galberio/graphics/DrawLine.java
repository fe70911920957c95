package com.galberio.graphics;

import com.galberio.actions.ErrorHandler;

/**
 * Draw an line between to symbols.
 * Includes dragging of line arrow after drawing and making breakpoints.
 * Both types of dragging and breakpoints are supported in this class,
 * but they has to be made in the sub classes.
 * 
 */
public abstract class DrawLine extends DragSymbol {
	
	private boolean addBreakPoints = true;
	protected boolean finished = false;
	
	private Symbol from;
	private Symbol to;
	private Symbol highlite;

	public DrawLine(Diagram diagram) {
		// Starts with no symbol; the listener is already registered by the super constructor.
		super(diagram, null, 0,0);
	}

	protected void setAddBreakPoints(boolean b) {
		this.addBreakPoints = b;
	}
	
	public void setFrom(Symbol sym) { from = sym; }
	public Symbol getFrom() { return from; }

	public void setTo(Symbol sym) { to = sym; }
	public Symbol getTo() { return to; }

	public void setLine(LineSymbol sym) {
		// Set with removeAtCancel true, so cancelling discards a line that is not finished.
		setSymbol(sym, true);
	}
	
	public LineSymbol getLine() {
		return (LineSymbol)getSymbol();
	}

	/**
	 * Set the from symbol in case of line is to be drawn from the symbol
	 */
	@Override
	public void mouseDown(int x, int y) {
		Symbol sym;

		LineSymbol line = getLine();
		try {
		
		// The line being drawn is excluded, so the click cannot hit its own end point.
		if ((sym = diagram.findSymbolAtExcept(x, y, line)) != null && sym != line) {
			if (line == null) {
				if (canDrawLineFrom(sym, x, y)) {
					lineFrom(sym, x, y);
				}
			} else { // line != null
				if (canDrawLineTo(sym, x, y)) {
					lineTo(sym, x, y);
					endDragging();
				}
				else if (!addBreakPoints) {
					diagram.remove(line);
					endDragging();
				}
			}
		} else {  // no other symbol found at the point
			if (line != null) {
				// A click on empty space adds a breakpoint, or discards the line when breakpoints
				// are off.
				if (addBreakPoints) {
					line.addPoint(x, y);
					line.repaint();					
				} else {
					diagram.remove(line);
					endDragging();
				}
			}
		}
		} catch (Exception e) {
		    ErrorHandler errorHandler = diagram.getErrorHandler();
			// Shows the cause's message when the exception only wraps another.
			if (e.getCause() != null) errorHandler.showError("Draw Line", e.getCause().getMessage(), e.getCause());
			else errorHandler.showError("Draw Line", e.getMessage(), e);
			finished = true;
			endDragging();
			if (line != null) {
				diagram.remove(line);
			}
			diagram.setStatus(null);
		}
	}


	/**
	 * Move the line end point.
	 */
	@Override
	public void mouseMove(int x, int y) {
		boolean repaint = false;
		
		LineSymbol line = getLine();
		// sym may be null, so canDrawLineFrom and canDrawLineTo must accept null.
		Symbol sym = diagram.findSymbolAtExcept(x, y, line);
		if (line == null) {
			if (canDrawLineFrom(sym, x, y)) {
				repaint = highliteFrom(sym, x, y);
			} else {
				repaint = highliteFrom(null, x, y);
			}
		} else {  // line != null
			if (canDrawLineTo(sym, x, y)) {
				repaint = highliteTo(sym, x, y);
			} else {
				repaint = highliteTo(null, x, y);
			}
		}

		if (line != null) {
			// The line's end point follows the mouse until a target is clicked.
			line.moveTo(x, y);
			repaint = true;
		}
		if (repaint) diagram.repaint();
	}
	
	/** Return true if repaint is needed. */
	protected boolean highliteFrom(Symbol sym, int x, int y) {
		return highlite(sym);
	}
	
	/** Return true if repaint is needed. */
	protected boolean highliteTo(Symbol sym, int x, int y) {
		return highlite(sym);
	}

	/** Return true if repaint is needed. */
	protected boolean highlite(Symbol sym) {
		// Returns false when the highlight is unchanged, so no repaint is made.
		if (sym == highlite) {
			return false;
		}
		if (highlite != null) highlite.setHighlited(false);
		if (sym != null) sym.setHighlited(true);
		highlite = sym;
		return true;
	}
	
	@Override
	public void endDragging() {
		// Clears the status and the highlight before the super call drops the listener.
		diagram.setStatus(null);        // Always reset the status message
		if (highlite != null) highlite.setHighlited(false);
		super.endDragging();
	}
	
	/** Ends dragging only if the line is finished. */
	@Override
	public void mouseUp(int x, int y) {
		// The line is built by successive clicks, so releasing the mouse does not end it.
		if (finished) {
			endDragging();
		}
	}

	/**
	 * Return true is a line can be drawn from the supplied symbol.
	 */
	protected abstract boolean canDrawLineFrom(Symbol sym, int x, int y);
	
	protected abstract boolean canDrawLineTo(Symbol sym, int x, int y);

	protected abstract void lineFrom(Symbol aFrom, int x, int y);
	
	protected abstract void lineTo(Symbol aTo, int x, int y);
}
