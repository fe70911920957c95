package com.galberio.graphics;

import com.galberio.actions.ErrorHandler;
import com.galberio.ui.InputText;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A graphical view of the Diagram.
 * Methods for drawing geometric objects and text.
 * The methods defined in this interface draws in a buffered canvas.
 * The implementation must deal with flushing the graphics to the diagram View.
 * Color is used instead of Graphics context.
 * 
 */
public interface DiagramView extends TypeController, FontSize {

	/**
	 * Start typing text into the diagram.
	 * @param handler the TypeHandler that should receive the text
	 */
	public void startTyping(TypeHandler handler);

	/** Stop the typing. */
	public void endTyping(boolean accept);

	/** Cancel typing diagram and stop. */
	public void cancelTyping();
	
	/**
	 * Remove the view for the supplied symbol.
	 */
	public void handleRemove(Symbol symbol);

	/**
	 * Returns the handler passed to startTyping, which receives the typed text.
	 */
	public TypeHandler getTypeHandler();

	/**
	 * @return the text in the type field.
	 */
	public String getTypeFieldText();

	/**
	 * Replaces the text that getTypeFieldText returns.
	 */
	public void setTypeFieldText(String typeText);

	/**
	 * Redraw the contents of this object.
	 */
	public void repaint();

	/** @return the width of the controller in pixels. */
	public int getWidth();

	/** @return the height of the controller in pixels. */
	public int getHeight();

	/**
	 * Display an error dialog.
	 * @param heading text, for the window header
	 * @param message the exception message
	 */
	public void showErrorDialog(String heading, String message);
	/**
	 * Same as the two-argument form, but also passes the exception that caused the error.
	 */
	public void showErrorDialog(String heading, String message, Throwable ex);

	/**
	 * Display an input dialog.
	 * @param heading text, for the window header
	 * @param prefix the initials in the text field
	 * @param message the exception message
	 * @return the text the user typed or null
	 */
	public String showInputDialog(String heading, String prefix, String message);


	/**
	 * Let the user select one of the supplied options.
	 * @param heading text, for the window header
	 * @param message text to explain the selection
	 * @param options list of values
	 * @param names descriptions fording options
	 * @return the selected option
	 */
	public Object showSelectDialog(String heading, String message, Object[] options
			                     , String[] names);

	/**
	 * Let the user select one of the supplied options.
	 * @param heading text, for the window header
	 * @param message text to explain the selection
	 * @param options list of values
	 * @param names descriptions fording options
	 * @return the selected option
	 */
	public Object showSelectDialog(String heading, String message, List<?> options,
			                       String[] names);


	/**
	 * Let the user select one of the supplied options.
	 * @param heading text, for the window header
	 * @param message text to explain the selection
	 * @param options list of values
	 * @return index of selected option
	 */
	public int showSelectDialog(String heading, String message, String[] options);

	/**
	 * Return the name of a file for saving.
	 * @param heading, text, for the window header
	 * @return the path to the file or null if user aborted the save.
	 */

	public abstract String showSaveAsDialog(String heading, String start, String prefix);

	/**
	 * Return the name of a file for saving.
	 * @param heading, text, for the window header
	 * @return the path to the file or null if user aborted the save.
	 */
	public abstract String showSaveAsDialog(String heading, final String[] exts, final String[] names);

	
	/**
	 * Let the user choose text from a dialog
	 * @param heading text, for the window header
	 * @param message text to explain how to use the dialog
	 * @return the text the user typed or an empty string.
	 */
	public String showTextDialog(String heading, String message);


//	Drawing methods:


	/** Draw a rectangle.
	 */
	public abstract void drawRect( int x, int y, int w, int h, Color color);

	/** Fill a rectangle.
	 */
	public abstract void fillRect( int x, int y, int w, int h, Color color);

	/** Draw an oval.
	 * The arc within this rectangle will touch the middle of each side.
	 */
	public abstract void drawOval( int x, int y, int w, int h, Color color);

	/** Fill an oval.
	 * The arc within this rectangle will touch the middle of each side.
	 */
	public abstract void fillOval( int x, int y, int w, int h, Color color);


	/** Draw a line.
	 */
	public abstract void drawLine(int x1, int y1, int x2, int y2, Color color);

	/** Draw a line with dashes.
	 * @param x0 the from point
	 * @param y0
	 * @param x1 the to point
	 * @param y1
	 * @param dotSize the length in pixels of (black+white) 
	 */
	public abstract void drawLine(int x0, int y0, int x1, int y1, Color fg, boolean dotted,
			int dotSize);


	/** String drawing method.
	 * Draws a String on the view.  Tab characters are expanded.
	 * @param text String to draw
	 * @param left x-position of left-most character to draw.  The
	 *  character's baseline will be drawn at y.
	 * @param y position of baseline of characters drawn
	 * @param color of the string
	 */
	public abstract void drawString(String text, int left, int y, Color color);


	/** String drawing method.
	 * Draws a String on the view.  Tab characters are expanded.  If
	 * a non-null Rectangle is given, the text is constrained within that
	 * rectangle.  The horizontal justification is controlled by the "justify"
	 * parameter; no vertical justification is performed.
	 * @param stringInfo information about the string to draw
	 * @param rect a Rectangle within which the string must be drawn, or null
	 * if no constraining Rectangle is to be used.
	 * @param justify the horizontal justification.
	 * @param color of the string
	 */
	public abstract void drawString(StringInfo stringInfo, Rectangle rect,
			int justify, Color color);



	/** Fill a polygon.
	 * @param x array of points (must have same length as y).
	 * @param y  "
	 */
	public abstract void fillPolygon(int[] x, int[] y, Color color);

	/** Draw a polygon.
	 * @param x array of points (must have same length as y).
	 * @param y  "
	 */
	public abstract void drawPolygon(int[] x, int[] y, Color color);

	/** Draw an open polygon.
	 * @param x array of points (must have same length as y).
	 * @param y  "
	 */
	public abstract void drawPolyline(int x[], int y[], Color color);

	/**
	 * Update the size of the diagram.
	 */
	public void updateSize();

	/** 
	 * Dispose the graphical diagram. 
	 */
	public void dispose();

	/**
	 * Save diagram as an image file in the given format.
	 */
	public void saveImageAs(File file, String format) throws IOException;
	
	/*
	 * Methods which has to be externally available from the implementation
	 * (such as Swing and SWT classes)
	 *
	 */

	public InputText getInputText();

	/**
	 * Lets code outside the view implementation report errors through the view's handler.
	 */
	public ErrorHandler getErrorHandler();

	/** Initialize the graphical diagram.
	 */
	public abstract void initGraphics();

}
