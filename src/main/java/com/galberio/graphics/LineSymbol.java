package com.galberio.graphics;

import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicTransientInt;
import com.galberio.dynamic.DynamicValue;
import com.galberio.dynamic.GetProperty;
import com.galberio.util.Util;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A line symbol, for drawing lines with breakpoints between rectangles.
 */
public class LineSymbol extends Symbol {
	private static final boolean DEBUG_LINES = false;

	public static final int REFLEXIVE_ASSOCIATION_DIST = 25;

	/**
	 * Indexes into the array returned by findLongestSegment.
	 */
	private static final int X1 = 0;
	private static final int Y1 = 1;
	private static final int X2 = 2;
	private static final int Y2 = 3;

	private static final int POINT_RADIUS = 4;
	private static final int LINE_CLICK_DISTANCE = 3;

	public static final int NONE = 0;
	public static final int TRIANGLE = 1;
	public static final int DIAMOND = 3;
	/** Empty arrowhead. */
	public static final int ARROW = 4;
	/** Black diamond for compositions. */
	public static final int FILLED_DIAMOND = 5;

	/**
	 * Used to generate text position from a point on the connected symbol.
	 */
	public class EndTextPos implements GetProperty<Point> {
		private int endNo;
		private int lineNo;

		public EndTextPos(int endNo, int lineNo) {
			this.endNo = endNo;
			this.lineNo = lineNo;
		}

		public Point get() {
			return end[endNo].getLineTop(lineNo);
		}
	}

	protected static class LineSymbolConverter<T extends LineSymbol> extends SymbolConverter<T> {

		public LineSymbolConverter(Class<T> clazz) {
			super(clazz);
		}

		@Override
		protected void marshal(T org, XStreamWriter out) {
			super.marshal(org, out);
			out.writeObjects("point", ((LineSymbol) org).points);
			if (((LineSymbol) org).end[0] != null) {
				out.startNode("end-1");
				((LineSymbol) org).end[0].marshal(out);
				out.endNode();
			}
			if (((LineSymbol) org).end[1] != null) {
				out.startNode("end-2");
				((LineSymbol) org).end[1].marshal(out);
				out.endNode();
			}
			out.writeBooleanIfTrue("dashed", ((LineSymbol) org).dashed);
			// The style is stored by enum name. On reading, LineStyle.valueOf throws unless the
			// text is one of the constant names.
			out.writeString("style", ((LineSymbol) org).style.name());
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void unmarshal(T dup, XStreamReader in) {
			super.unmarshal(dup, in);
			List<RelativePos> list = in.readObjects(dup, "point", RelativePos.class);
			// The points are reparented to the new line before being added.
			for (RelativePos p : list) {
				p.setParent(dup);
			}
			((LineSymbol) dup).points.addAll(list);
			if (in.moveDownOptional("end-1")) {
				((LineSymbol) dup).end[0] = new LineEnd(dup, 0);
				((LineSymbol) dup).end[0].unmarshal(in);
				in.endElement();
			}
			if (in.moveDownOptional("end-2")) {
				((LineSymbol) dup).end[1] = new LineEnd(dup, 1);
				((LineSymbol) dup).end[1].unmarshal(in);
				in.endElement();
			}
			((LineSymbol) dup).dashed = in.readBoolean("dashed", false);
			String style = in.readString("style");
			((LineSymbol) dup).style = LineStyle.valueOf(style);
		}
	}

	/**
	 * Used to generate text position from the line center.
	 */
	public class MiddlePos implements GetProperty<Point> {
		public Point get() {
			Point p = new Point(getCenterX(), getCenterY());
			if (log.isDebugEnabled()) log.debug("MiddlePos=" + p);
			return p;
		}
	}

	private static Logger log = Logger.getLogger(LineSymbol.class);
	private LineEnd[] end = new LineEnd[2];
	private LineMiddle middle;
	/** Positions of the line breakpoints. */
	private ArrayList<RelativePos> points = new ArrayList<RelativePos>();

	/** Index of the selected breakpoint, or -1. */
	private DynamicTransientInt highlitedPoint = new DynamicTransientInt(this, "highlitedPoint", -1);

	/**
	 * Transient and rebuilt by attachEndTo; followers do not survive saving.
	 */
	private transient DerivedLinePos[] derivedLinePos = new DerivedLinePos[2];

	private boolean dashed = false;
	/** Line thickness, passed on when drawing the line. */
	private int thickness = 0;

	/**
	 * If set to false, the line text will not be visible unless the line is
	 * selected. If it is set to true but the line is selected, the text will
	 * still be visible.
	 */
	private boolean textVisible = true;
	/** Line style selects how to draw the line. */
	private LineStyle style = LineStyle.STRAIGHT;
	/**
	 * Transient and created lazily by start or initView.
	 */
	private transient UpdatePoints updatePoints;
	/** Set to false if all dependants values need to be recalculated. */
	private transient boolean calculatedPosition = false;

	/**
	 * Both ends stay null here; only unmarshal fills them, and most methods index end[] directly.
	 */
	public LineSymbol() {
	}

	/**
	 * Construct a LineSymbol between <code>from</code> and <code>to</code>
	 * rectangles.
	 */
	public LineSymbol(Symbol from, Symbol to) {
		// A null symbol places that end at (0,0).
		this(from, from != null ? from.getCenterX() : 0, from != null ? from.getCenterY() : 0,
				to, to != null ? to.getCenterX() : 0, to != null ? to.getCenterY() : 0);
	}

	/**
	 * Construct a LineSymbol between <code>from</code> at a location somewhere
	 * on the rectangle and <code>to</code>.
	 */
	public LineSymbol(Symbol from, int fromX, int fromY, Symbol to) {
		this(from, fromX, fromY, to, to != null ? to.getCenterX() : 0, to != null ? to.getCenterY()
				: 0);
	}

	public LineSymbol(Symbol from, int fromX, int fromY, Symbol to, int toX, int toY) {
		super(fromX, fromY);
		end[0] = new LineEnd(this, from, 0);
		end[1] = new LineEnd(this, to, 1);
		points.add(new RelativePos(this, fromX, fromY, from));
		points.add(new RelativePos(this, toX, toY, to));
		if (from != null && from == to) {
			// Reflexive association. Format the line to show this.
			int numReflexiveLines = countReflexiveLines(from);
			int north = -1;
			int south = 1;
			int east = 1;
			int west = -1;
			int diry;
			int dirx;
			// The number of reflexive lines already on the symbol picks the corner the loop goes
			// around. First north-east, then south-east, then south-west; the fourth and later
			// lines all go north-west.
			switch (numReflexiveLines) {
				case 0:
					diry = north;
					dirx = east;
					break;
				case 1:
					diry = south;
					dirx = east;
					break;
				case 2:
					diry = south;
					dirx = west;
					break;
				default:
					diry = north;
					dirx = west;
					break;
			}
			int dx = dirx * from.getW() / 2;
			// Evaluated left to right with integer division. For h=40 and diry=-1: -40/4 = -10,
			// times 3 = -30.
			int dy = diry * from.getH() / 4 * 3;
			int bpx = from.getX() + from.getW() + REFLEXIVE_ASSOCIATION_DIST * dirx;
			int bpy = from.getY() + REFLEXIVE_ASSOCIATION_DIST * diry;
			points.get(0).move(dx, dy);
			points.get(1).move(dx, dy);
			int iDontKnowWhy1 = 6;
			int iDontKnowWhy2 = 6;
			// The three breakpoints go at indexes 1 to 3, so a reflexive line always has five
			// points. Take from at (100,100) sized 80x40, a centre start and case 0. The ends move
			// to (180,90), and the breakpoints are (174,75), (205,75) and (205,96).
			points.add(1, new RelativePos(this, fromX + dx - iDontKnowWhy1 * dirx, bpy, from));
			points.add(2, new RelativePos(this, bpx, bpy, from));
			points.add(3, new RelativePos(this, bpx, fromY + dy - iDontKnowWhy2 * diry, to));
		}
	}

	private int countReflexiveLines(Symbol from) {
		Diagram diagram = from.getDiagram();
		int count = 0;
		if (diagram != null) {
			// Only lines already in the diagram are counted. A symbol with no diagram always gives
			// 0.
			for (LineSymbol line : diagram.findAllConnectedLines(from)) {
				if (line.getEnd(0) == from && line.getEnd(1) == from) count++;
			}
		}
		return count;
	}

	public LineSymbol(int inpX1, int inpY1, int inpX2, int inpY2) {
		super(inpX1, inpY1);
		end[0] = new LineEnd(this, null, 0);
		end[1] = new LineEnd(this, null, 1);
		points.add(new RelativePos(this, inpX1, inpY1, null));
		points.add(new RelativePos(this, inpX2, inpY2, null));
	}

	public LineSymbol(Point p1, Point p2) {
		this(p1.x, p1.y, p2.x, p2.y);
	}

	public String toString() {
		return Util.className(this);
	}

	@Override
	protected boolean evaluateVisible() {
		Symbol end0 = getEnd(0);
		Symbol end1 = getEnd(1);
		if (super.evaluateVisible() && (end0 == null || end0.isVisible())
				&& (end1 == null || end1.isVisible())) return true;
		return false;
	}

	/**
	 * Attach one line end to a position on a symbol.
	 * 
	 * @param endNo One of the ends, 0 or 1.
	 * @param getPos Returns the position of an object to follow. If this is
	 *            null, the line end will no longer follow any symbol.
	 */
	public void attachEndTo(int endNo, GetProperty<Point> getPos) {
		// The previous follower is stopped first, so two derived values never move the same point.
		if (derivedLinePos[endNo] != null) {
			derivedLinePos[endNo].stop();
			derivedLinePos[endNo] = null;
		}
		if (getPos != null) {
			// The point object is captured now. Points added later with addPoint become the new
			// last point, but this end keeps moving the old one.
			RelativePos point = (endNo == 0) ? point(0) : lastPoint();
			derivedLinePos[endNo] = new DerivedLinePos(this, "linePos-" + endNo, point, getPos);
			derivedLinePos[endNo].start();
		}
	}

	protected DerivedLinePos getDerivedLinePos(int endNo) {
		return derivedLinePos[endNo];
	}

	/**
	 * Moves a line end so that it follows a position.
	 */
	protected static class DerivedLinePos extends DerivedValue {
		private final LineSymbol parent;
		private RelativePos point;
		private ArrayList<RelativePos> morePoints;
		private GetProperty<Point> attachTo;
		private Point orgPos;

		public DerivedLinePos(LineSymbol parent, String name, RelativePos point,
				GetProperty<Point> attachTo) {
			super(parent, name);
			if (log.isDebugEnabled()) log.debug("DerivedLinePos: " + name);
			this.parent = parent;
			this.point = point;
			this.attachTo = attachTo;
		}

		@SuppressWarnings("unused")
		public void addPoint(RelativePos p) {
			if (morePoints == null) morePoints = new ArrayList<RelativePos>();
			morePoints.add(p);
		}

		@SuppressWarnings("unused")
		public void removePoint(RelativePos p) {
			if (morePoints != null) {
				morePoints.remove(p);
				if (morePoints.isEmpty()) morePoints = null;
			}

		}

		protected void evaluate() {
			Point pos = attachTo.get();
			if (pos != null) {
				if (log.isDebugEnabled()) log.debug(getName() + ": pos=(" + pos.x + "," + pos.y + ")");
				// The first evaluation only records the followed position. Later ones move the
				// point by the change: recorded (100,50), then (110,45), moves the point by
				// (10,-5).
				if (orgPos == null) orgPos = pos;
				if (! (pos.x == orgPos.x && pos.y == orgPos.y)) {
					if (log.isDebugEnabled()) log.debug("move " + (pos.x - orgPos.x) + ","
							+ (pos.y - orgPos.y));
					point.move(pos.x - orgPos.x, pos.y - orgPos.y);
					if (morePoints != null) for (RelativePos p : morePoints)
						p.move(pos.x - orgPos.x, pos.y - orgPos.y);
					// orgPos is updated in place after each move, so each delta is counted once.
					orgPos.x = pos.x;
					orgPos.y = pos.y;
					parent.repaint();
				}
			}
		}
	}

	public void setStyle(LineStyle style) {
		this.style = style;
		if (updatePoints != null) {
			// Restarting recomputes the cached points, which rectangular style reshapes.
			updatePoints.start();
		}
	}

	public int getOrder() {
		return BACK;
	}

	public void setText(int endNo, int lineNo, String text) {
		end[endNo].setText(lineNo, text);
		makeDirty();
	}

	public String getText(int endNo, int lineNo) {
		return end[endNo].getText(lineNo);
	}

	/**
	 * Set a boolean property of the line <code>endNo</code> <code>lineNo</code>.
	 */
	public void setProperty(int endNo, int lineNo, String prop, boolean value) {
		// Properties of an empty row are silently ignored.
		if (end[endNo].texts[lineNo] != null) {
			end[endNo].texts[lineNo].setProperty(prop, value);
			makeDirty();
		}
	}

	public void setPropertyColor(int endNo, int lineNo, String prop, Color value) {
		if (end[endNo].texts[lineNo] != null) {
			end[endNo].texts[lineNo].setPropertyColor(prop, value);
			makeDirty();
		}
	}

	public Color getPropertyColor(int endNo, int lineNo, String prop) {
		return end[endNo].texts[lineNo].getPropertyColor(prop);
	}

	public void setDashed(boolean dashed) {
		this.dashed = dashed;
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
	}

	public void setTextVisible(boolean visible) {
		textVisible = visible;
	}

	private boolean textVisible() {
		// A selected line always shows its text.
		if (textVisible || isSelected())
			return true;
		else
			return false;
	}

	private static final int TRIANGLE_LENGTH = 12;
	private static final int TRIANGLE_WIDTH = 16;
	private static final int ARROW_LENGTH = 8;
	private static final int DIAMOND_LENGTH = 15;
	private static final int DIAMOND_WIDTH = 9;

	/**
	 * Set the symbol drawn at one line end.
	 */
	public void setSymbol(int endNo, int type) {
		switch (type) {
			case NONE:
				// Type 0 clears the shape points, so rotateSymbol returns early and nothing is
				// drawn.
				end[endNo].setSymbol(0, null, 0);
				break;
			case TRIANGLE: {
				Point[] p = new Point[3];
				// Symbol shapes point along +y with the tip one pixel from the line end and extend
				// to the given length. rotateSymbol turns them to the line direction.
				p[0] = new Point(0, 1);
				p[1] = new Point(TRIANGLE_WIDTH / 2, TRIANGLE_LENGTH);
				p[2] = new Point( -TRIANGLE_WIDTH / 2, TRIANGLE_LENGTH);
				end[endNo].setSymbol(LineSymbol.LineEnd.POLYGON, p, TRIANGLE_LENGTH);
				break;
			}
			case DIAMOND:
			case FILLED_DIAMOND: {
				Point[] p = new Point[4];
				p[0] = new Point(0, 1);
				// Integer halves: the diamond is 4 pixels to each side and its widest point is 7
				// along the line.
				p[1] = new Point(DIAMOND_WIDTH / 2, DIAMOND_LENGTH / 2);
				p[2] = new Point(0, DIAMOND_LENGTH);
				p[3] = new Point( -DIAMOND_WIDTH / 2, DIAMOND_LENGTH / 2);
				end[endNo].setSymbol(type == FILLED_DIAMOND ? LineEnd.FILLED_POLYGON
						: LineEnd.POLYGON, p, DIAMOND_LENGTH);
				break;
			}
			case ARROW:
				Point[] p = new Point[3];
				// An open arrowhead: a polyline whose middle point is the tip.
				p[0] = new Point(ARROW_LENGTH / 2, ARROW_LENGTH);
				p[1] = new Point(0, 1);
				p[2] = new Point( -ARROW_LENGTH / 2, ARROW_LENGTH);
				end[endNo].setSymbol(LineSymbol.LineEnd.POLYLINE, p, ARROW_LENGTH);
				break;
			default:
				// Only 0, 1, 3, 4 and 5 are accepted.
				throw new IllegalArgumentException("Not implemented symbol type " + type);
		}
		makeDirty();
	}

	public void setEnd(int endNo, Symbol newEnd) {
		setEnd(endNo, newEnd, SideOfRect.ALL);
	}

	public void setEnd(int endNo, Symbol newEnd, SideOfRect edge) {
		if (endNo == 0) {
			point(0).connectTo(newEnd, edge);
		} else if (endNo == 1) {
			lastPoint().connectTo(newEnd, edge);
		}
		end[endNo].setConnectedTo(newEnd);
		connectMiddlePoints();
	}

	/**
	 * Connects the second and second to last line points to the symbols at
	 * the line ends, on the side each line end meets, and disconnects the
	 * points between them.
	 */
	private void connectMiddlePoints() {
		// Runs only with breakpoints and a connected end 1. With five points, points 1 and 3
		// follow the end symbols and point 2 is freed.
		if (getNumPoints() > 2 && end[1].getConnectedTo() != null) {
			log.debug("Making nicer breakpoints.");
			SideOfRect edge0 = end[0].calculatePosition(getPointX(0), getPointY(0),
					getPointX(1), getPointY(1));
			SideOfRect edge1 = end[1].calculatePosition(getPointX(getNumPoints() - 2),
					getPointY(getNumPoints() - 2), getPointX(getNumPoints() - 1),
					getPointY(getNumPoints() - 1));
			point(1).connectTo(end[0].getConnectedTo(), edge0);
			point(getNumPoints() - 2).connectTo(end[1].getConnectedTo(), edge1);
			// Every point strictly between the second and the second-to-last is disconnected.
			for (int i = 2; i < getNumPoints() - 2; i++)
				point(i).connectTo(null);
		}
	}

	public Symbol getEnd(int endNo) {
		return end[endNo].getConnectedTo();
	}

	/**
	 * Shortcut for getEnd(0).
	 */
	public Symbol getFrom() {
		return getEnd(0);
	}

	/**
	 * Shortcut for getEnd(1).
	 */
	public Symbol getTo() {
		return getEnd(1);
	}

	public Rectangle getEndBounds(int endNo) {
		return end[endNo].getLineBounds(0);
	}

	public int getPointX(int no) {
		return point(no).getX();
	}

	public int getPointY(int no) {
		return point(no).getY();
	}

	public Point getPoint(int no) {
		return point(no).getLocation();
	}

	protected int getConnectX(float atX) {
		return getCenterX();
	}

	protected int getConnectY(float atY) {
		return getCenterY();
	}

	public Rectangle getBounds() {
		assert (points != null) : "points";
		// An empty line reports a 1x1 box at the origin.
		if (getNumPoints() == 0) return new Rectangle(0, 0, 1, 1);
		assert (point(0) != null) : "point 0";
		int left = point(0).getX();
		// The box starts one pixel wide and high around point 0. A point is then never both left
		// of it and right of it, so else-if is enough.
		int right = left + 1;
		int top = point(0).getY();
		int bottom = top + 1;
		for (int i = 1; i < getNumPoints(); i++) {
			assert (point(i) != null) : "point " + i;
			int px = point(i).getX();
			int py = point(i).getY();
			if (px < left) {
				left = px;
			} else if (px > right) {
				right = px;
			}
			if (py < top) {
				top = py;
			} else if (py > bottom) {
				bottom = py;
			}
		}
		// The end text blocks are included, so repaint areas cover the text as well as the line.
		for (int i = 0; i < end.length; i++) {
			Rectangle endBounds = end[i].getBounds();
			if (endBounds != null) {
				if (endBounds.x < left)
					left = endBounds.x;
				if (endBounds.x + endBounds.width > right)
					right = endBounds.x + endBounds.width;
				if (endBounds.y < top)
					top = endBounds.y;
				if (endBounds.y + endBounds.height > bottom)
					bottom = endBounds.y + endBounds.height;
			}
		}
		return new Rectangle(left, top, right - left, bottom - top);
	}

	/**
	 * Move the last point of the line. Use movePoint() to move other points in
	 * the line.
	 */
	public void move(int dx, int dy) {
		// Moves only the last point; translate moves them all.
		lastPoint().move(dx, dy);
	}

	/**
	 * Move the last point of the line to a position. Use movePoint() to move
	 * other points in the line.
	 */
	public void moveTo(int inpx, int inpy) {
		lastPoint().moveTo(inpx, inpy);
	}

	@SuppressWarnings("unused")
	private String points2text() {
		StringBuffer buf = new StringBuffer();
		Iterator<RelativePos> i = points.iterator();
		while (i.hasNext()) {
			RelativePos point = i.next();
			buf.append("(").append(point.getX()).append(",").append(point.getY()).append(") ");
		}
		return buf.toString();
	}

	/**
	 * Parameter no specifies the line point.
	 */
	public void movePoint(int no, int dx, int dy) {
		points.get(no).move(dx, dy);
	}

	/**
	 * Move the whole line.
	 */
	public void translate(int dx, int dy) {
		for (int i = 0; i < getNumPoints(); i++) {
			point(i).move(dx, dy);
		}
	}

	/**
	 * Set position of one line end.
	 * 
	 * @param endNo <code>0</code> is the rectangle the user draw <b>from</b>.
	 *            <code>1</code> is the <b>to</b>.
	 * @param pos The position to move the line end to.
	 */
	public void setPos(int endNo, Point pos) {
		setEnd(endNo, pos.x, pos.y);
	}

	/**
	 * End numbers other than 0 and 1 are ignored.
	 */
	public void setEnd(int endNo, int inpX, int inpY) {
		if (endNo == 0) {
			point(0).moveTo(inpX, inpY);
		} else if (endNo == 1) {
			lastPoint().moveTo(inpX, inpY);
		}
	}

	/**
	 * Get a point in the line.
	 */
	protected RelativePos point(int i) {
		return points.get(i);
	}

	/**
	 * Get the last point of the line.
	 */
	protected RelativePos lastPoint() {
		return points.get(points.size() - 1);
	}

	/**
	 * Get the number of points in the line, including the start and the end.
	 */
	public int getNumPoints() {
		return points.size();
	}

	/**
	 * Add a breakpoint at the end of a polyline. The new point is connected to
	 * the symbol at the end of the line.
	 * 
	 * @param px The x position of the new point.
	 * @param py The y position of the new point.
	 */
	public void addPoint(int px, int py) {
		// The new point becomes the last point. setEnd, move and moveTo act on it from now on.
		points.add(new RelativePos(this, px, py, end[1].getConnectedTo()));
		highlitedPoint.set( -1);
		connectMiddlePoints();
	}

	/**
	 * Insert a breakpoint in the polyline.
	 * 
	 * @param no The insertion point in the points array. Must be greater than
	 *            <code>0</code>.
	 * @param px The x position of the new point.
	 * @param py The y position of the new point.
	 */
	public RelativePos insertPoint(int no, int px, int py) {
		RelativePos relativePos = new RelativePos(this, px, py, null);
		points.add(no, relativePos);
		highlitedPoint.set( -1);
		connectMiddlePoints();
		// updatePoints must exist here, so start or initView must have run. The RelativePos
		// overload below tolerates it being null.
		updatePoints.start();
		return relativePos;
	}

	/**
	 * Remove a breakpoint from a polyline.
	 * 
	 * @param no The number of the point to remove. Must be greater than
	 *            <code>0</code>.
	 */
	public RelativePos removePoint(int no) {
		// Point 0 cannot be removed. The last point can.
		assert (no > 0 && no < getNumPoints());
		RelativePos removed = points.get(no);
		points.remove(no);
		highlitedPoint.set( -1);
		connectMiddlePoints();
		updatePoints.start();
		return removed;
	}

	/**
	 * Insert a RelativePos at a position of the line.
	 * 
	 * @param no Insertion position in the line. Must be greater than
	 *            <code>0</code>.
	 * @param relativePos The position to insert.
	 */
	public void insertPoint(int no, RelativePos relativePos) {
		points.add(no, relativePos);
		highlitedPoint.set( -1);
		if (updatePoints != null) updatePoints.start();
	}

	/**
	 * Get one of the relative positions of the line.
	 * 
	 * @param no The position to get.
	 */
	public RelativePos getRelativePos(int no) {
		return points.get(no);
	}

	/**
	 * Set the position of a point in the line.
	 * 
	 * @param no The number of the point to modify.
	 * @param px X position of the point.
	 * @param py Y position of the point.
	 * @see move
	 * @see addPoint
	 * @see insertPoint
	 * @see removePoint
	 */
	public void setPoint(int no, int px, int py) {
		point(no).moveTo(px, py);
	}

	public void connectPointTo(int no, Symbol sym) {
		point(no).connectTo(sym);
	}

	public void connectPointTo(int no, Symbol sym, SideOfRect edges) {
		point(no).connectTo(sym, edges);
	}

	/**
	 * Calculate position. Will calculate the bounds rectangle and the position
	 * of the text bar.
	 * 
	 * @param painter Used to calculate the width and height of the text.
	 */
	private void calculatePosition(FontSize painter) {
		RelativePos p1 = point(0);
		// The line's own location follows its first point.
		setLocation(p1.getX(), p1.getY());
		List<Point> points = getPoints();
		// End 0 walks forward from the first point and end 1 backward from the last one.
		end[0].recalculate(points, 0, +1);
		end[1].recalculate(points, points.size() - 1, -1);
		try {
			if (middle != null) middle.calculateBounds(painter);
		} catch (NullPointerException err) {
			log.warn("calculatePosition", err);
		}
	}

	/**
	 * Check if a point (x,y) is at a line breakpoint or an end text row, and
	 * select it. Otherwise the whole line is selected.
	 */
	public boolean selectPoint(int px, int py) {
		// Breakpoints are tested first, then end text rows; otherwise the whole line is selected.
		// The result is always true.
		int pointNo = findBreakPoint(px, py);
		if (pointNo >= 0) {
			selectPoint(pointNo);
			return true;
		}
		for (int endNo = 0; endNo < end.length; endNo++) {
			int rowNo = findRow(endNo, px, py);
			if (rowNo >= 0) {
				selectEnd(endNo, rowNo);
				return true;
			}
		}
		setSelected(true);
		return true;
	}

	public void selectPoint(int no) {
		deselectEnds();
		// A negative index deselects the line.
		setSelected(no >= 0);
		// setSelected resets highlitedPoint to -1, so the index must be set after it.
		highlitedPoint.set(no);
	}

	public void selectEnd(int endNo, int rowNo) {
		deselectEnds();
		if (endNo >= 0) end[endNo].selectedLine.set(rowNo);
	}

	/**
	 * Return the selected end (0) or (1).
	 * 
	 * @return The selected end or -1.
	 */
	public int getSelectedEnd() {
		for (int endNo = 0; endNo < end.length; endNo++) {
			if (end[endNo].selectedLine.get() >= 0)
				return endNo;
		}
		return -1;
	}

	/**
	 * Return the line of either selected end.
	 * 
	 * @return The selected line or -1.
	 */
	public int getSelectedEndRow() {
		for (int endNo = 0; endNo < end.length; endNo++) {
			if (end[endNo].selectedLine.get() >= 0) return end[endNo].selectedLine.get();
		}
		return -1;
	}

	public boolean isSelected(int endNo, int lineNo) {
		if (getSelectedEnd() == endNo && getSelectedEndRow() == lineNo)
			return true;
		else
			return false;
	}

	private void deselectEnds() {
		for (LineEnd e : end) {
			e.selectedLine.set( -1);
		}
	}

	@Override
	public void setSelected(boolean in) {
		super.setSelected(in);
		deselectEnds();
		highlitedPoint.set( -1);
	}

	public int getSelectedPoint() {
		return highlitedPoint.get();
	}

	private int getIndicatedPoint() {
		int p = highlitedPoint.get();
		// The last point never counts as indicated. Selecting it through findBreakPointOrEnd draws
		// no marker and colours the whole line as selected.
		return p < getNumPoints() - 1 ? p : -1;
	}

	@Override
	public void initView(FontSize view) {
		super.initView(view);
		if (updatePoints == null) updatePoints = new UpdatePoints();
		updatePoints.start();
		calculatePosition(view);
		end[0].calculateBounds(view);
		end[1].calculateBounds(view);
	}

	@Override
	public void start() {
		super.start();
		if (updatePoints == null) updatePoints = new UpdatePoints();
		updatePoints.start();
	}

	public void draw(DiagramView painter) {
		// UpdatePoints clears calculatedPosition whenever the points change, so the next draw lays
		// out again.
		if (!calculatedPosition) {
			calculatePosition(painter);
			calculatedPosition = true;
		}
		int indicatedPoint = getIndicatedPoint();
		// The whole line uses the selected colour only when no breakpoint is indicated.
		Color lineColor = getLineColor(isSelected() && indicatedPoint < 0);
		List<Point> points = getPoints();
		for (int i = 0; i < points.size() - 1; i++) {
			Point pos1 = points.get(i);
			Point pos2 = points.get(i + 1);
			painter.drawLine(pos1.x, pos1.y, pos2.x, pos2.y, lineColor, dashed, thickness);
		}
		drawText(painter);
		drawIndicatedPoint(painter);
	}

	protected void drawIndicatedPoint(DiagramView painter) {
		int indicatedPoint = getIndicatedPoint();
		if (indicatedPoint >= 0) {
			Color indicatedColor = getLineColor(true);
			painter.drawOval(getPointX(indicatedPoint) - POINT_RADIUS, getPointY(indicatedPoint)
					- POINT_RADIUS, 2 * POINT_RADIUS, 2 * POINT_RADIUS, indicatedColor);

		}
	}

	protected void drawText(DiagramView painter) {
		end[0].draw(painter);
		end[1].draw(painter);
		if (middle != null) middle.draw(painter);
	}

	/**
	 * Update all line points from the RelativePos array.
	 */
	private class UpdatePoints extends DerivedValue {
		private final transient DynamicList<Point> pointsCache;

		public UpdatePoints() {
			super(LineSymbol.this, "updatePoints");
			pointsCache = new DynamicList<Point>(LineSymbol.this, "points");
		}

		@Override
		protected void evaluate() {
			List<Point> list = new ArrayList<Point>();
			for (RelativePos p : points) {
				Point pos = p.getPos();
				list.add(pos);
			}
			if (LineStyle.RECTANGULAR == style) {
				list = RectangularLines.calculatePoints(list);
			}
			pointsCache.set(list);
			// Forces the next draw to recompute text and symbol positions from the new points.
			calculatedPosition = false;
		}
	}

	protected List<Point> getPoints() {
		// The point cache exists only after start or initView.
		if (updatePoints == null) throw new IllegalStateException("Not initialized");
		return updatePoints.pointsCache.get();
	}

	@Override
	public boolean isAt(int px, int py) {
		if (findRow(0, px, py) >= 0 || findRow(1, px, py) >= 0
				|| middle != null && middle.bounds != null && middle.bounds.contains(px, py)
				|| findLineSegment(px, py) >= 0 || findBreakPoint(px, py) >= 0)
			return true;
		return false;
	}

	/**
	 * Find the closest text row to <code>(px,py)</code>.
	 * 
	 * @param px Find a row close to this point, for example where the user
	 *            clicked.
	 * @param py see above.
	 * @return The number of the text row to the selected point or -1.
	 */
	public int findRow(int endNo, int px, int py) {
		return end[endNo].findRow(px, py);
	}

	/**
	 * Find the line segment close to a certain point <code>(px,py)</code>.
	 * 
	 * @param px Find a line segment close to this point, for example where the
	 *            user clicked.
	 * @param py see above.
	 * @return The line segment close to the point or -1.
	 */
	public int findLineSegment(int px, int py) {
		// These are the drawn points. In rectangular style they come from RectangularLines and can
		// differ in count from the stored points that findPoint tests.
		List<Point> points = getPoints();
		for (int i = 0; i < points.size() - 1; i++) {
			Point pos1 = points.get(i);
			Point pos2 = points.get(i + 1);
			if (isAtLine(pos1, pos2, px, py)) {
				if (LineStyle.RECTANGULAR == style) {
					// In rectangular style the drawn segment index is halved: drawn segment 3
					// reports 1.
					return i / 2;
				} else {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Find the closest break point to <code>(px,py)</code>. Note that this will
	 * ignore the first and last points of the line.
	 * 
	 * @param px Find a break point close to this point, for example where the
	 *            user clicked.
	 * @param py see above.
	 * @return The number of the break point close to the selected point or -1.
	 */
	public int findBreakPoint(int px, int py) {
		return findPoint(px, py, 1, getNumPoints() - 1);
	}

	/**
	 * Find the closest break point to <code>(px,py)</code>. Note that this will
	 * include the last point of the line
	 * 
	 * @param px Find a break point close to this point, for example where the
	 *            user clicked.
	 * @param py see above.
	 * @return The number of the break point close to the selected point or -1.
	 */
	public int findBreakPointOrEnd(int px, int py) {
		return findPoint(px, py, 1, getNumPoints());
	}

	/**
	 * Find a point in a range.
	 * 
	 * @param px Find a break point close to this point, for example where the
	 *            user clicked.
	 * @param py see above.
	 * @param first The first point to test.
	 * @param last The last point to test (+1)
	 * @return The number of the break point close to the selected point or -1.
	 */
	private int findPoint(int px, int py, int first, int last) {
		for (int i = first; i < last; i++) {
			int dx = px - getPointX(i);
			int dy = py - getPointY(i);
			// A square hit area of 4 pixels each way. The lowest matching index wins.
			if (Math.abs(dx) <= POINT_RADIUS && Math.abs(dy) <= POINT_RADIUS) return i;
		}
		return -1;
	}

	public static boolean isAtLine(Point pos1, Point pos2, int px, int py) {
		int maxDist = LINE_CLICK_DISTANCE;
		// A quick reject: the point is more than maxDist outside the segment's bounding box.
		if (px > pos1.x + maxDist && px > pos2.x + maxDist) return false;
		if (px < pos1.x - maxDist && px < pos2.x - maxDist) return false;
		if (py > pos1.y + maxDist && py > pos2.y + maxDist) return false;
		if (py < pos1.y - maxDist && py < pos2.y - maxDist) return false;
		int div = pos2.x - pos1.x;
		// A vertical segment has no slope, so only the horizontal distance is tested.
		if (div == 0) {
			int dist = Math.abs(px - pos1.x);
			if (dist <= maxDist) return true;
			return false;
		}
		// Gives the line's y at px-maxDist and px+maxDist. The click is accepted within maxDist of
		// that span. For (0,0)-(10,10) and px=5, ty1=2 and ty2=8, so py from -1 to 11 hits.
		float ty1 = pos1.y + (float) (pos2.y - pos1.y) / (div) * (px - pos1.x - maxDist);
		float ty2 = pos1.y + (float) (pos2.y - pos1.y) / (div) * (px - pos1.x + maxDist);
		if (ty1 < ty2) {
			if (py < ty1 - maxDist || py > ty2 + maxDist) return false;
		} else {
			if (py > ty1 + maxDist || py < ty2 - maxDist) return false;
		}
		return true;
	}

	/**
	 * Unselected text gets white at alpha 0xc0, about 75% opaque.
	 */
	public Color textBgColor(boolean sel) {
		if (sel)
			return fillColor(sel);
		else
			return new Color(0xff, 0xff, 0xff, 0xc0);
	}

	/**
	 * Return a reference to the type of a line text row.
	 * 
	 * @param px the horizontal coordinate of the point searched for
	 * @param py the vertical coordinate of the point searched for
	 * @return a reference to the type of the line text row.
	 */
	public TypeHandler typeAt(int px, int py) {
		// The middle text is tested before the end rows and wins where they overlap.
		if (middle != null && middle.bounds.contains(px, py)) {
			return typeMiddle();
		}
		for (int endNo = 0; endNo < end.length; endNo++) {
			LineEnd e = end[endNo];
			int lineNo = e.findRow(px, py);
			if (lineNo >= 0) {
				return typeEnd(endNo, lineNo);
			}
		}
		return null;
	}

	public TypeHandler typeMiddle() {
		return null;
	}

	public TypeHandler typeEnd(int endNo, int lineNo) {
		return null;
	}

	public void setText(String text) {
		if (text != null) {
			if (middle == null) middle = new LineMiddle(this);
			middle.setText(text);
		} else {
			middle = null;
		}
		makeDirty();
	}

	public String getText() {
		return end[0].getText() + "-" + (middle != null ? middle.getText() : "") + "-"
				+ end[1].getText();
	}

	public String getMiddleText() {
		return (middle != null ? middle.getText() : null);
	}

	public void setTextPos(Justification justification, int px, int py) {
		middle.setPos(justification, px, py);
	}

	public int getCenterX() {
		int[] segment = findLongestSegment();
		return (segment[X1] + segment[X2]) / 2;
	}

	public int getCenterY() {
		int[] segment = findLongestSegment();
		return (segment[Y1] + segment[Y2]) / 2;
	}

	/**
	 * @return pos1.x, pos1.y, pos2.x, pos2.y
	 */
	protected int[] findLongestSegment() {
		List<Point> points = getPoints();
		int numPoints = points.size();
		// With fewer than two points this returns null. getCenterX, getCenterY and
		// LineMiddle.calculateBounds index the result directly.
		if (numPoints < 2) return null;
		int longestSegment = 0;
		Point pos1 = points.get(longestSegment);
		Point pos2 = points.get(longestSegment + 1);
		int[] rect = new int[] {pos1.x, pos1.y, pos2.x, pos2.y};
		double dist_1_2 = Point2D.distanceSq(pos1.x, pos1.y, pos2.x, pos2.y);
		for (int segment = 1; segment < numPoints - 1; segment++) {
			pos1 = pos2;
			pos2 = points.get(segment + 1);
			double dist_2_p = Point2D.distanceSq(pos1.getX(), pos1.getY(), pos2.getX(), pos2.getY());
			// Squared lengths are compared, which avoids square roots. Strictly greater means an
			// equal-length later segment keeps the earlier one.
			if (dist_2_p > dist_1_2) {
				longestSegment = segment;
				rect[X1] = pos1.x;
				rect[Y1] = pos1.y;
				rect[X2] = pos2.x;
				rect[Y2] = pos2.y;
				dist_1_2 = dist_2_p;
			}
		}
		return rect;
	}

	/**
	 * Contains text shown in the middle of the line.
	 */
	private static class LineMiddle {
		private LineSymbol parent;
		private String text;
		private int textX = 0;
		private int textY = 0;
		private Justification justification = new JustifyCenter();
		private transient Rectangle bounds = new Rectangle();

		LineMiddle(LineSymbol parent) {
			this.parent = parent;
		}

		@SuppressWarnings("unused")
		LineMiddle() {
		}

		public void setText(String s) {
			this.text = s;
		}

		public String getText() {
			return text;
		}

		public void setPos(Justification j, int px, int py) {
			justification = j;
			textX = px;
			textY = py;
		}

		public void calculateBounds(FontSize painter) {
			// Nothing is laid out for a line outside a diagram; the old bounds stay.
			if (parent.getDiagram() == null) return;
			int[] segment = parent.findLongestSegment();
			bounds.width = painter.getStringWidth(text);
			bounds.height = painter.getFontHeight();
			// The text is centred on the longest segment's midpoint plus the stored offset. Its
			// bottom edge sits at the midpoint's y.
			bounds.x = (segment[X1] + segment[X2]) / 2 + textX - bounds.width / 2;
			bounds.y = (segment[Y1] + segment[Y2]) / 2 + textY - bounds.height;
		}

		void draw(DiagramView painter) {
			Color c = parent.getTextBgColor(false);
			if (c != null) {
				painter.fillRect(bounds.x, bounds.y, bounds.width, bounds.height, c);
			}
			if (parent.textVisible()) {
				painter.drawString(text, bounds.x - 1, bounds.y, parent.getTextColor(false));
			}
		}

		@SuppressWarnings("unused")
		private Rectangle getBounds() {
			return bounds;
		}
	}

	/**
	 * Class representing one end of the line. If it is connected, we need to
	 * modify it's appearance if the symbol moves.
	 */
	private static class LineEnd implements SymbolParent {
		private final LineSymbol parent;
		private final int endNo;
		private transient DynamicParentImpl delegate = new DynamicParentImpl();
		/** Position of the text block. */
		private int x, y;
		/** Width and height of the text block. */
		private int w, h;
		/** Offset of the text block, depending on the side of the symbol. */
		private transient int dx, dy;
		private transient int lineHeight = -1;
		private transient SideOfRect pos = SideOfRect.FREE;
		/**
		 * Each end holds at most four text rows. A row number of 4 or more throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private StringInfo[] texts = new StringInfo[4];
		private int textLines = 0;
		private DynamicTransientInt selectedLine = new DynamicTransientInt(this, "selectedLine",
				-1);
		private DynamicSymbolRef<Symbol> connected = new DynamicSymbolRef<Symbol>(this,
				"connectedSymbol");
		public static final int POLYGON = 1;
		public static final int POLYLINE = 2;
		public static final int FILLED_POLYGON = 3;
		private Point[] symbolPoints;
		private int symbolType;
		private int symbolLength;
		private int[] xpoints = null;
		private int[] ypoints = null;
		transient Point tmp = new Point();

		public LineEnd(LineSymbol parent, int endNo) {
			this.parent = parent;
			this.endNo = endNo;
		}

		LineEnd(LineSymbol parent, Symbol inpSym, int endNo) {
			this.parent = parent;
			this.connected.set(inpSym);
			this.endNo = endNo;
		}

		public Diagram getDiagram() {
			return parent.getDiagram();
		}

		public boolean exists() {
			return parent.exists();
		}

		public void recalculate(List<Point> points, int ix, int di) {
			Point p1 = points.get(ix);
			int next = ix + di;
			// Needs at least two points.
			Point p2 = points.get(next);
			Symbol conn = connected.getStatic();
			if (conn != null) {
				Rectangle rectBounds = conn.getBounds();
				// Skips forward past following points that lie inside the connected symbol's
				// bounds. The end text and symbol are then placed on the first segment that leaves
				// the rectangle. The walk stops before running off the list.
				while (rectBounds.contains(p2) && next + di >= 0 && next + di < points.size()) {
					next += di;
					p1 = p2;
					p2 = points.get(next);
				}
			}

			// calculatePosition sets the anchor x,y that rotateSymbol adds to every symbol point,
			// so it must run first.
			calculatePosition(p1.x, p1.y, p2.x, p2.y);
			rotateSymbol(p1.x, p1.y, p2.x, p2.y);
		}

		void setConnectedTo(Symbol newEnd) {
			connected.set(newEnd);
		}

		Symbol getConnectedTo() {
			return connected.get();
		}

		void setText(int no, String s) {
			if (s != null) {
				if (texts[no] == null) {
					texts[no] = new StringInfo(s);
				} else {
					texts[no].setString(s);
				}
				// textLines is one past the highest row set so far.
				if (no >= textLines) {
					textLines = no + 1;
				}
			} else {
				texts[no] = null;
				// Clearing the top row lowers the count by one only. Null rows can stay inside the
				// count; drawText logs and skips them, and getText(int) returns null for them.
				if (no + 1 == textLines) {
					textLines--;
				}
			}
		}

		String getText(int no) {
			if (no >= textLines)
				return null;
			else if (texts[no] == null)
				return null;
			else
				return texts[no].getString();
		}

		/**
		 * Compile a string describing this line end.
		 */
		private String getText() {
			StringBuffer buf = new StringBuffer();
			// End 1's marker goes before its text and end 0's after it. Markers then sit at the
			// outer ends of the combined "end0-middle-end1" string.
			if (endNo == 1) {
				if (symbolType == POLYGON) {
					buf.append("<>");
				} else if (symbolType == LineEnd.POLYLINE) {
					buf.append(">");
				} else if (symbolType == LineEnd.FILLED_POLYGON) {
					buf.append("<*>");
				}
			}
			for (int i = 0; i < texts.length; i++) {
				if (texts[i] != null) {
					buf.append(texts[i].getString()).append(" ");
				}
			}
			Symbol sym = getConnectedTo();
			if (sym instanceof RectSymbol) {
				RectSymbol rect = (RectSymbol) sym;
				// Only the first row of compartment 0 is used, and only when that compartment has
				// rows.
				if (rect.getCompartmentSize(0) > 0) {
					buf.append(rect.getText(0, 0));
				}
			} else if (sym != null) buf.append(sym.getText());
			if (endNo == 0) {
				if (symbolType == POLYGON) {
					buf.append("<>");
				} else if (symbolType == LineEnd.POLYLINE) {
					buf.append("<");
				} else if (symbolType == LineEnd.FILLED_POLYGON) {
					buf.append("<*>");
				}
			}
			return buf.toString();
		}

		SideOfRect calculatePosition(int x1, int y1, int x2, int y2) {
			SideOfRect newPos = SideOfRect.FREE;
			Symbol connectedTo = connected.getStatic();
			if (connectedTo == null) {
				x = x1;
				y = y1;
			} else {
				int connX = connectedTo.getX();
				int connW = connectedTo.getW();
				int connY = connectedTo.getY();
				int connH = connectedTo.getH();
				float slope = 0;
				float intercept = 0;
				if (x2 != x1) {
					slope = (float) (y2 - y1) / (x2 - x1);
					intercept = y2 - slope * x2;
				}
				x = x1;
				y = y1;
				// First assume East or West
				if (x2 != x1) {
					if (x2 > x1) {
						newPos = SideOfRect.RIGHT;
						x = connX + connW;
					} else if (x2 < x1) {
						newPos = SideOfRect.LEFT;
						x = connX;
					}
					y = (int) (slope * x + intercept);
				}
				// The line leaves through the top or bottom edge instead
				if (newPos == SideOfRect.FREE || y < connY || y > connY + connH) {
					if (y2 < y1) {
						newPos = SideOfRect.ABOVE;
						y = connY;
					} else {
						newPos = SideOfRect.BELOW;
						y = connY + connH;
					}
					// The slope is left at 0 for a vertical line. x then stays at x1 and no
					// division by zero happens.
					if (slope != 0)
						x = (int) ((y - intercept) / slope);
					else
						x = x1;
				}
			}
			// The text offset depends only on the side, so it is recomputed only when the side
			// changes.
			if (pos != newPos) {
				pos = newPos;
				calculateBounds();
			}
			return pos;
		}

		/**
		 * Set the symbol for the generalization/dependency/association.
		 */
		public void setSymbol(int inpType, Point[] inpPoints, int inpLength) {
			symbolType = inpType;
			symbolPoints = inpPoints;
			symbolLength = inpLength;
			xpoints = null;
			ypoints = null;
		}

		/**
		 * Rotate the symbol so it's at a relevant angle to the component it's
		 * pointing at.
		 */
		void rotateSymbol(int x1, int y1, int x2, int y2) {
			if (symbolPoints == null) return;
			double len = Math.sqrt(((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
			double rx = ((double) (x2 - x1)) / len;
			double ry = ((double) (y2 - y1)) / len;
			// The matrix maps (x, y) to (ry*x + rx*y, -rx*x + ry*y). The symbol's +y axis
			// therefore points along the unit vector from (x1,y1) toward (x2,y2). For a line
			// running right (rx=1, ry=0), a point (0, 12) lands at (12, 0) from the anchor.
			AffineTransform rotation = new AffineTransform(ry, -rx, rx, ry, 0, 0);
			xpoints = new int[symbolPoints.length];
			ypoints = new int[symbolPoints.length];
			for (int i = 0; i < symbolPoints.length; i++) {
				// tmp is a scratch point reused on every call. Point.setLocation rounds each
				// result to the nearest integer.
				rotation.transform(symbolPoints[i], tmp);
				// Offsets the rotated shape by the anchor from calculatePosition.
				xpoints[i] = tmp.x + this.x;
				ypoints[i] = tmp.y + this.y;
			}
		}

		void draw(DiagramView painter) {
			if (textLines > 0 && parent.textVisible()) drawText(painter);
			if (xpoints != null) {
				assert (ypoints != null);
				// A filled diamond is filled with the line colour and an empty one with the fill
				// colour. The outline always uses the line colour.
				if (symbolType == POLYGON || symbolType == FILLED_POLYGON) {
					Color fill = symbolType == FILLED_POLYGON ? parent
							.getLineColor(parent.isSelected()) : parent.getFillColor(parent
							.isSelected());
					if (fill != null) painter.fillPolygon(xpoints, ypoints, fill);
					painter.drawPolygon(xpoints, ypoints, parent.getLineColor(parent.isSelected()));
				} else if (symbolType == POLYLINE) {
					painter.drawPolyline(xpoints, ypoints, parent.getLineColor(parent.isSelected()));
				}
			}
		}

		private void drawText(DiagramView painter) {
			for (int lineNo = 0; lineNo < textLines; lineNo++) {
				StringInfo info = texts[lineNo];
				if (info == null) {
					log.error(this + " drawText: lineNo=" + lineNo + ", info=null");
					continue;
				}
				Rectangle rect = new Rectangle();
				rect.x = x + dx;
				rect.y = y + dy + lineHeight * lineNo - 6;
				rect.height = lineHeight;
				rect.width = w;
				Color bgColor = null;
				Color textBorder = null;
				if (lineNo == selectedLine.getStatic()) {
					bgColor = parent.textBgColor(true);
				}
				if (info.getPropertyValue("background-color") != null) {
					bgColor = info.getPropertyColor("background-color");
				}
				if (info.getPropertyValue("border-color") != null) {
					textBorder = info.getPropertyColor("border-color");
				}
				if (bgColor != null) {
					painter.fillRect(rect.x, rect.y + 4, rect.width, rect.height - 3, bgColor);
				}
				if (textBorder != null) {
					painter.drawRect(rect.x - 2, rect.y + 3, rect.width + 2, rect.height - 3,
							textBorder);
					painter.drawRect(rect.x - 1, rect.y + 4, rect.width, rect.height - 5, textBorder);
				}

				painter.drawString(info, rect, 0, parent.getTextColor(false));
			}
		}

		private void calculateBounds(FontSize painter) {
			// Measured once and kept. Later font changes are not picked up.
			if (lineHeight < 0) lineHeight = painter.getFontHeight() + 2;
			if (textLines > 0) {
				w = 0;
				for (int i = 0; i < textLines; i++) {
					if (texts[i] == null) continue;
					int lineWidth = painter.getStringWidth(getText(i));
					if (lineWidth > w) w = lineWidth;
				}
				h = lineHeight * textLines;
			}
			calculateBounds();
		}

		/**
		 * dy starts 4 below the anchor. FREE and LEFT put the text block left of the anchor, RIGHT
		 * and BELOW 4 pixels right of it, and ABOVE lifts it by its full height.
		 */
		private void calculateBounds() {
			dx = 0;
			dy = 4;
			switch (pos) {
				case FREE:
					dx -= w;
					break;
				case ABOVE:
					dy -= h;
					break;
				case BELOW:
					dx += 4;
					break;
				case LEFT:
					dx -= w;
					break;
				case RIGHT:
					dx += 4;
					break;
			}
		}

		/**
		 * Returns the bounding rectangle of all the text bars.
		 * 
		 * @return A rectangle including all texts.
		 */
		@SuppressWarnings("unused")
		private Rectangle getBounds() {
			return new Rectangle(x + dx, y + dy, w, h);
		}

		public Rectangle getLineBounds(int lineNo) {
			return new Rectangle(x + dx, y + dy + lineHeight * lineNo - 3, w + 4, lineHeight + 2);
		}

		/**
		 * Returns a point 10 pixels into the text block at the vertical middle of the row. With
		 * lineHeight 16, row 1 is at y+dy+24.
		 */
		public Point getLineTop(int lineNo) {
			dynamicPosition();
			int x2 = x + dx + 10;
			int y2 = y + dy + lineHeight * lineNo + lineHeight / 2;
			return new Point(x2, y2);
		}

		/**
		 * Reads the first two line points and recalculates the text offset.
		 */
		private void dynamicPosition() {
			int deltaX = parent.point(0).getX();
			int deltaY = parent.point(0).getY();
			int x2 = parent.point(1).getX();
			int y2 = parent.point(1).getY();
			// The offset is only refreshed once the font has been measured.
			if (lineHeight >= 0) calculateBounds();
		}

		/**
		 * Find a text line closest to the position <code>(px,py)</code>.
		 * 
		 * @param px Find a text line close to this point, for example where the
		 *            user clicked.
		 * @param py see above.
		 * @return The number of the text line close to the selected point or
		 *         -1.
		 */
		int findRow(int px, int py) {
			if (textLines == 0) return -1;

			// lineHeight stays -1 until calculateBounds(FontSize) has measured the font, so rows
			// cannot be hit before the first layout.
			if (lineHeight < 0) {
				log.warn("bounds=null, textLines=" + textLines);
				return -1;
			}
			for (int i = 0; i < textLines; i++) {
				// Row i is hit from rowY to rowY+lineHeight-3. With y+dy=100 and lineHeight 16,
				// row 0 covers 102..115 and row 1 covers 118..131; y 116 and 117 hit neither.
				int rowY = y + dy + lineHeight * i + 2;
				if (px >= x + dx && px <= x + dx + w && py >= rowY && py <= rowY + lineHeight - 3) {
					return i;
				}
			}
			return -1;
		}

		protected void marshal(XStreamWriter out) {
			out.writeInt("x", x, 0);
			out.writeInt("y", y, 0);
			out.writeInt("w", w, 0);
			out.writeInt("h", h, 0);
			out.write(connected);
			for (StringInfo obj : texts) {
				if (obj != null) out.writeObject("text", obj);
			}
			out.writeInt("symbolType", symbolType, 0);
			out.writeInt("symbolLength", symbolLength, 0);
		}

		protected void unmarshal(XStreamReader in) {
			this.x = in.readInt("x", 0);
			this.y = in.readInt("y", 0);
			this.w = in.readInt("w", 0);
			this.h = in.readInt("h", 0);
			in.read(connected);
			// Only non-null rows are written, so rows read back fill consecutive slots. Rows 0 and
			// 2 before saving become rows 0 and 1.
			for (int i = 0; i < texts.length; i++) {
				texts[i] = in.readObject(this, "text", StringInfo.class);
				if (texts[i] != null) textLines = i + 1;
			}
			this.symbolType = in.readInt("symbolType", 0);
			this.symbolLength = in.readInt("symbolLength", 0);
		}

		public DynamicParent getDynamicParent() {
			return parent;
		}

		public void addValue(DynamicValue value) {
			delegate.addValue(value);
		}

		public void dispose() {
			delegate.dispose();
		}

		public Iterator<DynamicValue> iterateValues() {
			return delegate.iterateValues();
		}

		public void removeValue(DynamicValue value) {
			delegate.removeValue(value);
		}

	}

	protected abstract class TypeEnd extends SymbolTypeHandler {
		private LineEnd end;
		private int lineNo;

		public TypeEnd(int inpEnd, int inpLineNo) {
			end = LineSymbol.this.end[inpEnd];
			this.lineNo = inpLineNo;
		}

		public Rectangle getBounds(FontSize painter) {
			// just to ensure it is up to date
			calculatePosition(painter);
			end.calculateBounds(painter);
			return end.getLineBounds(lineNo);
		}

		/**
		 * @return Returns the endNo.
		 */
		protected int getEndNo() {
			return end.endNo;
		}

		/**
		 * @return Returns the lineNo.
		 */
		protected int getLineNo() {
			return lineNo;
		}

		public TypeHandler typeNextLine() {
			return null;
		}
	}

	protected abstract class TypeMiddle extends SymbolTypeHandler {
		public TypeMiddle() {
			// An empty middle text is created so getBounds has bounds to return.
			if (middle == null) {
				middle = new LineMiddle(LineSymbol.this);
				middle.setText("");
			}
		}

		@Override
		public Rectangle getBounds(FontSize painter) {
			// just to ensure it is up to date
			calculatePosition(painter);
			return middle.getBounds();
		}
	}

	public static class XStreamConverter extends LineSymbolConverter<LineSymbol> {
		public XStreamConverter() {
			super(LineSymbol.class);
		}
	}

}
