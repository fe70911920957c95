/*
 * Text-editing lifecycle: start with a TypeHandler, then end or cancel.
 */
package com.galberio.graphics;

public interface TypeController {

	void startTyping(TypeHandler handler);

	void endTyping(boolean accept);

	void cancelTyping();

	TypeHandler getTypeHandler();
}
