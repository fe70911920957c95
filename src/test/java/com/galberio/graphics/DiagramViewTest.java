/*
 * Paints diagrams headless into PNG files in a temporary folder, then reads pixels back to check
 * borders, title colour, end symbol, line thickness and end text. It also checks that saving an
 * image needs a view first. The size dialog is driven by a stub InputText that answers from a
 * queue.
 */
package com.galberio.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galberio.graphics.swing.JDiagramPanel;
import com.galberio.ui.InputText;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Painting the diagram headless, saving it as an image, and the size dialog. */
public class DiagramViewTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Counts the pixels in area whose RGB equals the color's exactly; the area must lie inside the
	 * image, or getRGB throws.
	 */
	private static int count(BufferedImage image, Rectangle area, Color color) {
		int found = 0;
		for (int x = area.x; x < area.x + area.width; x++) {
			for (int y = area.y; y < area.y + area.height; y++) {
				if (image.getRGB(x, y) == color.getRGB()) found++;
			}
		}
		return found;
	}

	@Test
	public void paintsSymbols() throws Exception {
		Diagram diagram = new Diagram("paint");
		RectSymbol rect = new RectSymbol(20, 20);
		rect.setCompartments(2);
		rect.setText(0, 0, "Shape");
		rect.setProperty(0, 0, StringInfo.BOLD, true);
		rect.setPropertyColor(0, 0, StringInfo.TEXT_COLOR, Color.red);
		rect.setJustification(0, 0, Justification.CENTER);
		rect.setText(1, 0, "area()");
		rect.setProperty(1, 0, StringInfo.UNDERLINE, true);
		RectSymbol other = new RectSymbol(220, 20);
		other.setCompartments(2);
		other.setText(0, 0, "Canvas");
		other.setText(1, 0, "draw()");
		LineSymbol line = DiagramModelTest.connect(diagram, rect, other);
		line.setSymbol(1, LineSymbol.FILLED_DIAMOND);
		line.setText(1, 0, "shapes");
		line.setThickness(3);
		File file = folder.newFile("paint.png");
		JDiagramPanel.getAWTView(diagram).saveImageAs(file, "png");

		BufferedImage image = ImageIO.read(file);
		Rectangle bounds = rect.getBounds();
		// A pixel on the left border, 5 below the top, is expected to be black.
		assertEquals(Color.black.getRGB(), image.getRGB(bounds.x, bounds.y + 5));
		// The title area runs inside the border, from the top down to the y of the first line of
		// compartment 1; the red "Shape" is drawn there.
		Rectangle title = new Rectangle(bounds.x + 1, bounds.y + 1, bounds.width - 2, rect.getLineY(1, 0) - bounds.y - 1);
		assertTrue("red title", count(image, title, Color.red) > 10);
		// A small area just left of other's left edge, around its center y; the line reaches other
		// from the left, since other lies at x 220.
		Rectangle diamond = new Rectangle(other.getX() - 9, other.getCenterY() - 3, 5, 2);
		assertTrue("filled diamond beside the line", count(image, diamond, Color.black) > 3);
		Rectangle middle = new Rectangle(line.getCenterX() - 2, line.getCenterY() - 2, 5, 5);
		assertTrue("thick line", count(image, middle, Color.black) >= 15);
		assertTrue("end text", count(image, line.getEndBounds(1), Color.black) > 10);
	}

	@Test
	public void saveDiagramAsImage() throws Exception {
		Diagram diagram = new Diagram("image");
		RectSymbol rect = new RectSymbol(40, 30);
		diagram.add(rect);
		File file = folder.newFile("diagram.png");
		// Without a view, saveDiagramAs throws IllegalStateException "no panel". getAWTView then
		// gives the diagram a view, so the second save works.
		try {
			diagram.saveDiagramAs(file, "png");
			fail("saved without a view");
		}
		catch (IllegalStateException e) {
			assertEquals("no panel", e.getMessage());
		}
		JDiagramPanel.getAWTView(diagram);
		diagram.saveDiagramAs(file, "png");
		BufferedImage image = ImageIO.read(file);
		// The width covers x 0 up to the rectangle's right edge inclusive: 40 + w + 1.
		assertEquals(40 + rect.getW() + 1, image.getWidth());
		assertEquals(Color.black.getRGB(), image.getRGB(40, 30 + rect.getH() / 2));
	}

	@Test
	public void sizeDialog() {
		final LinkedList<String> answers = new LinkedList<String>();
		Diagram diagram = new Diagram("size");
		diagram.setView(new JDiagramPanel(diagram) {
			@Override
			public InputText getInputText() {
				return new InputText() {
					public String input(String title, String message, String defaultValue) {
						// poll hands the answers out in order and gives null once the queue is
						// empty.
						return answers.poll();
					}

					public int select(String title, String message, String[] options) {
						return -1;
					}

					public String editText(String title, String initialText) {
						return null;
					}
				};
			}
		});
		// 800 and 600 answer the width and the height. Width 50 is then refused with the range
		// message. Next, 900 answers the width and the empty queue answers null for the height,
		// which cancels and keeps 800 by 600.
		answers.addAll(Arrays.asList("800", "600"));
		diagram.setSize("");
		assertEquals(new Dimension(800, 600), diagram.getSize());
		answers.add("50");
		try {
			diagram.setSize("");
			fail("took width 50");
		}
		catch (IllegalArgumentException e) {
			assertEquals("Please enter a value between 100 and 10000.", e.getMessage());
		}
		answers.add("900");
		diagram.setSize("");
		assertEquals("cancelled", new Dimension(800, 600), diagram.getSize());
	}
}
