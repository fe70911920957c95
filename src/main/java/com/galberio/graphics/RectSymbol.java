/*
 * Paints a diagram symbol as a rectangle split into stacked compartments of text lines, and sizes
 * it from those lines. Each compartment keeps its lines as StringInfo entries. DerivedText objects
 * registered per compartment evaluate a property and push its string into the matching line
 * through setText, and setText recomputes the height. Selection is a selected compartment plus a
 * selected line per compartment. Hit testing turns a point into a compartment and line, and typeAt
 * returns an editor only for the line that is already selected. Height is skipped until a diagram
 * is set and width needs a FontSize, so both are redone in initView.
 */
package com.galberio.graphics;

import com.galberio.data.ChangeNameCommand;
import com.galberio.data.Data;
import com.galberio.data.NameException;
import com.galberio.data.NameProperty;
import com.galberio.data.SetCommand;
import com.galberio.data.UndoManager;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicTransientInt;
import com.galberio.dynamic.GetSetProperty;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * A RectSymbol is a symbol that is painted as a rectangle.
 *
 * Convenience routines are provided for painting texts.
 *
 * The symbol can contain number of "compartments", each containing number of
 * lines with text, subclasses can set the number of compartments.
 *
 * The size of the rectangle is adjusted automatically.
 *
 */

public class RectSymbol extends Symbol {
	/**
	 * Generic over the symbol type so that subclasses can reuse it; on top of the superclass
	 * converter it writes and reads leftMarigin, with 0 as the default in both directions.
	 */
	static protected class RectSymbolConverter<T extends RectSymbol> extends SymbolConverter<T> {
		public RectSymbolConverter(Class<T> clazz) {
			super(clazz);
		}

		@Override
		protected void marshal(T org, XStreamWriter out) {
			super.marshal(org, out);
			out.writeInt("leftMarigin", ((RectSymbol) org).leftMarigin, 0);
		}

		@Override
		protected void unmarshal(T dup, XStreamReader in) {
			super.unmarshal(dup, in);
			((RectSymbol) dup).leftMarigin = in.readInt("leftMarigin", 0);
		}
	}

	private static final Logger log = Logger.getLogger(RectSymbol.class);
	private static final int MIN_WIDTH = 50;
	/**
	 * Pixel offset that is handed to drawString and added to each compartment's width; the typing
	 * box and text start 4 pixels past it (see getTextLeft).
	 */
	private int leftMarigin = 0;
	/**
	 * Width and height are dynamic values; calculateWidth and calculateHeight replace them from
	 * the contents, and setSize forces them directly.
	 */
	private DynamicTransientInt w;
	private DynamicTransientInt h;
	/**
	 * Sized to four slots in init, so numCompartments may not exceed 4; slots at or above
	 * numCompartments are ignored by every loop here.
	 */
	private Compartment[] compartments;
	private int numCompartments = 1;
	/**
	 * -1 means no line is selected; draw uses -1 to decide whether the whole symbol is
	 * highlighted.
	 */
	private transient DynamicTransientInt selectedCompartment = new DynamicTransientInt(this, "selectedCompartment", -1);

	public RectSymbol() {
		// init must run in every constructor before anything touches compartments, w or h.
		init(MIN_WIDTH, 40);
	}

	public RectSymbol(int inpX, int inpY) {
		super(inpX, inpY);
		init(MIN_WIDTH, 40);
	}

	public RectSymbol(int inpX, int inpY, int inpW, int inpH) {
		super(inpX, inpY);
		init(inpW, inpH);
	}

	@Override
	public void dispose() {
		// Slots that setCompartments never filled stay null, hence the check.
		for (Compartment c : compartments) {
			if (c != null) {
				c.dispose();
			}
		}
		super.dispose();
	}

	@Override
	public String getText() {
		StringBuffer buf = new StringBuffer("");
		// nl becomes true after the first string so commas go only between strings, e.g. lines
		// "A","B" in one compartment and "c" in the next give "A,B,c"; hidden compartments and
		// null strings are skipped.
		boolean nl = false;
		for (int comp = 0; comp < numCompartments; comp++) {
			if (visibleCompartment(comp)) {
				for (int line = 0; line < compartments[comp].getSize(); line++) {
					String s = compartments[comp].getText(line);
					if (s != null) {
						if (nl) {
							buf.append(',');
						}
						buf.append(s);
						nl = true;
					}
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Set the position in pixels where the text starts.
	 */
	public void setLeftMarigin(int m) {
		leftMarigin = m;
	}

	public int getLeftMarigin() {
		return leftMarigin;
	}

	public int getTextLeft() {
		// The text rectangle starts 4 pixels to the right of the margin.
		return leftMarigin + 4;
	}

	private void init(int inpW, int inpH) {
		// w and h must exist before setCompartments, because it calls calculateHeight, which sets
		// h.
		w = new DynamicTransientInt(this, "w", inpW);
		h = new DynamicTransientInt(this, "h", inpH);
		compartments = new Compartment[4]; // max 4 compartments
		setCompartments(1);
	}

	int getLineHeight() {
		Diagram dia = getDiagram();
		if (dia != null) {
			// Two pixels of spacing are added to the font height; without a diagram a fixed 12 is
			// used.
			return dia.getFontHeight() + 2;
		} else {
			return 12;
		}
	}

	/**
	 * Recalculate the width when added to a diagram.
	 */
	@Override
	protected void setDiagram(Diagram inp) {
		super.setDiagram(inp);
		// Width needs a view to measure text; without one it falls back to MIN_WIDTH rather than
		// getMinWidth.
		if (inp != null) {
			if (inp.getView() != null) {
				calculateWidth(inp.getView());
			} else {
				w.set(MIN_WIDTH);
			}
		}
	}

	/**
	 * Force a new size for the initial area.
	 */
	public void setSize(int inpW, int inpH) {
		// These values hold only until the next calculateWidth or calculateHeight.
		w.set(inpW);
		h.set(inpH);
	}

	/**
	 * Set the number of compartments.
	 */
	public void setCompartments(int num) {
		numCompartments = num;
		// Only missing compartments are created, so lowering the count keeps old compartments and
		// their lines in the array, where they are simply not used; a count above 4 throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < numCompartments; i++) {
			if (compartments[i] == null) {
				compartments[i] = new Compartment(i);
			}
		}
		calculateHeight();
	}

	public void setProperty(int comp, int lineNo, String prop, boolean value) {
		// stringInfo returns null for a line past the stored ones, so these accessors need an
		// existing line number.
		compartments[comp].stringInfo(lineNo).setProperty(prop, value);
	}

	public void setPropertyValue(int comp, int lineNo, String prop, String value) {
		compartments[comp].stringInfo(lineNo).setPropertyValue(prop, value);
	}

	public void setPropertyColor(int comp, int lineNo, String prop, Color value) {
		compartments[comp].stringInfo(lineNo).setPropertyColor(prop, value);
	}

	public Color getPropertyColor(int comp, int lineNo, String prop) {
		return compartments[comp].stringInfo(lineNo).getPropertyColor(prop);
	}

	public String getPropertyValue(int comp, int lineNo, String prop) {
		return compartments[comp].stringInfo(lineNo).getPropertyValue(prop);
	}

	public boolean getPropertyBoolean(int comp, int lineNo, String prop) {
		return compartments[comp].stringInfo(lineNo).getPropertyBoolean(prop);
	}

	public void setJustification(int comp, int lineNo, Justification value) {
		compartments[comp].stringInfo(lineNo).setJustification(value);
	}

	public Justification getJustification(int comp, int lineNo) {
		return compartments[comp].stringInfo(lineNo).getJustification();
	}

	public void clearCompartment(int comp) {
		// The editor on this compartment is cancelled before its lines disappear, so it is not
		// left pointing at a removed line.
		cancelTyping(comp);
		compartments[comp].clear();
		calculateHeight();
	}

	@Override
	public int getW() {
		return w.get();
	}

	@Override
	public int getH() {
		return h.get();
	}

	/**
	 * Get the center X position.
	 */
	@Override
	public int getCenterX() {
		return getX() + getW() / 2;
	}

	/**
	 * Get the center Y position.
	 */
	@Override
	public int getCenterY() {
		return getY() + getH() / 2;
	}

	/**
	 * Get relative position in X direction.
	 */
	protected float getConnectedAtX(int x) {
		float atX;
		// Gives the fraction across the width, clamped to 0..1; for example x = getX() + 25 with
		// width 50 gives 0.5, and points left of the symbol give 0.
		atX = (float) (x - getX()) / getW();
		if (atX < 0) {
			atX = 0;
		} else if (atX > 1) {
			atX = 1;
		}
		return atX;
	}

	/**
	 * Get relative position in Y direction.
	 */
	protected float getConnectedAtY(int y) {
		float atY;
		atY = (float) (y - getY()) / getH();
		if (atY < 0) {
			atY = 0;
		} else if (atY > 1) {
			atY = 1;
		}
		return atY;
	}

	/**
	 * Get absolute position in X direction.
	 */
	@Override
	protected int getConnectX(float atX) {
		// Inverse of getConnectedAtX, truncated to int: 0.5 on width 50 gives getX() + 25.
		return getX() + (int) (getW() * atX);
	}

	/**
	 * Get absolute position in Y direction.
	 */
	@Override
	protected int getConnectY(float atY) {
		return getY() + (int) (getH() * atY);
	}

	public int getCompartmentSize(int compNo) {
		return compartments[compNo].getSize();
	}

	private int getCompartmentHeight(int compNo) {
		// A hidden compartment takes no height only when it is the last one or every later
		// compartment also takes none (checked recursively); a hidden compartment between visible
		// ones keeps half a line, since its size counts as 0. Example with line height 14:
		// visible(2 lines), hidden, visible(1 line) gives 29, 7, 15.
		if (!compartments[compNo].visible && (compNo == numCompartments - 1 || getCompartmentHeight(compNo + 1) == 0)) {
			return 0;
		} else {
			return compartments[compNo].getHeight();
		}
	}

	private int compartmentHeight(int compNo) {
		// Same rule as getCompartmentHeight but based on line counts read through getStatic;
		// calculateHeight and draw use this variant.
		if (!compartments[compNo].visible && (compNo == numCompartments - 1 || compartmentHeight(compNo + 1) == 0)) {
			return 0;
		} else {
			return compartments[compNo].height();
		}
	}

	protected int getCompartmentWidth(FontSize painter, int compNo) {
		return compartments[compNo].getWidth(painter);
	}

	public int getCompartmentY(int compNo) {
		// Sums the heights of the preceding compartments, so this is the top of compNo in diagram
		// coordinates.
		int compY = getY();
		for (int i = 0; i < compNo; i++) {
			compY += getCompartmentHeight(i);
		}
		return compY;
	}

	public int getLineY(int compNo, int lineNo) {
		// Assumes every line in a compartment has the same height.
		return getCompartmentY(compNo) + lineNo * getLineHeight();
	}

	/**
	 * Get the "dot" on the right side of the symbol that connects to other objects.
	 */
	public Point getLinePos(int compNo, int lineNo) {
		// The dot sits 3 pixels inside the right edge.
		int x = getX() + getW() - 3;
		int y = getY();

		return getLinePos(compNo, lineNo, x, y);
	}

	/**
	 * Get the absolute "dot" on a side of the symbol that connects to other objects.
	 * @param leftOrRightSide left side (true) or right side (false)
	 */
	public Point getLinePosAbsolute(int compNo, int lineNo, boolean leftOrRightSide) {
		int x = getX() + (leftOrRightSide ? 0 : getW());
		int y = getY();

		return getLinePos(compNo, lineNo, x, y);
	}

	/**
	 * Get the relative location of the "dot" on a side of the symbol that connects to other objects.
	 * @param leftOrRightSide left side (true) or right side (false)
	 */
	public Point getLinePosRelative(int compNo, int lineNo, boolean leftOrRightSide) {
		// Coordinates here are relative to the symbol's origin: 3 pixels inside the chosen side,
		// and y starts at 0.
		int x = leftOrRightSide ? 3 : getW() - 3;
		int y = 0;

		return getLinePos(compNo, lineNo, x, y);
	}

	private Point getLinePos(int compNo, int lineNo, int x, int y) {
		if (compNo < 0) {
			throw new IllegalArgumentException("compNo=" + compNo);
		}
		if (lineNo < 0) {
			throw new IllegalArgumentException("lineNo=" + lineNo);
		}

		// y becomes base + preceding compartment heights + lineNo * lineHeight + half a line, the
		// vertical middle of the line; e.g. line height 14, compNo 1, lineNo 2 and a first
		// compartment of height 29 give base + 29 + 28 + 7 = base + 64.
		for (int c = 0; c < compNo; c++) {
			y += getCompartmentHeight(c);
		}
		int lineHeight = getLineHeight();
		y += lineNo * lineHeight;
		y += lineHeight / 2;

		return new Point(x, y);
	}

	public boolean selectPoint(int px, int py) {
		// setSelected clears any line selection, so the line must be chosen after it. The method
		// returns true even when the point hits no line.
		setSelected(true);
		int compNo = findCompartmentAt(px, py);
		if (compNo >= 0) {
			int lineNo = findLineInCompartment(compNo, findLineAt(px, py));
			if (lineNo >= 0) {
				selectLine(compNo, lineNo);
			}
		}
		return true;
	}

	public void select(int compNo, int lineNo) {
		// All other compartments' lines are cleared first, so at most one line in the symbol is
		// selected.
		deselectLine();
		selectedCompartment.set(compNo);
		compartments[compNo].setSelectedLine(lineNo);
	}

	public void selectLine(int compNo, int lineNo) {
		DerivedText text = derivedText(compNo, lineNo);
		// Only lines whose DerivedText allows typing or deleting can be selected; lines without a
		// DerivedText are ignored.
		if (text != null && (text.canType || text.canDelete)) {
			select(compNo, lineNo);
		}
	}

	public void deselectLine() {
		for (int comp = 0; comp < numCompartments; comp++) {
			compartments[comp].setSelectedLine(-1);
		}
		selectedCompartment.set(-1);
	}

	public int getSelectedCompartment() {
		return selectedCompartment.get();
	}

	public int getSelectedLineIn(int comp) {
		// Only indexes past the array are rejected here.
		if (comp >= compartments.length) {
			return -1;
		}

		return compartments[comp].selectedLine.get();
	}

	public int getSelectedLine() {
		int compNo = selectedCompartment.get();
		if (compNo < 0) {
			return -1;
		}

		return getSelectedLineIn(compNo);
	}

	public boolean isSelected(int compNo, int lineNo) {
		if (getSelectedCompartment() == compNo && getSelectedLineIn(compNo) == lineNo) {
			return true;
		} else {
			return false;
		}
	}

	public void showCompartment(int compNo, boolean visi) {
		compartments[compNo].visible = visi;
		// Hiding discards the stored lines, unlike setCompartmentVisible; the height is then
		// recomputed.
		if (!visi) {
			compartments[compNo].clear();
		}
		calculateHeight();
	}

	/**
	 * Set the visibility of a compartment without it affecting the stored text.
	 * @param compNo the compartment
	 * @param visi hide or show the compartment
	 */
	protected void setCompartmentVisible(int compNo, boolean visi) {
		// Neither the lines nor the height are touched here.
		compartments[compNo].visible = visi;
	}

	public boolean visibleCompartment(int compNo) {
		return compartments[compNo].visible;
	}

	public String getText(int compNo, int lineNo) {
		return compartments[compNo].getText(lineNo);
	}

	public StringInfo getStringInfo(int compNo, int lineNo) {
		return compartments[compNo].stringInfo(lineNo);
	}

	public String getText(int compNo) {
		StringBuffer buf = new StringBuffer();
		// Lines are joined with newlines; a hidden compartment gives an empty string because
		// getSize is 0.
		for (int lineNo = 0; lineNo < compartments[compNo].getSize(); lineNo++) {
			if (lineNo > 0) {
				buf.append("\n");
			}
			buf.append(compartments[compNo].getText(lineNo));
		}
		return buf.toString();
	}

	public void setText(int compNo, int lineNo, String text) {
		if (text != null) {
			StringInfo s = null;
			// An existing StringInfo is updated in place, so its properties survive; a new one is
			// appended otherwise. size() is 0 for a hidden compartment, so there an existing line
			// is replaced by a fresh StringInfo. lineNo must not exceed the current count, or
			// setStringInfo throws.
			if (lineNo < compartments[compNo].size()) {
				s = compartments[compNo].stringInfo(lineNo);
			}
			if (s != null) {
				s.setString(text);
			} else {
				compartments[compNo].setStringInfo(lineNo, new StringInfo(text));
			}
		} else {
			// A null text removes the line, which shifts later lines up, after cancelling any
			// editor on it.
			cancelTyping(compNo, lineNo);
			compartments[compNo].setStringInfo(lineNo, null);
		}
		calculateHeight();
	}

	/**
	 * Cancel typing this line, if it is in edit mode.
	 *
	 * @param compNo - compartment number
	 * @param lineNo - line number or -1 to cancel any editing on this compartment
	 */
	private void cancelTyping(int compNo, int lineNo) {
		// Only a TypeLine editor knows its compartment and line; other type handlers are left
		// alone. lineNo -1 matches any line of the compartment.
		if (getDiagram() != null && getDiagram().getTypeHandler() instanceof TypeLine) {
			TypeLine tl = (TypeLine) getDiagram().getTypeHandler();
			if (tl.getCompartment() == compNo && (lineNo == -1 || tl.getLine() == lineNo)) {
				getDiagram().cancelTyping();
			}
		}
	}

	private void cancelTyping(int compNo) {
		cancelTyping(compNo, -1);
	}

	/**
	 * Set the h according to the contents.
	 */
	private void calculateHeight() {
		// Without a diagram nothing is computed, so initView calls this again once the symbol has
		// a view.
		if (getDiagramStatic() == null) {
			return;
		}

		int h2 = 0;
		// Sum of the compartment heights; e.g. line height 14 with a one-line compartment (15) and
		// an empty one (7) gives 22.
		for (int i = 0; i < numCompartments; i++) {
			h2 += compartmentHeight(i);
		}

		if (log.isDebugEnabled()) {
			log.debug("calculateHeight: " + h.getStatic() + " -> " + h2);
		}

		h.set(h2);
	}

	@Override
	public void setSelected(boolean in) {
		super.setSelected(in);
		// Any change of symbol selection also clears the line selection.
		deselectLine();
	}

	@Override
	public Color lineColor(boolean sel) {
		return Color.black;
	}

	protected void addDerivedText(int compNo, DerivedText text) {
		// compNo must be set before adding, because getLineNo and evaluate read it; a text's line
		// number is its position in the compartment's list, so the texts and the lines must keep
		// the same order.
		text.compNo = compNo;
		compartments[compNo].addDerivedText(text);
	}

	protected void removeDerivedText(DerivedText text) {
		compartments[text.compNo].removeDerivedText(text);
	}

	/**
	 * Supplies one line of a compartment from a value; the line number is not stored but looked up
	 * by position on every call.
	 */
	protected abstract class DerivedText extends DerivedValue {
		public int compNo;
		protected boolean canType = false; // ability to type data
		protected boolean canDelete = false; // ability to delete data with the delete key

		public DerivedText(String name) {
			super(RectSymbol.this, name);
		}

		protected abstract String getString();

		public abstract TypeHandler type();

		/**
		 * Get the property shown by this text.
		 */
		public abstract Object getProperty();

		public Data getData() {
			Object prop = getProperty();
			if (prop instanceof Data) {
				return (Data) prop;
			}
			return null;
		}

		public void setTypable(boolean b) {
			canType = b;
		}

		public void setDeleteable(boolean b) {
			canDelete = b;
		}

		public int getLineNo() {
			Compartment comp = compartments[compNo];
			return comp.derivedText.indexOf(this);
		}

		@Override
		protected void evaluate() {
			String s = getString();
			int lineNo = getLineNo();
			// Nothing happens until the text is registered (lineNo -1), and setText is skipped
			// when the line already shows the same string. getString must not return null, since
			// equals is called on it.
			if (lineNo >= 0 && !s.equals(getText(compNo, lineNo))) {
				setText(compNo, lineNo, s);
				repaint();
			}
		}
	}

	/**
	 * DerivedText connected to a string property.
	 */
	protected class StringPropertyText extends DerivedText {
		public final GetSetProperty<String> prop;

		public StringPropertyText(String name, GetSetProperty<String> prop) {
			super(name);
			this.prop = prop;
		}

		@Override
		public Object getProperty() {
			return prop;
		}

		@Override
		protected String getString() {
			String s = prop.get();
			// Null becomes "" so evaluate never calls equals on null.
			return (s != null) ? s : "";
		}

		@Override
		public TypeHandler type() {
			// The editor is built without undo support.
			return new TypeString(compNo, getLineNo(), prop, getName(), false);
		}
	}

	/**
	 * DerivedText connected to a name property.
	 */
	protected class NamePropertyText extends DerivedText {
		private NameProperty prop;

		public NamePropertyText(String name, NameProperty prop) {
			super(name);
			this.prop = prop;
		}

		@Override
		public Object getProperty() {
			return prop;
		}

		@Override
		protected String getString() {
			return prop.getName();
		}

		@Override
		public TypeHandler type() {
			// Built without undo, so the typed name is set directly on the property.
			return new TypeName(compNo, getLineNo(), prop, false);
		}
	}

	/**
	 * Typing on a line in a compartment.
	 */
	protected abstract class TypeLine extends SymbolTypeHandler {
		protected final int compNo;
		protected final int lineNo;

		public TypeLine(int comp, int line) {
			super();
			this.compNo = comp;
			this.lineNo = line;
		}

		protected int getCompartment() {
			return compNo;
		}

		protected int getLine() {
			return lineNo;
		}

		@Override
		public final void setText(String s) {
			// After the subclass stores the text, the edited line is selected again in the
			// diagram.
			setTextImpl(s);
			if (getDiagram() != null) {
				getDiagram().setSelection(RectSymbol.this, compNo, lineNo);
			}
		}

		abstract protected void setTextImpl(String s);

		/**
		 * Get box used for typing.
		 */
		@Override
		public Rectangle getBounds(FontSize painter) {
			// Width and height are recomputed first so the box matches the current text; the box
			// starts 4 pixels past the margin and 1 pixel below the line top.
			calculateWidth(painter);
			calculateHeight();
			int x = getX() + getLeftMarigin();
			int y = getLineY(compNo, lineNo);
			if (log.isDebugEnabled()) {
				log.debug("TypeLine.getBounds: y=" + y);
			}
			int ww = getW() - getLeftMarigin();
			return new Rectangle(x + 4, y + 1, ww - 4, getLineHeight());
		}

		@Override
		public Color getBgColor() {
			StringInfo s = getStringInfo(compNo, lineNo);
			// A per-line background-color property overrides the default background for selected
			// text.
			Color c = s != null ? s.getPropertyColor("background-color") : null;
			if (c == null) {
				c = getTextBgColor(true);
			}
			return c;
		}

		public TypeHandler typeNextLine() {
			return null;
		}
	}

	/**
	 * Allow editing of a name.
	 */
	protected class TypeName extends TypeLine {
		private NameProperty name;
		private boolean canUndo;

		public TypeName(int compNo, int lineNo, NameProperty n, boolean inpUndo) {
			super(compNo, lineNo);
			canUndo = inpUndo;
			name = n;
		}

		@Override
		public String getText() {
			return name.getName();
		}

		@Override
		public void setTextImpl(String s) throws NameException {
			// With undo the rename goes through a ChangeNameCommand; in both branches a
			// NameException from the rename reaches the caller.
			if (canUndo) {
				UndoManager.getInstance().doCommand(new ChangeNameCommand(name, s));
			} else {
				name.setName(s);
			}
		}

		@Override
		public TypeHandler typeNextLine() {
			return null;
		}
	}

	/**
	 * Allow editing of a string.
	 */
	protected class TypeString extends TypeLine {
		private GetSetProperty<String> prop;
		private String propertyName;
		private boolean canUndo;

		public TypeString(int compNo, int lineNo, GetSetProperty<String> s, String propName, boolean inpUndo) {
			super(compNo, lineNo);
			canUndo = inpUndo;
			this.prop = s;
			this.propertyName = propName;
		}

		@Override
		public String getText() {
			String s = prop.get();
			return (s != null) ? s : "";
		}

		@Override
		public void setTextImpl(String s) {
			SetCommand cmd = new SetCommand(propertyName, prop, s);
			if (canUndo) {
				UndoManager.getInstance().addCommand(cmd);
			}
		}

		@Override
		public TypeHandler typeNextLine() {
			int nextLine = lineNo + 1;
			Compartment comp = compartments[compNo];
			if (comp.derivedText == null) {
				return null;
			}
			if (comp.derivedText.size() <= nextLine) {
				TypeHandler type = typeNewLine(compNo);
				if (type != null) {
					select(compNo, nextLine); // select new line
				}
				return type;
			}

			DerivedText text = comp.derivedText.get(nextLine);
			if (text.canType) {
				select(compNo, nextLine); // select new line
				return text.type();
			}

			return null;
		}
	}

	/**
	 * Called when a new line is typed.
	 */
	public TypeHandler typeNewLine(int compNo) {
		return null;
	}

	@Override
	public TypeHandler typeAt(int px, int py) {
		int comp = findCompartmentAt(px, py);
		if (comp < 0) {
			return null;
		}
		int line = findLineInCompartment(comp, findLineAt(px, py));
		if (line < 0) {
			return null;
		}

		if (comp == selectedCompartment.getStatic() && line == compartments[comp].selectedLine.getStatic()) {
			return typeLine(comp, line, px - getX());
		}

		return null;
	}

	/**
	 * Do editing on a line.
	 */
	public TypeHandler typeLine(int compNo, int lineNo, int x) {
		DerivedText text = derivedText(compNo, lineNo);
		if (text != null && text.canType) {
			return text.type();
		}
		return null;
	}

	public void deleteLine(int compNo, int lineNo) {
		log.debug("RectSymbol.deleteLine(" + compNo + ", " + lineNo + ")");
		DerivedText text = derivedText(compNo, lineNo);
		// Only a deletable line whose property is Data is removed, by taking the Data out of its
		// superior.
		if (text != null && text.canDelete && text.getProperty() instanceof Data) {
			Data data = (Data) text.getProperty();
			data.getSuperior().remove(data);
		}
	}

	protected DerivedText derivedText(int compNo, int lineNo) {
		Compartment comp = compartments[compNo];
		// A compartment with no derived texts gives null silently, while an index out of range
		// also logs a warning with a stack trace.
		if (comp.derivedText != null) {
			if (lineNo >= 0 && lineNo < comp.derivedText.size()) {
				return comp.derivedText.get(lineNo);
			} else {
				log.warn("index out of range: " + lineNo, new Exception());
			}
		}
		return null;
	}

	/**
	 * Set the w according to the widest compartment.
	 *
	 * @param painter Used in layout, symbol width must take text width into account.
	 */
	public void calculateWidth(FontSize painter) {
		// Width is the widest compartment plus 12 pixels of padding, and never below getMinWidth;
		// e.g. a widest line of 80 with a margin of 10 gives 90 + 12 = 102.
		int w2 = getMinWidth();
		for (int i = 0; i < numCompartments; i++) {
			int compW = getCompartmentWidth(painter, i);
			compW += 12;
			if (compW > w2) {
				w2 = compW;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("calculateWidth: " + w.getStatic() + " -> " + w2);
		}

		w.set(w2);
	}

	protected int getMinWidth() {
		return MIN_WIDTH;
	}

	@Override
	protected void initView(FontSize view) {
		if (log.isDebugEnabled()) {
			log.debug("initView");
		}
		super.initView(view);
		// Height goes first, then width, now that a view is available for measuring.
		calculateHeight();
		calculateWidth(view);
	}

	/**
	 * Draw the symbol.
	 */
	@Override
	public void draw(DiagramView painter) {
		final int xx = getX();
		final int yy = getY();
		final int ww = getW();
		final int hh = getH();
		// The whole symbol is highlighted only when it is selected and no line in it is.
		final boolean highlite = isSelected() && selectedCompartment.getStatic() == -1;

		// Fill, then compartments, then border, so the border is painted over the text
		// backgrounds.
		fillBorder(painter, xx, yy, ww, hh, highlite);

		int compY = yy;
		for (int compNo = 0; compNo < numCompartments; compNo++) {
			compartments[compNo].draw(painter, xx, compY, ww);
			// Each compartment after the first gets a separator along its top edge; compY still
			// holds that top because its height is added only afterwards.
			if (compNo > 0 && drawCompartmentSeparator(compNo)) {
				if (getLineColor(false) != null) {
					painter.drawLine(xx, compY, xx + ww, compY, getLineColor(false));
				}
			}
			compY += compartmentHeight(compNo);
		}

		drawBorder(painter, xx, yy, ww, hh, highlite);
	}

	protected int textY(int y, int lineNo) {
		return y + (lineNo + 1) * getLineHeight() - 2;
	}

	protected void fillBorder(DiagramView painter, int xx, int yy, int ww, int hh, boolean highlite) {
		Color fill;
		fill = getFillColor(highlite);
		if (fill != null) {
			painter.fillRect(xx, yy, ww, hh, fill);
		}
	}

	protected void drawBorder(DiagramView painter, final int xx, final int yy, final int ww, final int hh, final boolean highlite) {
		Color col = getLineColor(highlite);
		if (col != null) {
			painter.drawRect(xx, yy, ww, hh, col);
		}
	}

	public void drawShadow(DiagramView painter, int rightShadow, int bottomShadow, Color shadowCol) {
		final int w = getW();
		final int h = getH();
		final int left = getX();
		final int top = getY();
		final int right = left + w;
		final int bottom = top + h;

		// Draw bottom shadow
		int[] xpointsBottom = { left + rightShadow, right, right, left + rightShadow };
		// Bottom strip runs from left + rightShadow to the right edge, between bottom and bottom +
		// bottomShadow.
		int[] ypointsBottom = { top + h, bottom, bottom + bottomShadow, bottom + bottomShadow };
		painter.fillPolygon(xpointsBottom, ypointsBottom, shadowCol);

		// Draw right shadow
		int[] xpointsRight = { right, right + rightShadow, right + rightShadow, right };
		// Right strip starts bottomShadow below the top so that it meets the bottom strip at the
		// corner.
		int[] ypointsRight = { top + bottomShadow, top + bottomShadow, bottom + bottomShadow, bottom + bottomShadow };
		painter.fillPolygon(xpointsRight, ypointsRight, shadowCol);
	}

	/**
	 * Whether to draw the line separating compartments.
	 */
	protected boolean drawCompartmentSeparator(int beforeCompartment) {
		return true;
	}

	/**
	 * Get true if the point is inside the rectangle.
	 */
	@Override
	public boolean isAt(int px, int py) {
		int xx = getX();
		int yy = getY();
		int ww = getW();
		int hh = getH();

		// Half-open bounds: the right and bottom edges lie outside.
		if (px >= xx && px < xx + ww && py >= yy && py < yy + hh) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get line number for a point or -1 if not.
	 * px, py in diagram coordinates.
	 */
	public int findLineAt(int px, int py) {
		int x = getX();
		int y = getY();
		int w = getW();
		int h = getH();

		if (!isAt(px, py)) {
			return -1;
		}
		// Points on the left or top edge count as no line.
		if (px == x || px == x + w || py == y || py == y + h) {
			return -1;
		}

		int lineNo = 0;
		for (int compNo = 0; compNo < numCompartments; compNo++) {
			if (py - y < getCompartmentHeight(compNo)) {
				return (py - y) / getLineHeight() + lineNo;
			}
			py -= getCompartmentHeight(compNo);
			if (compartments[compNo].getSize() == 0) {
				lineNo++;
			} else {
				lineNo += compartments[compNo].getSize();
			}
		}
		return -1;
	}

	/**
	 * Get compartment number for a point or -1 if not.
	 * px, py in diagram coordinates.
	 */
	public int findCompartmentAt(int px, int py) {
		int x = getX();
		int y = getY();
		int w = getW();
		int h = getH();

		if (!isAt(px, py)) {
			return -1;
		}
		// Points on the left or top edge belong to no compartment.
		if (px == x || px == x + w || py == y || py == y + h) {
			return -1;
		}

		for (int compNo = 0; compNo < numCompartments; compNo++) {
			if (py - y < getCompartmentHeight(compNo)) {
				return compNo;
			}
			py -= getCompartmentHeight(compNo);
		}
		return -1;
	}

	/**
	 * Get line in compartment for a line in the rectsymbol.
	 */
	public int findLineInCompartment(int compNo, int lineNo) {
		for (int c = 0; c < compNo; c++) {
			int numLines = compartments[c].getSize();
			if (numLines == 0) {
				numLines = 1;
			}
			lineNo -= numLines;
		}
		if (lineNo >= 0 && lineNo < compartments[compNo].getSize()) {
			return lineNo;
		} else {
			return -1;
		}
	}

	@Override
	public String getHTMLShape() {
		Point pos = getLocation();
		// Area attributes for an HTML image map: left, top, right, bottom.
		return "SHAPE=rect COORDS=\"" + pos.x + ',' + pos.y + ',' + (pos.x + getW()) + ',' + (pos.y + getH()) + '"';
	}

	/**
	 * Holds the lines of one compartment, the DerivedText list that fills them in the same order,
	 * its visibility, and its selected line (-1 for none).
	 */
	private class Compartment implements Cloneable {
		private final int compartmentNo;
		private transient LinkedList<DerivedText> derivedText = null;
		private DynamicList<StringInfo> lines;
		private boolean visible;
		private DynamicTransientInt selectedLine;

		public Compartment(int no) {
			lines = new DynamicList<StringInfo>(RectSymbol.this, "lines");
			visible = true;
			selectedLine = new DynamicTransientInt(RectSymbol.this, "selectedLine", -1);
			compartmentNo = no;
		}

		public void addDerivedText(DerivedText text) {
			if (derivedText == null) {
				derivedText = new LinkedList<DerivedText>();
			}
			// indexOf finds the position just added; setText requires that position to be at most
			// the current line count, then start begins evaluation.
			derivedText.add(text);
			int lineNo = derivedText.indexOf(text);
			setText(compartmentNo, lineNo, text.getString());
			text.start();
		}

		private void removeDerivedText(DerivedText text) {
			// Removing the text and its line together shifts both lists up in step, so positions
			// stay aligned.
			int lineNo = derivedText.indexOf(text);
			derivedText.remove(text);
			setText(compartmentNo, lineNo, null);
			text.dispose();
			repaint();
		}

		public void dispose() {
			if (derivedText != null) {
				for (DerivedText d : derivedText) {
					d.dispose();
				}
				derivedText = null;
			}
		}

		private StringInfo getStringInfo(int no) {
			return lines.get(no);
		}

		@SuppressWarnings("hiding")
		private StringInfo stringInfo(int no) {
			// Returns null past the end instead of throwing.
			if (no >= lines.getStatic().size()) {
				return null;
			}
			return lines.getStatic().get(no);
		}

		public void setSelectedLine(int inp) {
			selectedLine.set(inp);
		}

		void setStringInfo(int lineNo, StringInfo stringInfo) {
			int sz = lines.getStatic().size();
			if (stringInfo == null) {
				// null removes the line if it exists and clears the selection when it pointed at
				// that line; otherwise the line is replaced, appended at the end, or the call
				// throws when lineNo is beyond the end.
				if (sz > lineNo) {
					lines.remove(lineNo);
				}
				if (selectedLine.getStatic() == lineNo) {
					selectedLine.set(-1);
				}
			} else {
				if (lineNo < sz) {
					lines.set(lineNo, stringInfo);
				} else if (lineNo == sz) {
					lines.add(stringInfo);
				} else {
					throw new ArrayIndexOutOfBoundsException("Cannot set line " + lineNo + ", size=" + lines.getStatic().size());
				}
			}
		}

		String getText(int lineNo) {
			return getStringInfo(lineNo).getString();
		}

		void clear() {
			lines.clear();
			selectedLine.set(-1);
		}

		int getSize() {
			// getSize reads the lines through the dynamic get and size through getStatic; both
			// report 0 for a hidden compartment.
			return visible ? lines.size() : 0;
		}

		int size() {
			return visible ? lines.getStatic().size() : 0;
		}

		/**
		 * Draw the compartment.
		 *
		 * @param y absolute y position
		 */
		void draw(DiagramView painter, int x, int y, int ww) {
			assert lines != null : "lines";
			if (visible) {
				Rectangle textRect = new Rectangle();
				for (int lineNo = 0; lineNo < size(); lineNo++) {
					int texty = textY(y, lineNo);
					StringInfo info = stringInfo(lineNo);
					textRect.x = x + getTextLeft();
					textRect.y = texty - getLineHeight();
					textRect.width = ww - getTextLeft();
					textRect.height = getLineHeight();
					Color textBG = null;
					Color textBorder = null;
					// The selected line gets the selected background, but a background-color
					// property assigned below takes precedence.
					if (compartmentNo == selectedCompartment.getStatic() && lineNo == selectedLine.getStatic()) {
						textBG = getTextBgColor(true);
					}
					if (info.getPropertyValue("border-color") != null) {
						textBorder = info.getPropertyColor("border-color");
					}
					if (info.getPropertyValue("background-color") != null) {
						textBG = info.getPropertyColor("background-color");
					}
					Color textColor = getTextColor(false);
					if (info.getPropertyValue("text-color") != null) {
						textColor = info.getPropertyColor("text-color");
					}
					if (textBG != null) {
						// The background spans the full symbol width, not just the text rectangle,
						// and sits 3 pixels lower than the text rectangle.
						painter.fillRect(x, textRect.y + 3, w.getStatic(), textRect.height, textBG);
					}
					if (textBorder != null) {
						// Two nested rectangles give the border a width of 2 pixels.
						painter.drawRect(x + 1, textRect.y + 2, w.getStatic() - 2, textRect.height, textBorder);
						painter.drawRect(x + 2, textRect.y + 3, w.getStatic() - 4, textRect.height - 2, textBorder);
					}
					painter.drawString(info, textRect, leftMarigin, textColor);
				}
			}
		}

		int getWidth(FontSize painter) {
			int compW = 0;
			for (int i = 0; i < size(); i++) {
				int lineW = painter.getStringWidth(stringInfo(i));
				if (lineW > compW) {
					compW = lineW;
				}
			}
			// Widest line plus the margin; an empty compartment gives just the margin.
			return compW + leftMarigin;
		}

		int getHeight() {
			return height(getSize());
		}

		int height() {
			return height(size());
		}

		private int height(int size) {
			int lineHeight = getLineHeight();
			// An empty compartment takes half a line, otherwise one line per entry plus 1; with
			// line height 14, 0 lines give 7 and 3 lines give 43.
			if (size == 0) {
				return lineHeight / 2;
			} else {
				return lineHeight * size + 1;
			}
		}
	}

	/**
	 * Binds the converter to RectSymbol itself.
	 */
	public static class XStreamConverter extends RectSymbolConverter<RectSymbol> {
		public XStreamConverter() {
			super(RectSymbol.class);
		}
	}
}
