/*
 * Checks how XStreamReader reads optional and required values. An optional read takes a name and a
 * default, and returns the default when the next child element has another name, leaving that
 * element for a later read. A required read by name alone throws a ConversionException that names
 * both the expected element and the one found.
 */
package com.galberio.xstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.StringReader;

import org.junit.Test;

/** Reading values that are written only when they differ from their default. */
public class XStreamReaderTest {

	private static XStreamReader reader(String xml) {
		return new XStreamReader(new XppDriver().createReader(new StringReader(xml)), null);
	}

	@Test
	public void absentValuesReadAsDefaultWithoutTakingTheNextElement() {
		XStreamReader in = reader("<v><b>7</b><c>1.5</c><d>true</d></v>");
		// There is no a element, so 3 is returned and b stays next for the following call.
		assertEquals(3, in.readInt("a", 3));
		assertNull(in.readString("a"));
		assertEquals(7, in.readInt("b", 0));
		assertEquals(1.5f, in.readFloat("c", 0f), 0f);
		// The absent x gives false, and d is still next, so it reads true.
		assertFalse(in.readBoolean("x", false));
		assertTrue(in.readBoolean("d", false));
	}

	@Test
	public void requiredValueRefusesAnUnknownElement() {
		XStreamReader in = reader("<v><grid>5</grid><width>7</width></v>");
		try {
			in.readInt("width");
			fail("read past grid");
		}
		catch (ConversionException e) {
			// The message states the element that was expected and the element that was actually
			// found.
			assertTrue(e.getMessage(), e.getMessage().contains("width, found grid"));
		}
	}
}
