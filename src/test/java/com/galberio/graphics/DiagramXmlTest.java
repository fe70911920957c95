/*
 * Saves a diagram to XML through XStream and a DOM document and reads it back. It checks that
 * name, size, line style, symbol order, positions, line ends, end texts and string properties
 * survive. After startAllSymbols, a line end is expected to move with its loaded rectangle again.
 * A second case checks that a line referring to a symbol id absent from the file is refused.
 */
package com.galberio.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomWriter;

import java.awt.Color;
import java.awt.Point;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;

/** Job 11: save and load a diagram as XML. */
public class DiagramXmlTest {

	/** The caller's diagram, with its converter. */
	public static class UmlDiagram extends Diagram {
		public static class Converter extends DiagramConverter<UmlDiagram> {
			public Converter() {
				super(UmlDiagram.class);
			}
		}
	}

	/**
	 * Each call builds a new XStream. The Diagram type hierarchy is allowed and UmlDiagram is
	 * aliased to "diagram", with a converter registered for the diagram, the symbols, positions
	 * and string info.
	 */
	private static XStream xstream() {
		XStream xstream = new XStream();
		xstream.allowTypeHierarchy(Diagram.class);
		xstream.alias("diagram", UmlDiagram.class);
		xstream.registerConverter(new UmlDiagram.Converter());
		xstream.registerConverter(new RectSymbol.XStreamConverter());
		xstream.registerConverter(new LineSymbol.XStreamConverter());
		xstream.registerConverter(new RelativePos.XStreamConverter());
		xstream.registerConverter(new StringInfo.XStreamConverter());
		return xstream;
	}

	static String save(Diagram diagram) throws Exception {
		// Marshals into an empty DOM document, then copies it to a string with a default
		// Transformer.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		xstream().marshal(diagram, new DomWriter(doc));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	static UmlDiagram load(String xml) {
		// start and cleanUp bracket the read, so cleanUp runs even when fromXML throws, as in the
		// refused-reference case.
		SymbolResolver.start(false);
		try {
			return (UmlDiagram) xstream().fromXML(new StringReader(xml));
		}
		finally {
			SymbolResolver.cleanUp();
		}
	}

	@Test
	public void roundTrip() throws Exception {
		UmlDiagram diagram = new UmlDiagram();
		diagram.setName("classes");
		diagram.setSize(600, 400);
		LineSymbol line = DiagramModelTest.connect(diagram, new RectSymbol(10, 20), new RectSymbol(300, 200));
		line.insertPoint(1, 150, 30);
		line.setSymbol(0, LineSymbol.DIAMOND);
		line.setSymbol(1, LineSymbol.TRIANGLE);
		line.setText(1, 0, "role");
		line.setPropertyColor(1, 0, StringInfo.TEXT_COLOR, Color.red);
		line.setProperty(1, 0, StringInfo.UNDERLINE, true);
		line.setPropertyColor(1, 0, StringInfo.BORDER_COLOR, Color.blue);
		line.setText(1, 1, "1..*");
		// Setting an end text and then clearing it with null should leave nothing to save for it.
		line.setText(1, 1, null);
		line.setProperty(1, 0, StringInfo.ITALIC, true);
		line.setDashed(true);
		diagram.setRectangularLines(true);

		UmlDiagram loaded = load(save(diagram));

		assertEquals("classes", loaded.getName());
		assertEquals(new java.awt.Dimension(600, 400), loaded.getSize());
		assertEquals(LineStyle.RECTANGULAR, loaded.getLineStyle());
		assertEquals(3, loaded.getNumSymbols());
		// After loading, the second rectangle comes first and the line last, the same order that
		// buildAndChange expects from getSymbols.
		RectSymbol b2 = (RectSymbol) loaded.getSymbol(0);
		RectSymbol a2 = (RectSymbol) loaded.getSymbol(1);
		LineSymbol line2 = (LineSymbol) loaded.getSymbol(2);
		assertEquals(new Point(10, 20), a2.getLocation());
		assertEquals(new Point(300, 200), b2.getLocation());
		assertSame(a2, line2.getEnd(0));
		assertSame(b2, line2.getEnd(1));
		assertEquals("role", line2.getText(1, 0));
		assertEquals("end symbols and texts", line.getText(), line2.getText());
		assertEquals(Color.red, line2.getPropertyColor(1, 0, StringInfo.TEXT_COLOR));
		assertEquals(Color.blue, line2.getPropertyColor(1, 0, StringInfo.BORDER_COLOR));
		assertNull("cleared end text not saved", line2.getText(1, 1));
		// Italic is set after the other properties on the same text; saving the loaded diagram
		// again must still write italic="true".
		assertTrue("italic read and saved again", save(loaded).contains("italic=\"true\""));
		assertEquals(3, line2.getNumPoints());
		for (int i = 0; i < 3; i++) {
			assertEquals(line.getPoint(i), line2.getPoint(i));
		}
		// The loaded symbols are started first; only then is moving b2 by (20, 10) expected to
		// move the line's last point by the same amount.
		loaded.startAllSymbols();
		Point end = line2.getPoints().get(line2.getPoints().size() - 1);
		b2.move(20, 10);
		Point moved = line2.getPoints().get(line2.getPoints().size() - 1);
		assertEquals(new Point(end.x + 20, end.y + 10), moved);
	}

	@Test
	public void referenceToASymbolNotInTheFileIsRefused() throws Exception {
		UmlDiagram diagram = new UmlDiagram();
		diagram.setName("broken");
		RectSymbol a = new RectSymbol(10, 20);
		diagram.add(a);
		diagram.add(new LineSymbol(a, a));
		// Rewrites the saved symbol="1" reference to 9. Loading is expected to throw an
		// AssertionError whose message begins "Symbol 9 not found".
		String xml = save(diagram).replace("symbol=\"1\"", "symbol=\"9\"");
		try {
			load(xml);
			fail("loaded a line to a missing symbol");
		}
		catch (AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Symbol 9 not found"));
		}
	}
}
