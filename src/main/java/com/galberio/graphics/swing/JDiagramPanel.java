/*
 * A Swing panel that draws a Diagram and sends mouse input to it. It also acts as the diagram's
 * DiagramView, handling drawing, text measurement, in-place text editing and dialogs. Each paint
 * reuses or reallocates an off-screen image the size of the visible area. It then lets the diagram
 * call back into the draw methods while the shared graphics field points at that image's context,
 * so those methods work only during the callback. Mouse presses, releases, drags and moves go to
 * the diagram and then trigger a repaint. Editing uses one TypeField child at a time: startTyping
 * creates it, and endTyping or cancelTyping removes it.
 */
package com.galberio.graphics.swing;

import com.galberio.actions.ErrorHandler;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.DiagramView;
import com.galberio.graphics.HandleFileChooser;
import com.galberio.graphics.Justification;
import com.galberio.graphics.StringInfo;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.TypeHandler;
import com.galberio.ui.InputText;
import com.galberio.util.NamedObjects;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class JDiagramPanel extends JPanel implements DiagramView, MouseListener, MouseMotionListener {
	
	/**
	 * Dashes are 8 pixels drawn and 6 skipped; drawLine uses this stroke when dashed is true.
	 */
	private static final Stroke DASHED = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 8f, new float[] { 8f, 6f}, 0f);
	private static final Logger log = Logger.getLogger(JDiagramPanel.class);
	private static final int MIN_FIELD_WIDTH = 30;

	/**
	 * Set once by the constructor, which rejects null.
	 */
	private Diagram theDiagram;
	/**
	 * The buffer is the size of the visible area. paint sets it to null when that size changes so
	 * a new one is made, and dispose releases it.
	 */
	private BufferedImage image = null;
	/**
	 * Holds the area painted last time, to compare against newVisibleRect, which is refilled on
	 * every paint without a new allocation.
	 */
	private Rectangle visibleRect = new Rectangle();
	private Rectangle newVisibleRect = new Rectangle();
	/**
	 * A reused holder for the panel Graphics clip bounds read in paint.
	 */
	private Rectangle clip = new Rectangle();
	/**
	 * Non-null only while paintImpl runs diagram.paintSymbols; the draw methods assert this, so
	 * they may be called only from that callback.
	 */
	private transient Graphics2D graphics; 
	/**
	 * Holds the panel font as it stood when the constructor ran; a later setFont, such as the one
	 * in getAWTView, does not change it. All measuring and the bold/italic variants derive from
	 * it.
	 */
	private final Font graphicsFont;
	/**
	 * The in-place editor over a symbol, or null when nothing is being typed.
	 */
	private TypeField typeField = null;

	/**
	 * Returns the diagram's view if it is already a JDiagramPanel. If the diagram has no view, it
	 * creates one, gives it the diagram's font and registers it. If the diagram has a view of
	 * another kind, it returns null.
	 */
	public static JDiagramPanel getAWTView(Diagram diagram) {
		if(diagram.getView()==null) {
			JDiagramPanel p = new JDiagramPanel(diagram);
			p.setFont(diagram.getFont());
			diagram.setView(p);
			return p;
		} else if(diagram.getView() instanceof JDiagramPanel) {
			return (JDiagramPanel)diagram.getView(); 
		}
		return null;
	}

    public JDiagramPanel(Diagram diagram) {
        // With no layout manager, the TypeField child keeps the bounds taken from its handler.
        // Double buffering is off; paint buffers through its own image.
        super(null, false);
        if(diagram==null) {
        	throw new NullPointerException("diagram");
        }
        theDiagram = diagram;
		graphicsFont = getFont();
		addMouseListener(this);
		addMouseMotionListener(this);
    }

	/**
	 * Revalidates so the parent asks again for getPreferredSize, which follows the diagram's
	 * current size.
	 */
	public void updateSize() {
		revalidate();
    }
	
	public void initGraphics() {
	}
	
	/**
	 * After this, the next paint allocates a fresh image.
	 */
	public void dispose() {
		if(image!=null) {
			image.flush();
			image = null;
		}
	}
	
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Only presses pass the button number; release and move events pass coordinates alone.
	 */
	public void mousePressed(MouseEvent e) {
		if(theDiagram==null) return;
		theDiagram.mouseDown(e.getX(), e.getY(), e.getButton());
		repaint();
	}

	public void mouseReleased(MouseEvent e) {
		if(theDiagram==null) return;
		theDiagram.mouseUp(e.getX(), e.getY());
		repaint();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Drags and plain moves both go to mouseMove, so the diagram gets no flag telling them apart.
	 */
	public void mouseDragged(MouseEvent e) {
		if(theDiagram==null) return;
		theDiagram.mouseMove(e.getX(), e.getY());
		repaint();
	}

	public void mouseMoved(MouseEvent e) {
		if(theDiagram==null) return;
		theDiagram.mouseMove(e.getX(), e.getY());
		repaint();
	}
	
	/**
	 * The draw and fill methods skip drawing when the colour is null, so callers can pass null to
	 * leave out an outline or fill.
	 */
	public void drawRect(int x, int y, int w, int h, Color color) {
		assert graphics!=null;
		if (color != null) {
			graphics.setColor(color);
			graphics.drawRect(x,y,w,h);
		} 
	}
	
	public void fillRect(int x, int y, int w, int h, Color fill) {
		assert graphics!=null;
		if (fill != null) {
			graphics.setColor(fill);
			graphics.fillRect(x,y,w,h);
		}
	}
	
	public void drawOval(int x, int y, int w, int h, Color color) {
		assert graphics!=null;
		if (color != null) {
			graphics.setColor(color);
			graphics.drawOval(x,y,w,h);
		}
	}
	
	public void fillOval(int x, int y, int w, int h, Color fill) {
		assert graphics!=null;
		if (fill != null) {
			graphics.setColor(fill);
			graphics.fillOval(x,y,w,h);
		}
	}
	
	/**
	 * The point count comes from xpoints; the assertion checks that ypoints has the same length.
	 */
	public void drawPolygon(int[] xpoints, int[] ypoints, Color color) {
		assert graphics!=null;
		assert xpoints.length==ypoints.length;
		if (color != null) {
			graphics.setColor(color);
			graphics.drawPolygon(xpoints,ypoints,xpoints.length);
		}
	}

	public void fillPolygon(int[] xpoints, int[] ypoints, Color fill) {
		assert graphics!=null;
		assert xpoints.length==ypoints.length;
		if (fill != null) {
			graphics.setColor(fill);
			graphics.fillPolygon(xpoints,ypoints,xpoints.length);
		}
	}

	public void drawPolyline(int[] xpoints, int[] ypoints, Color color) {
		assert graphics!=null;
		assert xpoints.length==ypoints.length;
		if (color != null) {
			graphics.setColor(color);
			graphics.drawPolyline(xpoints,ypoints,xpoints.length);
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2, Color color) {
		drawLine(x1, y1, x2, y2, color, false, 0);
	}
	
	/**
	 * Saves the stroke before switching to the dash or to a thicker solid stroke, and restores it
	 * at the end so later primitives keep their stroke. When dashed is true and thickness > 0, the
	 * thick solid stroke replaces the dash; thickness 0 keeps the current width.
	 */
	public void drawLine(int x1, int y1, int x2, int y2, Color color, boolean dashed, int thickness) {
		assert graphics!=null;
		graphics.setColor(color);
		Stroke orgStroke = null;
		if(dashed) {
			orgStroke = graphics.getStroke();
			graphics.setStroke(DASHED);
		}
		if(thickness>0) {
			if(orgStroke==null) orgStroke = graphics.getStroke();
			graphics.setStroke(new BasicStroke(thickness));
		}
		graphics.drawLine(x1, y1, x2, y2);
		if(orgStroke!=null) {
			graphics.setStroke(orgStroke);
		}
	}

	public void drawString(String string, int x, int y, Color color) {
		// Here y is the top of the text line, and this turns it into a baseline. For example, a
		// 15-pixel font drawn at y=100 gets baseline 113.
		y += getFontHeight()-2;
		assert graphics!=null;
		graphics.setColor(color);
		graphics.drawString(string, x, y);
	}

	/**
	 * Draws one formatted string in rect. A text-color property overrides the given colour, and
	 * bold or italic switch the font for this call only. A justification picks the start x within
	 * rect.x - leftMarigin to rect.x + width, then x is clamped to at least rect.x. For example,
	 * with rect.x 50, a justify result of 45 becomes 50.
	 */
	public void drawString(StringInfo info, Rectangle rect, int leftMarigin, Color color) {
		int x = rect.x;
		int y = rect.y+2;
		int lineHeight = rect.height;
		int lineWidth = rect.width;
		Color textColor = info.getPropertyColor("text-color");

		if(textColor!=null) {
			color = textColor;
		}
		
		Font orgFont = null;
		Font font = getFont(info);
		if(font!=null) {
			orgFont = graphics.getFont();
			graphics.setFont(font);
		}
		// Measured in the same bold/italic font just set, so justification and underline match the
		// drawn text.
		int textWidth = getStringWidth(info);
		
		int textX;
		Justification justification = info.getJustification();
		if(justification!=null) {
			textX = justification.justify(x-leftMarigin, x+lineWidth, textWidth);
			if(textX<x) {
				textX = x;
			}
		} else {
			textX = x;
		}
		drawString(info.getString(), textX, y, color);
		if(info.getPropertyValue("underline")!=null) {
			// Draw the line
			int lineY = y+getFontHeight();
			drawLine(textX, lineY, textX+textWidth, lineY, textColor, false, 0);
		}
		
		// Restores the font so later strings are not drawn bold or italic.
		if(orgFont!=null) {
			graphics.setFont(orgFont);
		}
	}
	
	/**
	 * Returns graphicsFont's name and size with the requested style, or null when neither bold nor
	 * italic is set, in which case the current font is kept. Setting both gives BOLD|ITALIC.
	 */
	private Font getFont(StringInfo info) {
		boolean bold = info.getPropertyBoolean("bold"); 
		boolean italic = info.getPropertyBoolean("italic"); 
		if(!bold && !italic) {
			return null;
		} else {
			int style = (bold?Font.BOLD:0) | (italic?Font.ITALIC:0); 
			return new Font(graphicsFont.getName(), style, graphicsFont.getSize());
		}
	}
	
	/**
	 * The diagram's size serves as preferred, minimum and maximum size, so the panel is sized
	 * exactly to the diagram.
	 */
	public Dimension getPreferredSize() {
		Dimension size = theDiagram.getSize();
		if (log.isDebugEnabled()) {
			log.debug("JDiagramPanel.getPreferredSize: " + size.width + "," + size.height);
		}
		return size;
	}

	public Dimension getMaximumSize() {
		return theDiagram.getSize();
	}

	public Dimension getMinimumSize() {
		return theDiagram.getSize();
	}

	/**
	 * Measures through the component's metrics for graphicsFont, so it works outside painting too.
	 * Returns 0 when no font existed at construction.
	 */
	public int getFontHeight() {
		if (graphicsFont == null) {
			return 0;
		}
		FontMetrics metrics = getFontMetrics(graphicsFont);
		return metrics.getHeight();
	}

	public int getStringWidth(String s) {
		if (graphicsFont == null) {
			return 0;
		}
		FontMetrics metrics = getFontMetrics(graphicsFont);
		return metrics.stringWidth(s);
	}

	/**
	 * Uses the bold/italic variant when one applies, matching what drawString(StringInfo, ...)
	 * draws.
	 */
	public int getStringWidth(StringInfo info) {
		if (graphicsFont == null) {
			return 0;
		}
		Font font = getFont(info);
		if(font==null) {
			font = graphicsFont;
		}
		FontMetrics metrics = getFontMetrics(font);
		return metrics.stringWidth(info.getString());
	}

	/**
	 * Goes straight to paint without the default background clear, since the buffered image covers
	 * the whole visible area.
	 */
	public void update(Graphics panelGraphics) {
		paint(panelGraphics);
	}

	public void paint(Graphics panelGraphics) {
		// A size change discards the image so one of the new size is made. A pure scroll only
		// moves the origin and keeps the image.
		computeVisibleRect(newVisibleRect);
		if(visibleRect==null || visibleRect.width!=newVisibleRect.width || visibleRect.height!=newVisibleRect.height) {
			image = null;
			visibleRect.x = newVisibleRect.x;
			visibleRect.y = newVisibleRect.y;
			visibleRect.width = newVisibleRect.width;
			visibleRect.height = newVisibleRect.height;
		} else if(visibleRect.x!=newVisibleRect.x || visibleRect.y!=newVisibleRect.y) {
			visibleRect.x = newVisibleRect.x;
			visibleRect.y = newVisibleRect.y;
			visibleRect.width = newVisibleRect.width;
			visibleRect.height = newVisibleRect.height;
		}
		// Clamped to 1 because BufferedImage rejects a zero width or height, which a collapsed
		// panel can report.
		if(visibleRect.width<1) {
			visibleRect.width = 1;
		}
		if(visibleRect.height<1) {
			visibleRect.height = 1;
		}
		if(image==null) {
			image = new BufferedImage(visibleRect.width, visibleRect.height, BufferedImage.TYPE_3BYTE_BGR);
		}
		Graphics2D g = image.createGraphics();
		
		panelGraphics.getClipBounds(clip);
		// Shifts the clip into image coordinates, whose top-left is visibleRect's origin. For
		// example, a clip at (120,300) with the origin at (100,250) becomes (20,50).
		g.setClip(clip.x-visibleRect.x, clip.y-visibleRect.y, clip.width, clip.height);
		g.setColor(Color.white);
		g.fillRect(0, 0, visibleRect.width, visibleRect.height);
		// After this translate the diagram draws in panel coordinates, and the clip above lines up
		// with them again.
		g.translate(-visibleRect.x, -visibleRect.y);

		paintImpl(g, visibleRect);
		
		panelGraphics.drawImage(image, visibleRect.x, visibleRect.y, null);

		// The editor is painted after the image so it stays on top; the translate moves the origin
		// to the field's location.
		if(typeField!=null) {
			panelGraphics.translate(typeField.getX(), typeField.getY());
			typeField.paint(panelGraphics);
		}
		
		// Paint the components directly
		for (Component child : getComponents()) {
			child.paint(panelGraphics);
		}
	}

	/**
	 * paintImpl takes ownership of g. It points the shared graphics field at g while the diagram
	 * paints through the draw methods. The finally block disposes g and clears the field even if
	 * painting throws, so the assertion holds on the next call.
	 */
	private void paintImpl(Graphics2D g, Rectangle bounds) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		assert graphics==null : "graphics already in use";
		try {
			graphics = g;
			theDiagram.paintSymbols(this);
		} finally {
			graphics.dispose();
			graphics = null;
		}
	}

	/**
	 * A previous editor is removed without its text being applied. The new field is laid out at
	 * the handler's bounds and given focus.
	 */
	public void startTyping(TypeHandler typeHandler) {
		log.debug("startTyping("+typeHandler.getClass().getSimpleName()+")");
		if(typeField!=null) {
			remove(typeField);
		}
		typeField = new TypeField(typeHandler);
		add(typeField);
		validate();
		typeField.requestFocus();
		repaint();
	}

	/**
	 * Applies the edited text through the handler and marks the diagram dirty; a failure is shown
	 * in an error dialog. typeFinished runs either way before the field is removed. When
	 * typeNextLine is true, the handler's next handler, if any, opens a new editor.
	 */
	public void endTyping(boolean typeNextLine) {
		if(typeField==null) return;
		TypeHandler typeHandler = typeField.typable;
		try {
			typeHandler.setText(typeField.getText());
			theDiagram.setDirty(true);
		} catch (Exception err) {
			err.printStackTrace();
			showErrorDialog("Set name", err.getMessage());
		} finally {
			if(typeHandler!=null) {
				typeHandler.typeFinished();
			}
		}
		if(typeField!=null) {
			remove(typeField);
			typeField = null;
		}
		if(typeNextLine) {
			TypeHandler next = typeHandler.typeNextLine();
			if(next!=null) {
				startTyping(next);
			}
		}
		repaint();
	}

	/**
	 * Discards the edit: neither setText nor typeFinished is called on the handler.
	 */
	public void cancelTyping() {
		if(typeField==null) return;
		remove(typeField);
		typeField = null;
		repaint();
	}

	/**
	 * When the symbol being edited is removed, its pending text is applied rather than lost, and
	 * no next line is started.
	 */
	public void handleRemove(Symbol symbol) {
		if(typeField!=null && typeField.typable.getSymbol()==symbol) {
			// Need to stop typing for the removed symbol
			endTyping(false);
		}
	}

	public TypeHandler getTypeHandler() {
		return typeField!=null ? typeField.typable : null;
	}

	public String getTypeFieldText() {
		return typeField!=null ? typeField.getText() : null;
	}

	public void setTypeFieldText(String text) {
		if(typeField!=null) {
			typeField.setText(text);
		}
	}
	
	/**
	 * A borderless text field laid over a symbol; it keeps the handler it edits and widens as text
	 * is typed.
	 */
	private class TypeField extends JTextField implements KeyListener {
		private TypeHandler typable;
		private Rectangle typeBounds;
		/**
		 * Measures in the panel's construction-time font, the same font used for the diagram's own
		 * widths.
		 */
		private FontMetrics metrics = getFontMetrics(graphicsFont);

		public TypeField(TypeHandler typeHandler) {
			setOpaque(true);
			typable = typeHandler;
			String text = typeHandler.getText();
			setText(text);
			// Widens the handler's bounds to at least MIN_FIELD_WIDTH and to the starting text's
			// width. For example, a 20-pixel box with 45-pixel text becomes 45 wide.
			Rectangle bounds = typeHandler.getBounds(JDiagramPanel.this);
			if(bounds.width<MIN_FIELD_WIDTH) {
				bounds.width = MIN_FIELD_WIDTH;
			}
			int textWidth = metrics.stringWidth(text);
			if(bounds.width<textWidth) {
				bounds.width = textWidth;
			}
			setBounds(bounds);
			setLocation(bounds.x, bounds.y-1);
			setBorder(null);
			setBackground(typeHandler.getBgColor());
			// Selecting all makes the first keystroke replace the old text.
			selectAll();
			addKeyListener(this);
		}

		/**
		 * Plain Enter applies the text and moves to the next line; Ctrl+Enter applies it and
		 * stops.
		 */
		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode()==KeyEvent.VK_ENTER) {
				assert typeField==this : "typeField != this";
				boolean finished = (e.getModifiersEx()&InputEvent.CTRL_DOWN_MASK)!=0;
				endTyping(!finished);
				return;
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
			// Appends the typed character to the current text so the width matches the text after
			// this key.
			String text = getText();
			if(e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
				text += e.getKeyChar();
			}
			int width = calculateWidth(text);
			if(width != getWidth()) {
				setSize(width, getHeight());
			}
		}
		
		/**
		 * Never narrower than the handler's current bounds, and otherwise the text width plus one.
		 * For example, bounds 30 and text 52 give 53.
		 */
		private int calculateWidth(String text) {
			return Math.max(typable.getBounds(JDiagramPanel.this).width, metrics.stringWidth(text)+1);
		}
	}

	/**
	 * Returns null when the user cancels.
	 */
	public String showInputDialog(String title, String text, String initialValue) {
		return (String)JOptionPane.showInputDialog(this, text, title, JOptionPane.QUESTION_MESSAGE, null, null, initialValue);
	}

	public void showErrorDialog(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public void showErrorDialog(String title, String message, Throwable err) {
		JOptionPane.showMessageDialog(this, message+"\n"+err.getMessage(), title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * objects and objectNames are matched by position; returns null on cancel.
	 */
	public Object showSelectDialog(String title, String message, Object[] objects, String[] objectNames) {
		return SelectWd.selectObjectName(this, title, message, objects, objectNames);
	}

	public Object showSelectDialog(String title, String message, List<?> objects, String[] objectNames) {
		return SelectWd.selectObjectName(this, title, message, objects, objectNames);
	}

	public int showSelectDialog(String title, String message, String[] strings) {
		return SelectWd.selectString(this, title, message, strings);
	}

	/**
	 * Waits on the chooser with join before showing its dialog. An interrupt restores the thread's
	 * interrupt flag and the dialog is still shown. Returns null when no file is chosen.
	 */
	public String showSaveAsDialog(String title, String filterNames, String filterExtensions) {
		HandleFileChooser saveAs = new HandleFileChooser(null, filterExtensions, filterNames);
		try {
			saveAs.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		File file = saveAs.showSaveDialog(this);
		return file != null ? file.getAbsolutePath() : null;
	}

	/**
	 * Only the first filter name and extension are used.
	 */
	public String showSaveAsDialog(String title, String[] filterNames, String[] filterExtensions) {
		return showSaveAsDialog(title, filterNames[0], filterExtensions[0]);
	}

	/**
	 * Shows the text in a plain message box and returns it unchanged.
	 */
	public String showTextDialog(String title, String text) {
		JOptionPane.showMessageDialog(null, text);
		return text;
	}

	/**
	 * Renders the whole diagram, not just the visible area, into an image from the origin to one
	 * pixel past the symbols' right and bottom edges. For example, bounds (10,20,200,100) give a
	 * 211×121 image, which ImageIO writes in the given format.
	 */
	public void saveImageAs(File file, String format) throws IOException {
		Rectangle bounds = theDiagram.getSymbolBounds();
		if(log.isDebugEnabled()) {
			log.debug("saveImageAs: bounds="+bounds);
		}
		Rectangle size = new Rectangle(0, 0, bounds.x+bounds.width+1, bounds.y+bounds.height+1);
		BufferedImage buffer = new BufferedImage(size.width, size.height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = buffer.createGraphics();
		
		g.setColor(Color.white);
		g.fillRect(0, 0, size.width, size.height);

		paintImpl(g, size);
		g.dispose();
		ImageIO.write(buffer, format, file);
	}

	/**
	 * Asks NamedObjects for an InputText, passing SwingInputText as the implementation class.
	 */
	public InputText getInputText() {
		return (InputText)NamedObjects.getInstance().create(InputText.class, SwingInputText.class);
	}

	public ErrorHandler getErrorHandler() {
		return (ErrorHandler)NamedObjects.getInstance().create(ErrorHandler.class, SwingErrorDialog.class);
	}
}
