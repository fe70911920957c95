package com.galberio.dynamic;

import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Point;

/**
 * A dynamic point. Every change sets a new {@link Point}, so a point that is got is not changed afterwards.
 */
public class DynamicPoint extends DynamicObject<Point> {
	/**
	 * Constructor, at 0,0.
	 * 
	 * @param parent The parent, may be {@code null}.
	 * @param name The name.
	 */
	public DynamicPoint(DynamicParent parent, String name) {
		// Each point starts at 0,0 with its own Point instance.
		super(parent, name, new Point());
	}

	/**
	 * Set the point.
	 * 
	 * @param inpX The x coordinate.
	 * @param inpY The y coordinate.
	 */
	public void set(int inpX, int inpY) {
		set(new Point(inpX, inpY));
	}

	/**
	 * @return The x coordinate.
	 */
	public int getX() {
		// Reads through get(), so the caller depends on the whole point, not just x.
		return get().x;
	}

	/**
	 * @return The y coordinate.
	 */
	public int getY() {
		return get().y;
	}

	/**
	 * Move the point by the given amounts.
	 * 
	 * @param dx Added to x.
	 * @param dy Added to y.
	 */
	public void translate(int dx, int dy) {
		// Read with getStatic, so moving records no dependency. The result is a new Point: 3,4
		// moved by 1,-2 gives 4,2.
		Point p = getStatic();
		set(p.x + dx, p.y + dy);
	}

	/**
	 * Move the point to a position.
	 * 
	 * @param inpX The x coordinate.
	 * @param inpY The y coordinate.
	 */
	public void move(int inpX, int inpY) {
		set(inpX, inpY);
	}

	/** Write the coordinates. */
	@Override
	public void marshal(XStreamWriter out) {
		// Elements are named x and y rather than after the value. unmarshal reads them in this
		// same order.
		out.writeInt("x", getStatic().x);
		out.writeInt("y", getStatic().y);
	}

	/** Read the coordinates. */
	@Override
	public void unmarshal(XStreamReader in) {
		set(in.readInt("x"), in.readInt("y"));
	}
}
