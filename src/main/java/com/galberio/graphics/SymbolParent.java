/*
 * Extends DynamicParent with a way to reach its Diagram.
 */
package com.galberio.graphics;

import com.galberio.dynamic.DynamicParent;

interface SymbolParent extends DynamicParent {

	Diagram getDiagram();
}
