/*
 * Mouse and drag callbacks that a Diagram routes to its current interaction handler.
 */
package com.galberio.graphics;

public interface MyMouseListener {
	public void mouseDown(int x, int y);
	public void mouseUp(int x, int y);
	public void mouseMove(int x, int y);
	public void endDragging();
	public void cancelDragging();
}
