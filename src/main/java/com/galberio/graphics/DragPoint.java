package com.galberio.graphics;

/**
 * Drag a breakpoint in a polygon.
 * 
 */
public class DragPoint implements MyMouseListener {
	/** If mouse is dragged this number of pixels then a new breakpoint is inserted. */
	private static final int INSERT_BREAKPOINT_DISTANCE = 4;
	
	private Diagram diagram;
	private LineSymbol line;
	/**
	 * Index into the line's points; used both to move an existing point and to insert a new one.
	 */
	private int breakPointNo;
	
	/** Position where a breakpoint is inserted if dragged, or -1. */
	private int insertX = -1;
	private int insertY = -1;
		
	public DragPoint(Diagram dia, LineSymbol inpLine, int inpNo) {
		diagram = dia; line = inpLine; breakPointNo = inpNo;
	}
		
	public Diagram getDiagram() { return diagram; }
	
	public LineSymbol getLine() { return line; }
	
	public int getPointNo() { return breakPointNo; }

	/**
	 * Clears any pending insertion, so mouse moves drag the existing point at once.
	 */
	public void drag() {
		insertX = -1;
		insertY = -1;
		diagram.setSelection(line, breakPointNo);
		diagram.repaint();
		
		diagram.setMouseListener(this);
	}

	/**
	 * Only records the press position. Nothing is inserted until the mouse moves
	 * INSERT_BREAKPOINT_DISTANCE away, so a plain click leaves the line unchanged.
	 */
	public void insertPointIfDrag(int x, int y) {
		insertX = x;
		insertY = y;

		diagram.setMouseListener(this);
	}

	@Override
	public void mouseDown(int x, int y) {
		// Nothing to do here as we don't drag before a mouseMove
	}

	@Override
	public void mouseUp(int x, int y) {
		diagram.clearMouseListener(this);
		endDragging(x, y);
		diagram.repaint();
	}
	
	public void endDragging(int x, int y) {
		// Nothing here
	}

	@Override
	public void endDragging() {
		// Nothing here.
	}

	@Override
	public void cancelDragging() {
		// Nothing here
	}

	@Override
	public void mouseMove(int x, int y) {
		if (insertX < 0) {
			moveBreakPoint(x, y);
			line.repaint();
			
		} else {
			// Sum of the x and y distances; for example, a move of (2,3) gives 5, which is at
			// least 4, so a point is inserted.
			int dragDistance = Math.abs(x - insertX) + Math.abs(y - insertY);
			if (dragDistance >= INSERT_BREAKPOINT_DISTANCE) {
				// Inserts at the press position at breakPointNo, then moves that same new point to
				// the mouse.
				insertBreakPoint(insertX, insertY);
				moveBreakPoint(x, y);			
				diagram.setSelection(line, breakPointNo);
				line.repaint();
				// Once inserted, later moves only drag the point.
				insertX = -1;
				insertY = -1;
			}
		}
	}
	
	protected void insertBreakPoint(int x, int y) {
		line.insertPoint(breakPointNo, x, y);
	}

	protected void moveBreakPoint(int x, int y) {
		line.setPoint(breakPointNo, x, y);		
	}
}
