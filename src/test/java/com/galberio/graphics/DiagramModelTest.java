/*
 * Builds diagrams in code, using small nested types in place of a caller's property, data tree and
 * data-showing symbol. It checks adding, placing, replacing and removing symbols, hiding symbols
 * together with their connected lines, and line styles. It also covers tree layout, the error
 * status of a selection, finding symbols by data, positions that follow other positions, and
 * undoable commands. connect is package-visible so the view and XML tests build their line pairs
 * the same way.
 */
package com.galberio.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galberio.data.ChangeNameCommand;
import com.galberio.data.Data;
import com.galberio.data.DataView;
import com.galberio.data.NameProperty;
import com.galberio.data.SetCommand;
import com.galberio.data.UndoManager;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.GetSetProperty;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Building, changing, hiding and laying out a diagram in code. */
public class DiagramModelTest {

	/** A caller's name or string property, kept in a dynamic value. */
	static class Property implements NameProperty, GetSetProperty<String> {
		/**
		 * One DynamicString with no parent holds the value for both the name view and the get/set
		 * view, so getName and get always return the same string.
		 */
		private final DynamicString value = new DynamicString(null, "value");

		Property(String inp) {
			value.set(inp);
		}

		public String getName() {
			return value.get();
		}

		public void setName(String name) {
			value.set(name);
		}

		public String get() {
			return value.get();
		}

		public void set(String inp) {
			value.set(inp);
		}
	}

	/** A caller's data, in a tree. */
	static class Element implements Data, DesignedElement {
		private final Element superior;
		private final List<String> errors;

		/**
		 * The varargs become a fixed-size list; isOk is true only when no error strings were
		 * given.
		 */
		Element(Element superior, String... errors) {
			this.superior = superior;
			this.errors = Arrays.asList(errors);
		}

		/**
		 * The superior chain forms the tree that findSymbolsThatNeedData walks in dataViews.
		 */
		public Data getSuperior() {
			return superior;
		}

		/**
		 * Removing a child does nothing here.
		 */
		public void remove(Data data) {
		}

		public boolean isDesignedCode() {
			return true;
		}

		public boolean isImported() {
			return true;
		}

		public boolean exists() {
			return true;
		}

		public boolean isOk() {
			return errors.isEmpty();
		}

		public List<String> getErrors() {
			return errors;
		}
	}

	/** A caller's symbol that shows data. */
	static class View extends RectSymbol implements DataView {
		private final Object data;
		private final String error;

		View(Object data, String error) {
			this.data = data;
			this.error = error;
		}

		/**
		 * Returns a one-element array holding the data given to the constructor; getSelectedData
		 * below always gives null.
		 */
		public Object[] getData() {
			return new Object[] { data };
		}

		public Object getSelectedData() {
			return null;
		}

		/**
		 * The error given here is what statusShowsErrorOfSelection expects as the status when this
		 * view is selected.
		 */
		@Override
		public String getError() {
			return error;
		}
	}

	/** Add two rectangles and a line between them. */
	static LineSymbol connect(Diagram diagram, RectSymbol from, RectSymbol to) {
		// Both rectangles are added before the line, so both ends of the line are already in the
		// diagram.
		diagram.add(from);
		diagram.add(to);
		LineSymbol line = new LineSymbol(from, to);
		diagram.add(line);
		return line;
	}

	private static Point lastPoint(LineSymbol line) {
		List<Point> points = line.getPoints();
		// The last point is the line's end at its second rectangle; an empty point list would
		// throw here.
		return points.get(points.size() - 1);
	}

	@Test
	public void buildAndChange() {
		Diagram diagram = new Diagram("build");
		RectSymbol a = new RectSymbol();
		RectSymbol b = new RectSymbol();
		// draw places symbols in a row: a at (LEFT, TOP), then b further right by a's width plus
		// MARIGIN_X.
		diagram.draw(a);
		diagram.draw(b);
		assertEquals(new Point(Diagram.LEFT, Diagram.TOP), a.getLocation());
		assertEquals(new Point(Diagram.LEFT + a.getW() + Diagram.MARIGIN_X, Diagram.TOP), b.getLocation());
		LineSymbol line = new LineSymbol(a, b);
		diagram.add(line);
		RectSymbol note = new RectSymbol(0, 100);
		// The expected order lists b before a, although a was drawn first, and places note
		// directly after a.
		diagram.addBehind(note, a);
		assertEquals(Arrays.asList(b, a, note, line), Arrays.asList(diagram.getSymbols()));

		Point end = lastPoint(line);
		// Moving the end rectangle b by (0, 30) moves the line's last point by the same amount.
		b.move(0, 30);
		assertEquals(new Point(end.x, end.y + 30), lastPoint(line));

		RectSymbol c = new RectSymbol();
		// c takes b's place as end 1 of the line and is put at b's center, so the line follows c
		// from then on.
		diagram.replace(b, c);
		assertSame(c, line.getEnd(1));
		assertFalse(diagram.contains(b));
		assertEquals(b.getCenter(), c.getCenter());
		end = lastPoint(line);
		c.move(10, 0);
		assertEquals(new Point(end.x + 10, end.y), lastPoint(line));

		// Removing an end symbol is expected to remove the lines connected to it.
		diagram.remove(a);
		assertFalse("connected line removed", diagram.contains(line));
		diagram.clear();
		assertEquals(0, diagram.getNumSymbols());
	}

	@Test
	public void hideAndShowWithConnectedLines() {
		Diagram diagram = new Diagram("hide");
		RectSymbol a = new RectSymbol(10, 10);
		RectSymbol b = new RectSymbol(200, 10);
		LineSymbol line = connect(diagram, a, b);
		// Hiding one end hides the line too, so of the three symbols only b stays visible; showAll
		// of both ends brings all three back.
		diagram.hide(a);
		assertFalse(line.isVisible());
		assertEquals(1, diagram.getNumVisibleSymbols());
		diagram.show(a);
		assertTrue(line.isVisible());
		diagram.hideAll(Arrays.asList(a, b));
		assertEquals(0, diagram.getNumVisibleSymbols());
		diagram.showAll(Arrays.asList(a, b));
		assertEquals(3, diagram.getNumVisibleSymbols());
		try {
			// Hiding null is expected to throw IllegalArgumentException, with a message that
			// mentions "symbol".
			diagram.hide(null);
			fail("hid null");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("symbol"));
		}
	}

	@Test
	public void rectangularLines() {
		Diagram diagram = new Diagram("lines");
		LineSymbol line = connect(diagram, new RectSymbol(10, 10), new RectSymbol(200, 150));
		// The rectangles differ in both x and y, so a rectangular line needs one bend: 3 points,
		// each segment horizontal or vertical. STRAIGHT brings it back to 2 points.
		diagram.setRectangularLines(true);
		List<Point> points = line.getPoints();
		assertEquals(3, points.size());
		for (int i = 0; i + 1 < points.size(); i++) {
			Point p = points.get(i);
			Point q = points.get(i + 1);
			assertTrue(points.toString(), p.x == q.x || p.y == q.y);
		}
		diagram.setLineStyle(LineStyle.STRAIGHT);
		assertEquals(2, line.getPoints().size());
	}

	@Test
	public void treeLayout() {
		Diagram diagram = new Diagram("tree");
		RectSymbol root = new RectSymbol(500, 500);
		RectSymbol first = new RectSymbol(300, 20);
		RectSymbol second = new RectSymbol(0, 300);
		diagram.add(root);
		diagram.add(first);
		diagram.add(second);
		diagram.add(new LineSymbol(first, root));
		diagram.add(new LineSymbol(second, root));
		// Lines run from child to parent. The expected layout puts root at x 10 and its children
		// in a column at 10 + root width + 60. The children stack from y 10 with gaps of 10, and
		// root is centered vertically on the span they cover.
		new TreeLayout().apply(diagram);
		int childX = 10 + root.getW() + 60;
		assertEquals(new Point(childX, 10), first.getLocation());
		assertEquals(new Point(childX, 10 + first.getH() + 10), second.getLocation());
		assertEquals(new Point(10, (first.getY() + second.getY() + second.getH() - root.getH()) / 2), root.getLocation());

		Diagram tall = new Diagram("tall");
		RectSymbol above = new RectSymbol(0, 0);
		RectSymbol parent = new RectSymbol(0, 0, 80, 200);
		RectSymbol child = new RectSymbol(0, 0);
		tall.add(above);
		tall.add(parent);
		tall.add(child);
		tall.add(new LineSymbol(child, parent));
		new TreeLayout().apply(tall);
		// parent is 80 by 200, taller than its child, and is expected to start 10 below the bottom
		// of the unconnected symbol above.
		assertEquals("a parent taller than its child stays below the tree above", above.getY() + above.getH() + 10,
				parent.getY());
	}

	@Test
	public void statusShowsErrorOfSelection() {
		final String[] status = { "none" };
		Diagram diagram = new Diagram("status");
		// Only error statuses are recorded. status starts as "none", so the later null proves that
		// clearSelection set it.
		diagram.setStatusDelegate(new ShowStatus() {
			public void setStatus(String inp) {
			}

			public void setErrorStatus(String inp) {
				status[0] = inp;
			}
		});
		View broken = new View(new Element(null), "broken");
		View element = new View(new Element(null, "missing import", "unused"), null);
		diagram.add(broken);
		diagram.add(element);
		// Selecting a view that has its own error shows that error. A view with none shows the
		// first error of its data ("missing import"), and clearing the selection sets null.
		diagram.select(broken);
		assertEquals("broken", status[0]);
		diagram.select(element);
		assertEquals("missing import", status[0]);
		diagram.clearSelection();
		assertNull(status[0]);
	}

	@Test
	public void dataViews() {
		Diagram diagram = new Diagram("data");
		Element pkg = new Element(null);
		Element cls = new Element(pkg);
		Element attr = new Element(cls);
		View clsView = new View(cls, null);
		View attrView = new View(attr, null);
		diagram.add(clsView);
		diagram.add(attrView);
		// findDataSymbols matches the view whose data is cls. findSymbolsThatNeedData(pkg) finds
		// the views of pkg's descendants, attrView first; for attr it finds only attrView, and no
		// view once attrView is hidden.
		assertEquals(Collections.singletonList(clsView), diagram.findDataSymbols(cls));
		assertEquals(Arrays.asList(attrView, clsView), diagram.findSymbolsThatNeedData(pkg));
		assertEquals("not the views of ancestors", Collections.singletonList(attrView),
				diagram.findSymbolsThatNeedData(attr));
		diagram.hide(attrView);
		assertTrue(diagram.findSymbolsThatNeedData(attr).isEmpty());
		diagram.select(clsView);
		assertSame(cls, diagram.getSelectedData());
	}

	@Test
	public void following() {
		Diagram diagram = new Diagram("follow");
		RectSymbol leader = new RectSymbol(10, 10);
		RectSymbol follower = new RectSymbol(100, 100);
		diagram.add(leader);
		diagram.add(follower);
		LineSymbol line = new LineSymbol(0, 0, 50, 50);
		diagram.add(line);
		// Follower and line end are attached to the leader's location, so the move (5, 7) takes
		// them from (100, 100) to (105, 107) and from (50, 50) to (55, 57). After detaching with
		// null, the line end stays at 55.
		follower.attachTo(leader.location());
		line.attachEndTo(1, leader.location());
		leader.move(5, 7);
		assertEquals(new Point(105, 107), follower.getLocation());
		assertEquals(new Point(55, 57), new Point(line.getPointX(1), line.getPointY(1)));
		line.attachEndTo(1, null);
		leader.move(5, 0);
		assertEquals(55, line.getPointX(1));

		// A DerivedPos that follows nothing moves straight to the given position.
		DerivedPos free = new DerivedPos();
		free.moveTo(5, 7);
		assertEquals(new Point(5, 7), free.getPos());
	}

	@Test
	public void undoableCommands() {
		Diagram diagram = new Diagram("commands");
		RectSymbol rect = new RectSymbol(10, 10);
		// AddSymbol is an inner class of Diagram and is created through the diagram instance. Undo
		// removes the symbol; doing it again adds it back and starts it.
		Diagram.AddSymbol add = diagram.new AddSymbol(rect, "add");
		add.doIt();
		add.undoIt();
		assertFalse(diagram.contains(rect));
		add.doIt();
		assertTrue(diagram.contains(rect));
		assertTrue("started again", rect.isStarted());

		HideSymbol hide = new HideSymbol(diagram, rect);
		hide.doIt();
		assertFalse(rect.isVisible());
		hide.undoIt();
		assertTrue(rect.isVisible());

		Property name = new Property("Shape");
		ChangeNameCommand rename = new ChangeNameCommand(name, "Form");
		// The rename goes through the UndoManager singleton. SetCommand below is not done
		// explicitly, yet comment holds "new" right after it is built, and undo restores "old".
		UndoManager.getInstance().doCommand(rename);
		assertEquals("Form", name.getName());
		rename.undoIt();
		assertEquals("Shape", name.getName());

		Property comment = new Property("old");
		SetCommand set = new SetCommand("comment", comment, "new");
		assertEquals("new", comment.get());
		set.undoIt();
		assertEquals("old", comment.get());
	}
}
