package com.galberio.graphics;

import java.awt.Point;

/**
 * Drag a symbol on the diagram.
 * 
 */
	public class DragSymbol implements MyMouseListener {
		/**
		 * With any other direction value, mouseMove moves nothing but still repaints and marks the
		 * diagram dirty.
		 */
		public static final int FREELY = 0;
		public static final int HORIZONTALLY = 1;
		public static final int VERTICALLY = 2;
		
		/** The symbol which is dragged. */
		private Symbol symbol;
		private int direction = FREELY;
		
		/**
		 * Holds the last mouse position, so each move applies only the change since then.
		 */
		private int dragX = 0; // Previous drag point.
		private int dragY = 0;
		
		private int startX;
		private int startY;

		protected Diagram diagram;
		
		/**
		 * Set only through setSymbol; the constructors leave it false.
		 */
		private boolean removeAtCancel;
		
		/**
		 * Start dragging a symbol on the diagram.
		 * @param inpSym Symbol to drag.
		 * @param fromX
		 * @param fromY
		 */
		public DragSymbol(Diagram diagram, Symbol inpSym, int fromX, int fromY) {
			this(diagram, inpSym, fromX,fromY, FREELY);
		}

		/**
		 * Start dragging a symbol on the diagram.
		 * @param inpSym Symbol to drag.
		 * @param fromX
		 * @param fromY
		 */
		public DragSymbol(Diagram diagram, Symbol inpSym, int fromX, int fromY, int inpDir) {
			symbol = inpSym;
			startX = fromX;
			dragX = fromX;
			startY = fromY;
			dragY = fromY;
			direction = inpDir;
			// Constructing registers this object as the diagram's mouse listener right away.
			startDragging(diagram);
		}
		
		public Point getStartLocation() {
			return new Point(startX, startY);
		}

		private void startDragging(Diagram diagram) {
			this.diagram = diagram;
			diagram.setMouseListener(this);
		}

		public void setDirection(int inp) {
			direction = inp;
		}

		public Diagram getDiagram() { return diagram; }

		protected void setSymbol(Symbol sym, boolean removeAtCancel) {
			this.symbol = sym;
			this.removeAtCancel = removeAtCancel;
		}
		public Symbol getSymbol() { return symbol; }

		/**
		 * Start dragging a symbol on the diagram from a new point.
		 * @param inpSym Symbol to drag.
		 * @param fromX
		 * @param fromY
		 */
		public void startAt(Symbol inpSym, int fromX, int fromY) {
			// Keeps the direction and removeAtCancel, and does not register the listener again.
			symbol = inpSym;
			startX = fromX;
			dragX = fromX;
			startY = fromY;
			dragY = fromY;
		}

		/**
		 * Does nothing
		 */
		@Override
		public void mouseDown(int x, int y) {};

		@Override
		public void mouseUp(int x, int y) {
			endDragging();
		}

		/**
		 * Implements positioning of the symbol on the diagram.
		 */
		@Override
		public void mouseMove(int x, int y) {
			// After endDragging the symbol is null, so later moves are ignored.
			if (symbol == null) return;
			diagram.cancelTyping();
			switch (direction) {
			case FREELY: symbol.move(x - dragX, y - dragY);
			break;
			case HORIZONTALLY: symbol.move(x - dragX, 0);
			break;
			case VERTICALLY: symbol.move(0, y - dragY);;
			break;
			}
			diagram.repaint();
			diagram.setDirty(true);
			dragX = x;
			dragY = y;
		}

		@Override
		public void endDragging() {
			// Cleared first, so a cancel after the drag has ended removes nothing.
			symbol = null;
			diagram.clearMouseListener(this);
			diagram.repaint();
		}

		@Override
		public void cancelDragging() {
			// Removes the symbol only when it was set with removeAtCancel, as DrawLine does for a
			// line still being drawn.
			if (removeAtCancel && symbol != null) diagram.remove(symbol);
			endDragging();
		}
	}
