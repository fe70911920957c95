/*
 * Keeps an arrow end point as an offset from up to two anchor symbols, one per axis, so the point
 * follows them. The absolute position is the offset plus a per-axis translation taken from the
 * anchor. Reconnecting turns the offset back into an absolute point, swaps anchors and re-derives
 * the offset, printing an error if the absolute point moved.
 */
package com.galberio.graphics;

import java.awt.Point;

/**
 * The position of the end point of an arrow, relative to a given symbol.
 *
 */
class DerivedPos {
	/**
	 * Offset from the anchors' translation; equal to the absolute point when neither axis is
	 * anchored.
	 */
	private Point p = new Point();
	private Symbol connectedToX;
	private Symbol connectedToY;
	/**
	 * Fraction of the anchor rectangle's width, clamped to 0..1, used only when connectedToX is a
	 * RectSymbol.
	 */
	private float atX = 0;
	private float atY = 0;
	
	public DerivedPos() {
	}
	
	DerivedPos(int px, int py, Symbol sym) {
		p = new Point(px,py);
		connectTo(sym);
	}


	public int getX() {return p.x + transX();}

	public int getY() {return p.y + transY();}

	public Point getPos() {return new Point(getX(), getY());}
	
	public Point getLocation() {return p;}
	
	private int transX() {
		if (connectedToX == null) {
			return 0;
		} else if (connectedToX instanceof LineSymbol) {
			return connectedToX.getCenterX();
		} else if (connectedToX instanceof RectSymbol) {
			return connectedToX.getX() + (int)(connectedToX.getW() * atX);
		} else return connectedToX.getX();
	}

	private int transY() {
		if (connectedToY == null) {
			return 0;
		} else if (connectedToY instanceof LineSymbol) {
			return connectedToY.getCenterY();
		} else if (connectedToY instanceof RectSymbol) {
			return connectedToY.getY() + (int)(connectedToY.getH() * atY);
		} else return connectedToY.getY();
	}


	public void move(int dx, int dy) {p.translate(dx,dy);}
		
	/**
	 * Sets the absolute position by subtracting the current translation from the target.
	 */
	public void moveTo(int inpx, int inpy) {p.move(inpx,inpy); p.translate(-transX(), -transY());}
	
	
	public void connectTo(Symbol sym) {
		int x0 = getX(); int y0 = getY();
	
		connectTo(sym, SideOfRect.ALL);
		
		if (x0 != getX() || y0 != getY()) System.out.println("Error: RelativePos.connectTo(Symbol): moved");
	}
	
	public void connectTo(Symbol connectHorizontal, Symbol connectVertical) {
		int x0 = getX(); int y0 = getY();

		connect(connectHorizontal, SideOfRect.RIGHT);
		connect(connectVertical  , SideOfRect.ABOVE);
		
		if (x0 != getX() || y0 != getY()) System.out.println("Error: RelativePos.connectTo(Symbol,Symbol): moved");
	}
	
	public void connectTo(Symbol sym, SideOfRect edge) {
		int x0 = getX(); int y0 = getY();

		p.translate(transX(), transY());
		
		connectedToX = null;
		connectedToY = null;

		connect(sym, edge);
		
		if (x0 != getX() || y0 != getY()) System.out.println("Error: RelativePos.connectTo(Symbol,edge): moved");
	}
		
	private void connect(Symbol sym, SideOfRect edge) {
		p.translate(transX(), transY());
		if (sym == null) edge = SideOfRect.FREE;
		// Top or bottom edges anchor the x axis, left or right edges the y axis, ALL both; a null
		// symbol becomes FREE, so no anchor changes.
		if (edge == SideOfRect.ABOVE || edge == SideOfRect.BELOW || edge == SideOfRect.ALL) {
			connectedToX = sym;
			if (sym instanceof RectSymbol) {
				// Example: rectangle at x 100, width 50, point at 120 gives atX 0.4, translation
				// 120 and offset 0.
				atX =  (float)(p.x - sym.getX()) / sym.getW();
				if (atX < 0) atX = 0; else if (atX > 1) atX = 1;
			}
		}
		
		if (edge == SideOfRect.LEFT  || edge == SideOfRect.RIGHT || edge == SideOfRect.ALL) {
			connectedToY = sym;
			if (sym instanceof RectSymbol) {
				atY =  (float)(p.y - sym.getY()) / sym.getH();
				if (atY < 0) atY = 0; else if (atY > 1) atY = 1;
			}
		}
		p.translate(-transX(), -transY());
	}
}
