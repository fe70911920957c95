/*
 * Turns a polyline into horizontal and vertical segments by inserting a corner after each point,
 * and formats points as "x,y" lines.
 */
package com.galberio.graphics;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class RectangularLines {
	/**
	 * Return the points with a corner point inserted between each pair,
	 * so that all segments are horizontal or vertical.
	 */
	public static List<Point> calculatePoints(List<Point> points) {
		// Fewer than two points are returned as the same list, not a copy.
		if (points.size() < 2) return points;
		
		ArrayList<Point> result = new ArrayList<Point>();

		Point pos1 = points.get(0);
		result.add(pos1);
		Point pos2 = points.get(1);

		// Decided once from the first segment; for (0,0) to (3,10) it is true, so the corner (3,0)
		// makes every path start horizontally.
		boolean horizontally = Math.abs(pos2.x - pos1.x) < Math.abs(pos2.y - pos1.y);
		
		for (int i = 1; i < points.size(); i++) {
			pos2 = points.get(i);
			Point corner = (horizontally ? new Point(pos2.x, pos1.y) : new Point(pos1.x, pos2.y));
			result.add(corner);
			result.add(pos2);
			pos1 = pos2;
		}
		
		return result;
	}

	public static String points2String(List<Point> points) {
		StringBuffer buf = new StringBuffer();
		
		for (Point p : points) {
			buf.append(p.x).append(",").append(p.y).append("\n");
		}
		
		return buf.toString();
	}
}
