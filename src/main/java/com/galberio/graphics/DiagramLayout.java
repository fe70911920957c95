/*
 * Strategy whose single method rearranges a whole Diagram.
 */
package com.galberio.graphics;

public interface DiagramLayout {
	public void apply(Diagram diagram);
}
