/*
 * Drives a Diagram through its mouseDown, mouseMove and mouseUp calls and checks the model each
 * gesture leaves behind. The tests cover selecting and moving a rectangle with a line attached,
 * inserting a breakpoint on a line and then moving it, drawing a line with a DrawLine tool, and
 * reporting that tool's failure through the view's error handler. The last test types into derived
 * texts in place. JUnit builds a fresh instance for each test, so every test starts with an empty
 * diagram and rectangles a and b at x 10 and x 300.
 */
package com.galberio.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galberio.actions.ErrorHandler;
import com.galberio.graphics.DiagramModelTest.Property;
import com.galberio.graphics.swing.JDiagramPanel;

import java.awt.Point;

import org.junit.Test;

/** Selecting, dragging, drawing and typing with the mouse. */
public class MouseTest {

	/** The caller's tool that draws a line between two rectangles. */
	static class Association extends DrawLine {
		/**
		 * When non-null, lineTo throws this, so a test can make finishing a line fail after
		 * lineFrom has already added the line to the diagram.
		 */
		private final RuntimeException failure;

		Association(Diagram diagram, RuntimeException failure) {
			super(diagram);
			this.failure = failure;
		}

		@Override
		protected boolean canDrawLineFrom(Symbol sym, int x, int y) {
			return sym instanceof RectSymbol;
		}

		@Override
		protected boolean canDrawLineTo(Symbol sym, int x, int y) {
			return sym instanceof RectSymbol;
		}

		@Override
		protected void lineFrom(Symbol from, int x, int y) {
			// The line starts and ends at the press point with no second end symbol, and setLine
			// keeps it so lineTo can attach the second end through getLine().
			LineSymbol line = new LineSymbol(from, x, y, null, x, y);
			setLine(line);
			diagram.add(line);
		}

		@Override
		protected void lineTo(Symbol to, int x, int y) {
			// The throw comes before the second end is set, leaving a line attached only at its
			// first end.
			if (failure != null) throw failure;
			getLine().setEnd(1, to);
		}
	}

	/** The caller's class symbol: its name and a comment can be typed in place. */
	static class ClassSymbol extends RectSymbol {
		ClassSymbol(Property name, Property comment) {
			super(10, 10);
			// Both texts are added with first argument 0, and the test reads the name as
			// getText(0, 0) and the comment as getText(0, 1), so they keep the order in which they
			// are added here.
			NamePropertyText nameText = new NamePropertyText("name", name);
			nameText.setTypable(true);
			addDerivedText(0, nameText);
			StringPropertyText commentText = new StringPropertyText("comment", comment);
			commentText.setTypable(true);
			addDerivedText(0, commentText);
		}
	}

	private Diagram diagram = new Diagram("mouse");
	private RectSymbol a = new RectSymbol(10, 10);
	private RectSymbol b = new RectSymbol(300, 10);

	/**
	 * A press and release at one point with no move between them; typeTextInPlace calls this twice
	 * in a row to double click.
	 */
	private void click(int x, int y) {
		diagram.mouseDown(x, y, Diagram.LEFT_BUTTON);
		diagram.mouseUp(x, y);
	}

	@Test
	public void selectAndDrag() {
		LineSymbol line = DiagramModelTest.connect(diagram, a, b);
		// Dirty is cleared first so the later isDirty check shows the drag itself marked the
		// diagram changed.
		diagram.setDirty(false);
		Point start = line.getPoints().get(0);
		// The point (20, 20) lies inside a, whose location is (10, 10).
		diagram.mouseDown(20, 20, Diagram.LEFT_BUTTON);
		assertSame(a, diagram.getSelection());
		assertTrue(a.isSelected());
		diagram.mouseMove(50, 40);
		diagram.mouseUp(50, 40);
		// The drag runs from (20, 20) to (50, 40), a move of +30, +20, so a moves from (10, 10) to
		// (40, 30) and the line's first point, attached to a, shifts by the same amount.
		assertEquals(new Point(40, 30), a.getLocation());
		assertEquals(new Point(start.x + 30, start.y + 20), line.getPoints().get(0));
		assertTrue(diagram.isDirty());
		assertTrue(diagram.isReady());
	}

	@Test
	public void dragSegmentInsertsBreakpointThenDragIt() {
		LineSymbol line = DiagramModelTest.connect(diagram, a, b);
		int y = line.getPointY(0);
		// Pressing at x 150 at the height of the line's first point hits the segment between a and
		// b.
		diagram.mouseDown(150, y, Diagram.LEFT_BUTTON);
		// A one pixel move does not insert a breakpoint yet.
		diagram.mouseMove(151, y + 1);
		assertEquals("too short a drag", 2, line.getNumPoints());
		diagram.mouseMove(150, y + 50);
		diagram.mouseUp(150, y + 50);
		// The longer drag added one breakpoint, at index 1, where the mouse was released.
		assertEquals(3, line.getNumPoints());
		assertEquals(new Point(150, y + 50), new Point(line.getPointX(1), line.getPointY(1)));

		// Pressing on the existing breakpoint drags it instead of inserting another, so the count
		// stays 3.
		diagram.mouseDown(150, y + 50, Diagram.LEFT_BUTTON);
		diagram.mouseMove(160, y + 70);
		diagram.mouseUp(160, y + 70);
		assertEquals(3, line.getNumPoints());
		assertEquals(new Point(160, y + 70), new Point(line.getPointX(1), line.getPointY(1)));
	}

	@Test
	public void drawLineThroughBreakpoint() {
		diagram.add(a);
		diagram.add(b);
		// Only constructing the tool puts the diagram into line drawing mode.
		new Association(diagram, null);
		assertTrue(diagram.isDrawingLine());
		diagram.mouseDown(20, 20, Diagram.LEFT_BUTTON);
		diagram.mouseMove(150, 100);
		// A press over empty space adds a breakpoint instead of ending the line.
		diagram.mouseDown(150, 100, Diagram.LEFT_BUTTON);
		diagram.mouseMove(310, 20);
		// Pressing inside b ends the line and leaves drawing mode.
		diagram.mouseDown(310, 20, Diagram.LEFT_BUTTON);
		assertFalse(diagram.isDrawingLine());
		// The line is the third symbol, after a and b.
		LineSymbol line = (LineSymbol) diagram.getSymbol(2);
		assertSame(a, line.getEnd(0));
		assertSame(b, line.getEnd(1));
		assertEquals(3, line.getNumPoints());
		assertEquals(new Point(150, 100), new Point(line.getPointX(1), line.getPointY(1)));
	}

	@Test
	public void drawLineFailureIsShownThroughErrorHandler() {
		final String[] shown = new String[2];
		// The handler records the title and message passed to showError in shown, so the test can
		// check what would be displayed.
		diagram.setView(new JDiagramPanel(diagram) {
			@Override
			public ErrorHandler getErrorHandler() {
				return new ErrorHandler() {
					public void logError(String message, Throwable e) {
					}

					public void showError(String title, String message, Throwable e) {
						shown[0] = title;
						shown[1] = message;
					}
				};
			}
		});
		diagram.add(a);
		diagram.add(b);
		new Association(diagram, new IllegalStateException("no association to b"));
		diagram.mouseDown(20, 12, Diagram.LEFT_BUTTON);
		// The press inside b reaches lineTo, which throws the prepared failure.
		diagram.mouseDown(310, 12, Diagram.LEFT_BUTTON);
		assertEquals("Draw Line", shown[0]);
		assertEquals("no association to b", shown[1]);
		// Only a and b remain, because the partly drawn line that lineFrom added was removed.
		assertEquals("line removed", 2, diagram.getNumSymbols());
		assertFalse(diagram.isDrawingLine());
	}

	@Test
	public void typeTextInPlace() {
		Property name = new Property("Shape");
		Property comment = new Property("abstract");
		ClassSymbol symbol = new ClassSymbol(name, comment);
		diagram.add(symbol);
		diagram.startAllSymbols(JDiagramPanel.getAWTView(diagram));
		int x = symbol.getX() + 10;
		// The +5 offset puts the click inside each text's row, just below the row's top.
		int nameY = symbol.getLineY(0, 0) + 5;
		int commentY = symbol.getLineY(0, 1) + 5;

		click(x, nameY);
		click(x, nameY);
		assertNotNull("type field open", diagram.getTypeFieldText());
		diagram.setTypeFieldText("Circle");
		// endTyping writes the field back into the property, and the symbol's text shows the new
		// value.
		diagram.endTyping();
		assertEquals("Circle", name.getName());
		assertEquals("Circle", symbol.getText(0, 0));

		click(x, commentY);
		click(x, commentY);
		diagram.setTypeFieldText("round");
		diagram.endTyping();
		assertEquals("round", comment.get());
		assertEquals("round", symbol.getText(0, 1));

		// A null comment shows as an empty string, and reopening the type field on it gives ""
		// rather than null.
		comment.set(null);
		assertEquals("a string with no value", "", symbol.getText(0, 1));
		click(x, commentY);
		click(x, commentY);
		assertEquals("", diagram.getTypeFieldText());
	}
}
