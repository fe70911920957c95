/*
 * Builds a class diagram of four two-compartment rectangles joined by four lines with end markers,
 * arranges it with a tree layout, and shows it in a scrollable Swing window. The helper rect draws
 * each rectangle into the diagram, and line joins two existing rectangles, so every rectangle
 * exists before any line refers to it.
 */
package com.galberio.example;

import com.galberio.graphics.Diagram;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.StringInfo;
import com.galberio.graphics.TreeLayout;
import com.galberio.graphics.swing.JDiagramPanel;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows a small class diagram in a window, where symbols can be selected and dragged with the mouse.
 */
public class DiagramExample {

	/**
	 * Build the diagram and show it.
	 * 
	 * @param args Not used.
	 */
	public static void main(String[] args) {
		// Building and showing the window runs later on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Diagram diagram = new Diagram("Example");
				RectSymbol shape = rect(diagram, "Shape", "area()");
				RectSymbol circle = rect(diagram, "Circle", "radius");
				RectSymbol square = rect(diagram, "Square", "side");
				RectSymbol canvas = rect(diagram, "Canvas", "paint()");
				line(diagram, circle, shape, LineSymbol.TRIANGLE, null);
				line(diagram, square, shape, LineSymbol.TRIANGLE, null);
				line(diagram, canvas, shape, LineSymbol.DIAMOND, "shapes");
				line(diagram, square, circle, LineSymbol.ARROW, "center");
				// The layout runs once all rectangles and lines are in the diagram, before the
				// frame is shown.
				new TreeLayout().apply(diagram);

				JFrame frame = new JFrame("Diagram example");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new JScrollPane(JDiagramPanel.getAWTView(diagram)));
				frame.setSize(500, 350);
				frame.setVisible(true);
			}
		});
	}

	private static RectSymbol rect(Diagram diagram, String name, String member) {
		RectSymbol rect = new RectSymbol();
		// Compartment 0 holds the bold class name and compartment 1 a single member.
		rect.setCompartments(2);
		rect.setText(0, 0, name);
		rect.setProperty(0, 0, StringInfo.BOLD, true);
		rect.setText(1, 0, member);
		diagram.draw(rect);
		return rect;
	}

	private static void line(Diagram diagram, RectSymbol from, RectSymbol to, int endSymbol, String endText) {
		LineSymbol line = new LineSymbol(from, to);
		line.setSymbol(1, endSymbol);
		// A null endText, as for the two TRIANGLE lines, leaves that end without a label.
		if (endText != null) line.setText(1, 0, endText);
		diagram.add(line);
	}
}
