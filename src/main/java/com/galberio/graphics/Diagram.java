/*
 * Keeps an ordered list of symbols for drawing in a DiagramView, along with the selection, the
 * dirty flag, the diagram size and the line style. Symbols are added, placed, hidden, shown,
 * replaced and removed here, and any connected lines are carried along. Mouse events go to the
 * installed mouse listener if there is one; otherwise this class does its own hit testing,
 * selection, text editing and dragging. Repaints requested during nested
 * waitRepaint/continueRepaint pairs are merged into one. The nested converter writes the name, the
 * visible symbols, the size and the line style to a data file, and reads them back in the same
 * order.
 */
package com.galberio.graphics;

import com.galberio.actions.ActionMethod;
import com.galberio.actions.ErrorHandler;
import com.galberio.data.Command;
import com.galberio.data.Data;
import com.galberio.data.DataView;
import com.galberio.data.NameException;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParent2;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.DynamicTransientBoolean;
import com.galberio.dynamic.DynamicTransientObject;
import com.galberio.dynamic.DynamicValue;
import com.galberio.dynamic.GetProperty;
import com.galberio.dynamic_util.Validator;
import com.galberio.ui.InputText;
import com.galberio.util.Filter;
import com.galberio.util.FilterIterator;
import com.galberio.util.Util;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/** A Diagram draws symbols in a DiagramView. It can be stored in a file. */
public class Diagram implements ShowStatus, DynamicParent2 {
	
	/**
	 * Same property name as the one given to the name field's DynamicString.
	 */
	public static final String NAME = "name";
	
	/** Converter for use in datafile. Only visible symbols are written. */
	protected abstract static class DiagramConverter<T extends Diagram>
			extends GeneralXStreamConverter<T> {
		protected DiagramConverter(Class<T> clazz) {
			super(clazz);
		}
		
		/**
		 * Before writing, the name must be registered with the dynamic parent delegate and have a
		 * parent; otherwise an IllegalStateException is thrown. After writing, the dirty flag is
		 * cleared.
		 */
		@Override
		protected void marshal(T org, XStreamWriter out) {
			if (((Diagram) org).name == null) throw new IllegalStateException(org + ": name is null");
			if (! ((Diagram) org).dynamicParentDelegate.getDynamicValues().contains(((Diagram) org).name)) { 
				throw new IllegalStateException(org + ": parent does not contain name");
			}
			if (((Diagram) org).name.getParent() == null) throw new IllegalStateException(org + ": name.parent is null");
			super.marshal(org,out);
			// Only symbols for which both evaluateVisible() and isVisible() return true are
			// written, so hidden symbols are not stored.
			for (Symbol sym : ((Diagram) org).symbols.getStatic()) {
				if (sym.evaluateVisible() && sym.isVisible()) writeObject(sym, out);
			}
			// Width, height and line style must be written in the same order that unmarshal reads
			// them.
			out.writeInt("width",((Diagram) org).size.width);
			out.writeInt("height",((Diagram) org).size.height);
			// The enum constant name is stored so that LineStyle.valueOf can turn it back into a
			// constant when the file is read.
			out.writeString("lineStyle",((Diagram) org).lineStyle.name());
			// XXX save selection 
			org.setDirty(false);
		}
		
		/**
		 * Reads in the order marshal wrote: superclass fields, symbol list, width, height, line
		 * style. An unknown line style name makes LineStyle.valueOf throw
		 * IllegalArgumentException. The selection is always reset to null.
		 */
		@Override
		@SuppressWarnings("unchecked")
		protected void unmarshal(T dup,XStreamReader in) {
			super.unmarshal(dup,in);
			if (((Diagram) dup).name == null) throw new IllegalStateException("name is null");
			// XXX read selection
			List symbols = readList(dup,in);
			((Diagram) dup).symbols.set(symbols);
			
			// Each loaded symbol is initialized and linked back to this diagram before it is used.
			for (Symbol sym : ((Diagram) dup).symbols) {
				sym.init();
				sym.setDiagram(dup);
			}
			
			int width = in.readInt("width");
			int height = in.readInt("height");
			((Diagram) dup).size = new Dimension(width, height);
			String lineStyle = in.readString("lineStyle");
			((Diagram) dup).lineStyle = LineStyle.valueOf(lineStyle);
			((Diagram) dup).selection.set(null);
		}

		/**
		 * LineSymbols are written under the element name "line" so that readObject can recognize
		 * them and read them as LineSymbol.
		 */
		@Override
		protected void writeObject(Object obj, XStreamWriter out) {
			if (obj instanceof LineSymbol) {
				out.writeObject("line", obj);
			}
			else {
				super.writeObject(obj, out);
			}
		}
		
		@Override
		protected Object readObject(Object current,XStreamReader in) {
			// Tries the "line" element first; a null result means the next element is not a line,
			// and the generic superclass reader handles it.
			Object obj = in.readObject(current,"line",LineSymbol.class);
			if (obj==null) return super.readObject(current,in);
			else return obj;
		}

	}

	/**
	 * Holds the dynamic and derived values registered with this diagram as parent, such as name,
	 * selection, dirty and symbols. marshal checks that the name is among them.
	 */
	private transient DynamicParentImpl dynamicParentDelegate = new DynamicParentImpl();
	/**
	 * The diagram has no parent of its own and is the top of its dynamic hierarchy.
	 */
	@Override
	public DynamicParent getDynamicParent() {
		// There is no dynamic parent!
		return null;
	}
	/**
	 * Each of the DynamicParent2 methods below forwards unchanged to the delegate.
	 */
	public void addValue(DynamicValue value) {
		dynamicParentDelegate.addValue(value);
	}
	public void removeValue(DynamicValue value) {
		dynamicParentDelegate.removeValue(value);
	}
	public Iterator<DynamicValue> iterateValues() {
		return dynamicParentDelegate.iterateValues();
	}
	public void addDerivedValue(DerivedValue derived) {
		dynamicParentDelegate.addDerivedValue(derived);
	}
	public Set<DerivedValue> getDerivedValues() {
		return dynamicParentDelegate.getDerivedValues();
	}
	public void removeDerivedValue(DerivedValue derived) {
		dynamicParentDelegate.removeDerivedValue(derived);
	}
	public void setPropertyValue(String name,String value) {
		dynamicParentDelegate.setPropertyValue(name, value);
	}
	public String getPropertyValue(String name) {
		return dynamicParentDelegate.getPropertyValue(name);
	}
	public void setPropertyValues(Map<String,String> values) {
		dynamicParentDelegate.setPropertyValues(values);
	}

	protected final transient Logger log = Logger.getLogger(Diagram.class);
	
	private static final boolean DEBUG = false;
	/**
	 * mouseDown compares its button argument against this value to decide whether to start text
	 * editing and dragging.
	 */
	public static final int LEFT_BUTTON = 1;

	private DynamicString name = new DynamicString(this,"name");
	
	/**
	 * Holds at most one selected symbol. The symbols' own selected flags are kept in step through
	 * setSelection and storeSelection.
	 */
	private DynamicObject<Symbol> selection = new DynamicObject<Symbol>(this,"selection");

	/**
	 * Set to true by every structural change. While pauseDirty is true, setDirty ignores all
	 * calls, including the false sent after marshalling.
	 */
	private transient DynamicTransientBoolean dirty = new DynamicTransientBoolean(this, "dirty", false);
	private transient boolean pauseDirty = false;

	private LineStyle lineStyle = LineStyle.STRAIGHT;
	private Dimension size = new Dimension(1400,1000); // normal base size: 1000,800
	
	/**
	 * When non-null, mouseDown, mouseUp and mouseMove pass events only to this listener and skip
	 * the diagram's own handling.
	 */
	private transient DynamicTransientObject<MyMouseListener> mouseListener = new DynamicTransientObject<MyMouseListener>(this, "mouseListener");
	/**
	 * Records the symbol, position and text line (for RectSymbols) of the last mouseDown that had
	 * no listener installed.
	 */
	private transient Symbol pressedSymbol;
	private transient int pressedX;
	private transient int pressedY;
	private transient int pressedLine;

	/**
	 * Location of the last mouseDown handled by the diagram itself; stays null until such a click
	 * happens.
	 */
	private transient Point clickLocation = null;
	
	private transient Symbol hoveringOver = null;
	/**
	 * If set, paintSymbols draws this symbol last, on top of all others, whether or not it is in
	 * the symbol list.
	 */
	private transient Symbol hovering = null;
	
	private transient DiagramView panel = null; // the diagram view is (typically a JPanel)
	private transient TypeController typeController = null;
	/**
	 * When null, setStatus and setErrorStatus write to the log instead.
	 */
	private ShowStatus showStatus; // for error messages or status messages
	private UpdateStatus updateStatus;
	
	/**
	 * Created lazily by getFont and then reused.
	 */
	private transient Font theFont = null;
	
	/**
	 * The list order is the stacking order. Index 0 is in front: paintSymbols draws from the last
	 * index to the first, and findSymbolAt searches from index 0. Symbols ordered BACK are
	 * appended, so they end up behind the rest.
	 */
	private DynamicList<Symbol> symbols = new DynamicList<Symbol>(this,"symbols");

	/**
	 * waitRepaint is a nesting counter. While it is above zero, repaint only sets needsRepaint,
	 * and the outermost continueRepaint then repaints once.
	 */
	private transient boolean needsRepaint = false;
	private transient int waitRepaint = 0; 

	/**
	 * False until the first paintSymbols call, which calls start(); dispose resets it.
	 */
	private transient boolean started = false;

	/**
	 * The symbol last positioned by place(). The next placement continues from it, and clear()
	 * resets it so that placement starts again at LEFT/TOP.
	 */
	private transient Symbol lastPlaced = null;
	
	/**
	 * When true, the diagram size follows the symbol bounds after views are set, symbols are
	 * moved, removed or initialized, and on the first paint.
	 */
	private boolean updateSize = false;
	
	/**
	 * Horizontal gap between symbols placed in a row, and vertical gap between rows.
	 */
	public static final int MARIGIN_X = 40, MARIGIN_Y = 10;

	/**
	 * Font height reported by getFontHeight when no view is attached.
	 */
	static final int MIN_FONT_HEIGHT = 10;
	/**
	 * LEFT/TOP give the position of the first placed symbol. RIGHT is the x at which place() wraps
	 * to a new row, and BOTTOM limits how far the rows go down.
	 */
	protected static final int LEFT = 5;
	protected static final int TOP = 5;
	private static final int RIGHT = 1000;
	private static final int BOTTOM = 800;
	
	public Diagram() {
		this((String)null);
	}
	
	public Diagram(String inpName) {
		name.set(inpName);
	}

	
	/**
	 * Releases the view, the dynamic values and every symbol (through stop). Clearing started
	 * makes the next paintSymbols call start() again.
	 */
	public void dispose() {
		pressedSymbol = null;
		if (panel != null) {
			panel.dispose();
			panel = null;
		}
		dynamicParentDelegate.dispose();
		updateStatus=null;
		stop();
		started = false;
	}
	
	public boolean exists() {
		return true;
	}
	
	/**
	 * Returns the live Dimension and not a copy; setSize changes this same object in place.
	 */
	public Dimension theSize() {
		return size;
	}
	
	public Dimension getSize() {
		return size;
	}

	public DiagramView getView() {
		return panel;
	}
	
	/**
	 * The view also becomes the type controller, so it replaces any controller set earlier through
	 * setTypeController. Resizing here lets the diagram fit its symbols once a view exists.
	 */
	public void setView(DiagramView view) {
		this.panel = view;
		this.typeController = view;
		if (updateSize) {
			if (log.isDebugEnabled()) log.debug("setView -> updateSize");
			updateSize();
		}
	}

	/** Place a symbol of rectangle in a preferred spot besides rectangle.
	 * @param xpos -1 = left, 0=same, 1=right
	 * @param ypos -1 = up, 0=same, 1=down
	 */
	public void placeBeside(Symbol symbol,Rectangle rect,int xpos,int ypos) {		
		// Example: rect at x=100 with width 50, symbol width 80. xpos=1 gives px=100+50+20=170;
		// xpos=-1 gives 100-80-20=0. The result is then capped at size.width-80 and raised to 0 if
		// negative. y is handled the same way with a gap of 10.
		int xdist = 20;
		int ydist = 10;
		
		int px = rect.x;
		if (xpos > 0) {
			px += rect.width+xdist;
		}
		else if (xpos < 0) {
			px -= symbol.getW()+xdist;
		}
		// adjust to diagram width:
		int maxX = size.width - symbol.getW();
		if (px > maxX) px = maxX;
		else if (px < 0) px = 0;
		
		int py = rect.y;
		if (ypos > 0) {
			py += rect.height+ydist;
		}
		else if (ypos < 0) {
			py -= symbol.getH()+ydist;
		}
		// adjust to diagram height:
		int maxY = size.height - symbol.getH();
		if (py > maxY) py = maxY;
		else if (py < 0) py = 0;
		symbol.setLocation(px,py);
	}

	public LineStyle getLineStyle() {
		return lineStyle;
	}

    /**
     * A true argument selects RECTANGULAR, a false one STRAIGHT; the change goes through
     * setLineStyle.
     */
    @ActionMethod
	public void setRectangularLines(boolean rectangular) {
		setLineStyle(rectangular ? LineStyle.RECTANGULAR : LineStyle.STRAIGHT);
	}
	
	public boolean isRectangularLines() {
		if (LineStyle.RECTANGULAR == lineStyle) return true;
		return false;
	}
	/**
	 * The rectangular-lines action is always enabled.
	 */
	public boolean setRectangularLinesIsEnabled() { 
		return true;
	}
	
	/**
	 * Existing LineSymbols are restyled only when the style actually changes; new lines get the
	 * style in add(). A repaint is requested in either case.
	 */
	public void setLineStyle(LineStyle style) {
		if (lineStyle != style) {
			lineStyle = style;
			
			// update all symbols:
			for (Symbol sym : symbols) {
				if (sym instanceof LineSymbol) {
					((LineSymbol)sym).setStyle(style);
				}
			}
		}
		repaint();
	}

	/**
	 * The UpdateStatus derived value is created only once, on the first non-null delegate, and is
	 * kept when the delegate is replaced later.
	 */
	public void setStatusDelegate(ShowStatus showStatus) {
		this.showStatus = showStatus;
		if (showStatus != null && updateStatus==null) {
			updateStatus = new UpdateStatus();
		}
	}
	
	// UPDATE STATUS
	public void setStatus(String msg) {
		// With no delegate the message goes to the log at info level; setErrorStatus uses error
		// level.
		if (showStatus != null) showStatus.setStatus(msg);
		else log.info(msg);
	}
	public void setErrorStatus(String msg) {
		if (showStatus != null) showStatus.setErrorStatus(msg);
		else log.error(msg);
	}
	/**
	 * On each evaluation it sends one error message for the current selection to the status
	 * delegate. The selected symbol's own error comes first; otherwise the first entry of the
	 * selected data's getErrors() is used if the data is a DesignedElement; otherwise null.
	 */
	private class UpdateStatus extends DerivedValue {
		UpdateStatus() {
			super(Diagram.this,"UpdateStatus");
			// Started in the constructor, so the status follows the selection as soon as a
			// delegate is set.
			start();
		}
		@Override
		public void evaluate() {
			String error = null;
			Symbol symbol = Diagram.this.getSelection();
			Object data = getSelectedData();
			if (symbol != null) {
				error = symbol.getError();
				if (log.isDebugEnabled()) log.debug("Symbol "+symbol+": error="+error);
			}
			if (error == null && data instanceof DesignedElement) { 
				List<String> errors = ((DesignedElement)data).getErrors();
				if (log.isDebugEnabled()) log.debug("Data "+data+": errors="+errors);
				if (errors != null && !errors.isEmpty()) error = errors.get(0);
			}
			showStatus.setErrorStatus(error);				
		}
	}

	// BASIC STUFF
	
    @ActionMethod
	public void setSize(String dummy) throws NumberFormatException, IllegalArgumentException {
		// The argument is not used. The user is asked for width and then height through the view's
		// input dialog, so a view must be attached. Cancelling either prompt returns without a
		// change, text that is not a number throws NumberFormatException, and values outside
		// 100..10000 inclusive throw IllegalArgumentException.
		String newWidth = getInputText().input(getName(),"New diagram width (between 100 and 10000):",""+size.width);
		if (newWidth == null) return;
		int w = Integer.parseInt(newWidth);
		if (w < 100 || w > 10000) throw new IllegalArgumentException("Please enter a value between 100 and 10000.");
		String newHeight = getInputText().input(getName(),"New diagram height (between 100 and 10000):",""+size.height);
		if (newHeight == null) return;
		int h = Integer.parseInt(newHeight);
		if (h < 100 || h > 10000) throw new IllegalArgumentException("Please enter a value between 100 and 10000.");
		setSize(w,h);
	}
	
	/** Sets the size of the diagram and updates the view's size */
	public void setSize(int w, int h) {
		// The same size is a no-op, so the diagram is not marked dirty. Otherwise the existing
		// Dimension is changed in place and the view is told to resize.
		if (this.size.width == w && this.size.height == h) return;
		this.size.width = w;
		this.size.height = h;
		setDirty(true);
		if (panel != null) {
			if (log.isDebugEnabled()) log.debug("setSize -> panel.updateSize");
			panel.updateSize();
		}
	}
		
	/**
	 * Both accessors use the view, so they need setView to have been called first.
	 */
	InputText getInputText() {
		return panel.getInputText();
	}
	ErrorHandler getErrorHandler() {
		return panel.getErrorHandler();
	}

	public int getNumSymbols() {
		return symbols.size();
	}
	public Symbol getSymbol(int i) {
		return symbols.get(i);
	}
	
	/**
	 * Returns the 1-based position in the full list, hidden symbols included; for example, the
	 * third symbol gives "3". Throws if the symbol is not in the diagram. The visibility check
	 * runs only when assertions are enabled.
	 */
	public String getSymbolId(Symbol symbol) {
		assert symbol.isVisible() : symbol+" is not visible";
		int index = 1;
		for (Symbol sym : symbols) {
			if (sym == symbol) return ""+index;
			index++;
		}
		throw new IllegalArgumentException("Diagram does not contain symbol "+symbol);
	}
	
	public Symbol[] getSymbols() {
		List<Symbol> list = symbols.get();
		return list.toArray(new Symbol[list.size()]);
	}
	
	/**
	 * Visible symbol texts, each in brackets, one per line, e.g. "[A]\n[B]"; an empty string if
	 * none are visible.
	 */
	public String getSymbolsText() {
		StringBuffer buf = new StringBuffer();
		for (Symbol sym : symbols) {
			if (sym.isVisible()) {
				if (buf.length() > 0) buf.append("\n");
				buf.append("[").append(sym.getText()).append("]");
			}
		}
		return buf.toString();
	}
	
	/** Iterates over a copy of the symbol list */
	public Iterator<Symbol> iterateAllSymbols() {
		// Iterating a copy lets callers add or remove symbols during iteration without changing
		// what this iterator returns.
		ArrayList<Symbol> tmp = new ArrayList<Symbol>(symbols.get());
		return tmp.iterator();
	}
	
	public Iterator<Symbol> iterateVisibleSymbols() {
		ArrayList<Symbol> tmp = new ArrayList<Symbol>(symbols.get());
		// Works on a copy too; the filter keeps only symbols whose isVisible() is true.
		return new FilterIterator<Symbol>(tmp, new Filter<Symbol>() {
			public boolean use(Symbol obj) {
				return obj.isVisible();
			}
		});
	}
	
	/**
	 * First line is this diagram's class name, then two lines (class name and text) for each
	 * visible symbol.
	 */
	public String symbolsText() {
		
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName()).append("\n");
		for (Symbol symbol : symbols) {
			if (symbol.isVisible()) {
				buf.append(symbol.getClass().getName()).append("\n");
				buf.append(symbol.getText()).append("\n");
			}
		}
		return buf.toString();
	}
	/**
	 * Comma-separated class names of visible symbols, with no leading or trailing comma.
	 */
	public String symbolsToString() {
		StringBuffer buf = new StringBuffer();
		for (Symbol sym: symbols) {
			if (sym.isVisible()) {
				if (buf.length() > 0) buf.append(",");
				buf.append(Util.className(sym));				
			}
		}
		return buf.toString();
	}
	
	public int getNumVisibleSymbols() {
		int count = 0;
		for (Symbol sym : symbols) {
			if (sym.isVisible()) count++;
		}
		return count;
	}
	
	public Symbol getSelection() {
		return selection.get();
	}
	
	public boolean isDirty() {
		return dirty.get();
	}
	/**
	 * Ignored while startAllSymbols runs, so starting symbols and setting up their views do not
	 * mark the diagram modified.
	 */
	public void setDirty(boolean value) {
		if (pauseDirty) {
			if (log.isDebugEnabled()) log.debug(this+": setDirty("+value+"): pauseDirty; ignore");
			return;
		}
		if (log.isDebugEnabled()) log.debug(this+": setDirty("+value+")");
		dirty.set(value);
	}
	
	public void add(Symbol sym) {
		// New lines take on the diagram's current line style before they are inserted.
		if (sym instanceof LineSymbol) ((LineSymbol)sym).setStyle(lineStyle);
		addBehind(sym,null);
	}
	
	/** Add symbol behind (lower) another symbol.
	 * @param inFront if null: placement depends on the symbol's order */
	public void addBehind(Symbol sym,Symbol inFront) {
		// Adding a symbol that is already present throws IllegalArgumentException.
		if (this.contains(sym)) {
			throw new IllegalArgumentException("Already contains "+sym);
		}
		// The symbol is linked to the diagram, and its view is initialized if a panel exists,
		// before it enters the list.
		sym.setDiagram(this);
		if (panel != null) sym.initView(panel);
		if (inFront != null) {
			// Inserting at ix+1 puts the symbol just behind inFront. If inFront is missing,
			// indexOf gives -1, so ix+1=0 and the symbol is inserted at the front (or appended to
			// an empty list).
			int ix = symbols.indexOf(inFront);
			if (ix+1 < symbols.size()) symbols.add(ix+1,sym);
			else symbols.add(sym);
		}
		else {
			// BACK symbols go to the end, behind everything; all other symbols go to index 0, in
			// front.
			if (sym.getOrder() == Symbol.BACK) symbols.add(sym);
			else symbols.add(0,sym);
		}
		
		// A symbol that already has its selected flag set becomes the diagram selection.
		if (sym.isSelected()) {
			select(sym);
		}
		if (sym.isStarted() == false) sym.start();

		setDirty(true);
	}
	
	public void addSymbols(List<Symbol> syms) {
		for (Symbol s : syms) {
			add(s);
		}
	}
	
	/** Undoable command to add a symbol. */
	public class AddSymbol implements Command {
		private Symbol sym;
		private String text;
		public AddSymbol(Symbol inpSym,String inpText) {
			sym = inpSym;
			text = inpText;
		}
		/**
		 * Redo adds the symbol again. Undo goes through remove(sym), which also removes the
		 * visible lines connected to it.
		 */
		public void doIt() {
			add(sym);
		}
		public void undoIt() {
			remove(sym);
		}
		public String getText() {
			return text;
		}
	}

	/**
	 * Positions the symbol with place() before adding it.
	 */
	public void draw(Symbol symbol) {
		this.place(symbol);
		this.add(symbol);
	}
	
	/**
	 * Returns null here; no symbol is created.
	 */
	public Symbol drawObject(Object object) {
		return null; // default implementation
	}
	
	/** Positions a symbol in or near the diagram. */
	public void place(Symbol symbol) {
		// Lays symbols out in rows. The first goes at (5,5). Each next one goes 40 to the right of
		// the last; past x=1000 it wraps to x=5 and one row lower (y+h+10), unless that would be
		// 800 or more, in which case y stays. Example: last at (950,5) with w=100 and h=60 gives
		// x=1090>1000, so the next position is (5,75).
		int nextX;
		int nextY;
		if (lastPlaced == null) {
			nextX = LEFT;
			nextY = TOP;
		}
		else {
			nextX = lastPlaced.getX() + lastPlaced.getW() + MARIGIN_X;
			nextY = lastPlaced.getY();
			if (nextX > RIGHT) {
				nextX = LEFT;
				int below = lastPlaced.getY() + lastPlaced.getH() + MARIGIN_Y;
				if (below < BOTTOM) nextY = below;
			}
		}
		symbol.setLocation(nextX,nextY);
		// Updated even if the symbol is never added afterwards.
		lastPlaced = symbol;
	}

	/** removes symbol and all visible lines that end at the symbol */
	public void remove(Symbol symbol) {
		remove(symbol,true);
	}
	
	/**
	 * Throws IllegalArgumentException on null. Order: the view drops the symbol, the symbol is
	 * deselected, connected visible lines are collected while the symbol is still in the list,
	 * then the symbol is removed and unlinked. The lines are removed last, each through remove(),
	 * so lines attached to them are removed as well.
	 */
	public void remove(Symbol symbol,boolean removeConnectedLines) {
		if (symbol == null) {
			throw new IllegalArgumentException("symbol is null");
		}
		if (panel != null) panel.handleRemove(symbol);
		symbol.setSelected(false);
		if (selection.getStatic() == symbol) setSelection(null); // deselect
		List<LineSymbol> lines = null;
		// Only visible lines are collected; hidden lines ending at the symbol stay in the diagram.
		if (removeConnectedLines) lines = findConnectedLines(symbol);
		symbols.remove(symbol);
		symbol.setDiagram(null);
		// remove all dependent symbols such as lines:
		if (removeConnectedLines) removeAll(lines);
		
		if (updateSize) {
			if (log.isDebugEnabled()) log.debug("remove -> updateSize");
			updateSize();
		}

		setDirty(true);
	}
	
	/**
	 * Each symbol is removed together with its connected visible lines.
	 */
	public void removeAll(Collection<? extends Symbol> syms) {
		Iterator<? extends Symbol> i = syms.iterator();
		while (i.hasNext()) {
			remove(i.next());
		}
	}
	public void removeSymbols(Iterator<? extends Symbol> syms) {
		while (syms.hasNext()) {
			remove(syms.next());
		}
	}

	/**
	 * Unlinks every symbol and empties the list without calling the view's handleRemove or
	 * disposing the symbols. Then the placement position and the dirty flag are updated.
	 */
	public void clear() {
		// iterate over a copy of the symbol list
		ArrayList<Symbol> tmp = new ArrayList<Symbol>(symbols.getStatic());
		clearSelection();
		for (Symbol sym : tmp) {
			sym.setDiagram(null);
		}
		symbols.clear();
		lastPlaced = null;

		setDirty(true);
	}
	
	
	/** replace old symbol with new symbol. Centers the new symbol at the place of the old symbol */
	public void replace(RectSymbol oldSymbol,RectSymbol newSymbol) {
		// Centers the new symbol on the old one. Example: old center (200,150), new size 60x40
		// gives location (170,130). Lines are reconnected before remove(oldSymbol), so they no
		// longer end at the old symbol and survive its removal.
		newSymbol.setLocation(oldSymbol.getCenterX() - newSymbol.getW()/2, oldSymbol.getCenterY()- newSymbol.getH()/2);
		Iterator<? extends Symbol> i = iterateAllSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (sym instanceof LineSymbol) {
				LineSymbol line = (LineSymbol)sym;
				// reconnect lines to the new symbol:
				if (line.getEnd(0) == oldSymbol) line.setEnd(0, newSymbol);
				if (line.getEnd(1) == oldSymbol) line.setEnd(1, newSymbol);
			}
		}
		remove(oldSymbol);
		add(newSymbol);
	}
	
	
	public boolean contains(Symbol sym) {
		return symbols.contains(sym);
	}
	
	/** true if symbol exists and is visible */
	public boolean isShowing(Symbol sym) {
		// Requires both membership in this diagram and the symbol's own visible flag.
		if (symbols.contains(sym) && sym.isVisible()) return true;
		return false;
	}
	
	public void setUpdateSize(boolean value) {
		if (log.isDebugEnabled()) log.debug("setUpdateSize("+value+")");
		updateSize = value;
	}

	
	/** Sets diagram size if updateSize is true.
	 * Returns coordinate that would not move the symbol
	 * beyond the diagram bounds.
	 */
	public int moveSymbolX(int px,int symbolW) {
		// Example with updateSize off: width 1400, px=1350 and symbolW=100 give 1300. With
		// updateSize on, px is not capped on the right; the diagram is resized from the current
		// symbol bounds instead. Negative values always become 0.
		if (px + symbolW > size.width && !updateSize) px = size.width-symbolW;
		if (updateSize) {
			if (log.isDebugEnabled()) log.debug("moveSymbolX -> updateSize");
			updateSize();
		}
		if (px < 0) px = 0;
		return px;
	}
	/** Sets diagram size if updateSize is true.
	 * Returns coordinate that would not move the symbol
	 * beyond the diagram bounds.
	 */
	public int moveSymbolY(int py,int symbolH) {
		// Same as moveSymbolX for the vertical axis, except that the zero check comes before the
		// resize.
		if (py + symbolH > size.height && !updateSize) py = size.height - symbolH;
		if (py < 0) py = 0;
		if (updateSize) {
			if (log.isDebugEnabled()) log.debug("moveSymbol -> updateSize");
			updateSize();
		}
		return py;
	}

	/** adjust size of Diagram to encompass all symbols */
	private void updateSize() {
		// Derived values are paused so the resize runs without them reacting to it; play() in
		// finally restores them even on an exception. Adds a 10-pixel margin: symbols reaching
		// (900,600) give a size of 910x610. The diagram may also shrink.
		DerivedValue.pause();
		try {
			Rectangle size = getDiagramBounds();
			log.info("updateSize: diagram.size="+size.width+","+size.height);
			setSize(size.width + 10, size.height + 10);
		}
		finally {
			DerivedValue.play();
		}
	}
	/** find symbols by tracing lines */
	public List<Symbol> findConnectedSymbolsViaLines(Symbol sym) {
		// Collects the far end of each visible connected line. A symbol linked by two lines
		// appears twice, and a line with both ends on sym adds nothing.
		List<LineSymbol> connectedLines = findConnectedLines(sym);
		List<Symbol> connectedSymbols = new ArrayList<Symbol>(connectedLines.size());
		for (LineSymbol line : connectedLines) {
			Symbol anotherSymbol = line.getEnd(0);
			if (anotherSymbol != null && anotherSymbol != sym) connectedSymbols.add(anotherSymbol);
			anotherSymbol = line.getEnd(1);
			if (anotherSymbol != null && anotherSymbol != sym) connectedSymbols.add(anotherSymbol);
		}
		return connectedSymbols;
	}

	public List<LineSymbol> findConnectedLines(Symbol sym) {
		return findConnectedLines(sym,iterateVisibleSymbols());
	}
	/** find lines, regardless if they are visible */
	public List<LineSymbol> findAllConnectedLines(Symbol sym) {
		return findConnectedLines(sym,iterateAllSymbols());
	}
	/**
	 * A line counts if either of its two ends is exactly sym (identity comparison).
	 */
	private List<LineSymbol> findConnectedLines(Symbol sym,Iterator<? extends Symbol> i) {
		ArrayList<LineSymbol> lines = new ArrayList<LineSymbol>();
		while (i.hasNext()) {
			Symbol symbol = i.next();
			if (symbol instanceof LineSymbol) {
				LineSymbol line = (LineSymbol)symbol;
				if (sym == line.getEnd(0) || sym == line.getEnd(1)) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	// NAME
	
	public String getName() {
		return name.get();
	}
	public String getNameStatic() {
		return name.getStatic();
	}
	public void setName(String inp) throws NameException {
		name.set(inp);
	}
	@Override
	public String toString() {
		return name.getStatic();
	}

	
	// HIDE AND SHOW
	
	public void hide(Symbol sym) {
		// Also hides every visible line attached to the symbol. If the symbol or any of those
		// lines is selected, the selection is cleared. A null symbol is rejected by the Validator.
		Validator.checkNotNull(sym,"symbol");
		List<LineSymbol> lines = this.findConnectedLines(sym);
		Iterator<LineSymbol> i = lines.iterator();
		while (i.hasNext()) {
			Symbol s2 = i.next();
			s2.setVisible(false);
			if (selection.getStatic() == s2) setSelection(null);
		}
		sym.setVisible(false);
		if (selection.getStatic() == sym) setSelection(null);
		setDirty(true);
	}
	public Command hideCommand(Symbol sym) {
		return new HideSymbol(this,sym);
	}
	
	/**
	 * Requests one repaint after all symbols are hidden.
	 */
	public void hideAll(Collection<? extends Symbol> c ) {
		Iterator<? extends Symbol> i = c.iterator();
		while (i.hasNext()) {
			hide(i.next());
		}
		repaint();
	}

	public void show(Symbol sym) {
		// The symbol becomes visible first; then the lines returned by findConnectedLines are made
		// visible.
		sym.setVisible(true);
		List<LineSymbol> lines = this.findConnectedLines(sym);
		Iterator<? extends Symbol> i = lines.iterator();
		while (i.hasNext()) {
			i.next().setVisible(true);
		}
		setDirty(true);
	}

	public void showAll(Collection<? extends Symbol> c ) {
		Iterator<? extends Symbol> i = c.iterator();
		while (i.hasNext()) {
			show(i.next());
		}
	}

	// DATA and DATA views
	
	private static boolean symbolIsViewOf(Symbol symbol,Object data) {
		// Matches by identity against each object in the view's data array; non-DataView symbols
		// never match.
		if (symbol instanceof DataView) {
			DataView dataView = (DataView)symbol;
			for (Object d : dataView.getData()) {
				if (d == data) return true;
			}
		}
		return false;
	}
	
	/** find all visible symbols that are views of a given data object. */
	public List<Symbol> findDataSymbols(Object data) {
		ArrayList<Symbol> syms = new ArrayList<Symbol>();
		Iterator<Symbol> i = iterateVisibleSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (symbolIsViewOf(sym,data)) {
				syms.add(sym);
			}
		}
		return syms;		
	}
	

	/** find all visible symbols that are viewing the data or any data that is descended from it.
	 *  Does not return symbols that are viewing ancestors of data. */
	public ArrayList<Symbol> findSymbolsThatNeedData(Data data) {
		// For each data object of a visible DataView, it follows the getSuperior() chain up to
		// null. Example: a view of C, where C's superior is B and B's is A, matches a request for
		// A, B or C. A symbol can be added more than once if several of its data objects lead to
		// the argument.
		ArrayList<Symbol> syms = new ArrayList<Symbol>();
		Iterator<Symbol> i = iterateVisibleSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (sym instanceof DataView) {
				DataView dataView = (DataView)sym;
				for (Object obj : dataView.getData()) {
					if (obj instanceof Data) {
						Object o = obj;
						while (o != null) {
							if (o == data) {
								syms.add(sym);
							}
							o = ((Data)o).getSuperior();
						}
					} 
				}
			}
		}
		return syms;
	}
	

	// REPAINTING
	
	public void waitRepaint() {
		// Only the outermost call clears any earlier pending request; nested calls just raise the
		// count.
		if (waitRepaint == 0) needsRepaint = false;
		waitRepaint++;
	}
	public void continueRepaint() {
		// Calls must be paired with waitRepaint. When the count returns to 0, one repaint is made
		// if any was requested meanwhile.
		waitRepaint--;
		if (waitRepaint == 0 && needsRepaint) {
			needsRepaint = false;
			repaint();
		}
	}

	public void repaint() {
		// Defers while batching; without a view there is nothing to repaint.
		if (waitRepaint > 0) {
			needsRepaint = true;
		}
		else if (panel != null) {
			panel.repaint();
		}
	}

    public void paintSymbols(DiagramView view) {
    	// The first paint calls start(). Every paint starts any unstarted symbols and initializes
    	// their views.
    	boolean wasStarted = started;
    	if (!started) {
    		start();
    		started = true;
    	}

    	// make sure all symbols are started and initialized:
		startAllSymbols(view);

		List<Symbol> tmp = symbols.getStatic();
  	 	// Two passes from back to front: drawDepth for all visible symbols, then draw, so every
  	 	// depth layer lies under all symbol bodies.
  	 	for (int i=tmp.size()-1; i >= 0; i--) {
        	Symbol sym = tmp.get(i);
			if (sym.isVisible()) sym.drawDepth(view);
        }
  	 	for (int i=tmp.size()-1; i >= 0; i--) {
        	Symbol sym = tmp.get(i);
			if (sym.isVisible()) sym.draw(view);
        }
	 	if (hovering != null) {
	 		hovering.draw(view);
	 	}

	 	// On the first paint, after all views are initialized, the diagram is fitted to its
	 	// symbols once.
	 	if (!wasStarted && updateSize) {
	 		if (log.isDebugEnabled()) log.debug("paintSymbols -> updateSize");
			updateSize();
	 	}
	}

	/**
	 * Empty here; paintSymbols calls it on the first paint.
	 */
	public void start() {
	}
	
	/**
	 * Disposes every symbol in the list.
	 */
	protected void stop() {
    	stopAllSymbols();
	}

    public void startAllSymbols() {
    	startAllSymbols(null);
    }
    
    /** Start all symbols and optionally initialize their view */
    public void startAllSymbols(FontSize view) {
    	// The counter is raised directly, without waitRepaint(), so needsRepaint is not reset and
    	// the decrement in finally never triggers a repaint itself. Non-BACK symbols start from
    	// the last index to the first, then BACK symbols from first to last. An array copy is
    	// iterated, so starting a symbol may change the list.
    	waitRepaint++;
    	pauseDirty = true;
    	try {
    		List<Symbol> list = symbols.getStatic();
    		Symbol[] tmp = list.toArray(new Symbol[list.size()]);
      	 	for (int i=tmp.length-1; i >= 0; i--) {
            	if (tmp[i].getOrder() != Symbol.BACK) startSymbol(tmp[i],view);
            }
      	 	for (int i=0; i < tmp.length; i++) {
            	if (tmp[i].getOrder() == Symbol.BACK) startSymbol(tmp[i],view);
            }
    	}
    	finally {
    		pauseDirty = false;
    		waitRepaint--;
    	}
    }
	/**
	 * Starts the symbol only if needed. Its view is initialized once, and only when a view is
	 * given; after each such initialization the size is refitted if updateSize is set.
	 */
	private void startSymbol(Symbol sym,FontSize view) {
		if (!sym.isStarted()) {
			if (log.isDebugEnabled())log.debug("startSymbol: start "+sym);
			sym.start();
			assert sym.isStarted() : sym+" in "+this+" is not started";
		}
		if (view != null && !sym.isInitialized()) {
			if (log.isDebugEnabled()) log.debug("startSymbol: initView "+sym);
			sym.initView(view);
    		if (updateSize) {
    			if (log.isDebugEnabled()) log.debug("startSymbol -> updateSize");
    			updateSize();
    		}
		}
	}

	public void stopAllSymbols() {
    	for (Symbol sym : symbols) {
    		sym.dispose();
    	}
	}

    public void setMouseListener(MyMouseListener l) {
    	mouseListener.set(l);
    }
    /**
     * Clears only if l is still the installed listener, so an old listener cannot remove a newer
     * one.
     */
    public void clearMouseListener(MyMouseListener l) {
    	if (mouseListener.getStatic()==l) {
	    	mouseListener.set(null);
    	}
    }
    /**
     * Ready means no mouse listener is currently taking the events.
     */
    public boolean isReady() {
    	if (mouseListener.get() == null) return true;
    	else return false;
	}
    /**
     * The listener being replaced finishes its drag before the line drawer is installed.
     */
    protected void drawLine(DrawLine d) {
    	MyMouseListener listener = mouseListener.getStatic();
        if (listener != null) listener.endDragging();
    	setMouseListener(d);
    }

    public boolean isDrawingLine() {
    	MyMouseListener listener = mouseListener.get();
    	return (listener instanceof DrawLine);    	
    }

    public Symbol getDraggedSymbol() {
    	MyMouseListener listener = mouseListener.get();
    	if (listener instanceof DragSymbol) return ((DragSymbol)listener).getSymbol();
    	else return null;    	
    }

    /**
     * endDrawLine finishes the current drag, while cancelDrawLine cancels it; both then remove the
     * listener.
     */
    protected void endDrawLine() {
    	MyMouseListener listener = mouseListener.getStatic();
        if (listener != null) listener.endDragging();
    	setMouseListener(null);
    }
    public void cancelDrawLine() {
    	MyMouseListener listener = mouseListener.getStatic();
        if (listener != null) listener.cancelDragging();
        setMouseListener(null);
    }


    public Font getFont() {
    	// Created once at 12pt plain from the chosen font and cached.
    	if (this.theFont==null) {
    		this.theFont = selectFont().deriveFont(Font.PLAIN, 12.0f);
    	}
    	return this.theFont;
    }
    
    /**
     * Prefers a font named "dialog.plain" (case-insensitive); otherwise takes the first listed
     * font, or null if none are listed.
     */
    private static Font selectFont() {
        Font[] availableFonts = 
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        for (int i=0; i < availableFonts.length; i++) {
            if (availableFonts[i].getName().equalsIgnoreCase("dialog.plain")) {
                return availableFonts[i];
            }
        }
        if (availableFonts.length > 0) {
            return availableFonts[0];
        }
        return null;
    }	
    
	public void saveDiagramAs(File file,String format) throws IOException {
		// Needs a view. All symbols are started and initialized for the view first, so they are
		// laid out even if the diagram was never painted.
		if (panel == null) throw new IllegalStateException("no panel");
 		startAllSymbols(panel);
		 panel.saveImageAs(file, format);
	}
	
	public Rectangle getDiagramBounds() {
		// Stretches the symbol bounds to the origin. Example: bounds (50,30,200,100) become
		// (0,0,250,130).
		Rectangle bounds = getSymbolBounds();
		bounds.width += bounds.x;
		bounds.height += bounds.y;
		bounds.x = 0;
		bounds.y = 0;
		return bounds;
	}
	
	/** Returns union of all symbol bounds rectangles of the symbols in
	 *  the diagram */
	public Rectangle getSymbolBounds() {
		// An empty diagram gives a 1x1 rectangle at the origin. Hidden symbols are included in the
		// union.
		if (getNumSymbols()==0) return new Rectangle(0,0,1,1);
		Rectangle bounds =getSymbol(0).getBounds();
    	for (int i=1; i < getNumSymbols(); i++) {
    		bounds.add(getSymbol(i).getBounds());
    	}
    	return bounds;	    	
	}

	/** returns first visible symbol at position.
	 * @return first symbol at position, or null */
	public Symbol findSymbolAt(int x,int y) {
		// The search goes from index 0, the front, so the topmost visible symbol at the point
		// wins.
		Iterator<? extends Symbol> i = iterateVisibleSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (sym.isAt(x,y)) {
				return sym;
			}
		}		
		return null;
	}

	/** returns first visible symbol at position, other than the dragged symbol.
	 * @return first symbol at position, or null */
	public Symbol findSymbolAtExcept(int x,int y,Symbol dragged) {
		Iterator<? extends Symbol> i = iterateVisibleSymbols();
		while (i.hasNext()) {
			Symbol sym = i.next();
			if (sym.isAt(x,y) && sym != dragged) {
				return sym;
			}
		}		
		return null;
	}

	public void setTypeController(TypeController t) {
		// Replaces the controller that setView installed.
		this.typeController = t;
	}
	
	public void startTyping(TypeHandler t) {
		if (typeController != null) typeController.startTyping(t);
	}
	
	public void endTyping() {
		// The false argument is passed to the controller's endTyping; the same call is used when a
		// click ends editing.
		if (typeController != null) typeController.endTyping(false);
	}
	public void cancelTyping() {
		if (typeController != null) typeController.cancelTyping();
	}
	
	public TypeHandler getTypeHandler() {
		return typeController != null ? typeController.getTypeHandler() : null;
	}

	public String getTypeFieldText() {
		return panel != null ? panel.getTypeFieldText() : null;
	}
	
	public void setTypeFieldText(String text) {
		if (panel != null) panel.setTypeFieldText(text);
	}

	int getFontHeight() {
		if (panel == null) return MIN_FONT_HEIGHT;
		return panel.getFontHeight();
	}
	
	// MOUSE EVENTS
	
	public Point getClickLocation() {
		return clickLocation;
	}

	public final void mouseDown(int x,int y,int button) {
		// The whole handler runs inside waitRepaint/continueRepaint, so its several repaint
		// requests become at most one repaint.
		waitRepaint();
		try {
			MyMouseListener listener = mouseListener.getStatic();
			// An installed listener, for example while a line is being drawn, receives the press
			// and the diagram does nothing else.
			if (listener != null) {
				listener.mouseDown(x,y);
				return;
			}
			clickLocation = new Point(x,y);
			if (panel != null) panel.endTyping(false);  // end any text editing.
			pressedSymbol = findSymbolAt(x,y);
			// if symbol with text is already selected, clicking on it will edit its text:
			if (pressedSymbol != null && pressedSymbol == selection.getStatic() && button==LEFT_BUTTON) {
				TypeHandler type = pressedSymbol.typeAt(x,y);
				if (type != null) startTyping(type);
			}
			pressedX = x;
			pressedY = y;
			if (pressedSymbol instanceof RectSymbol) {
				// pressedLine is only updated for rectangle symbols; otherwise it keeps the
				// previous value.
				pressedLine = ((RectSymbol)pressedSymbol).findLineAt(pressedX,pressedY);
			}
			// A click on empty space passes null and clears the selection.
			select(pressedSymbol,x,y);
			if (pressedSymbol != null && button==LEFT_BUTTON) {
				startDragging(pressedSymbol,x,y);
			}
		}
		finally {
			continueRepaint();
		}
	}

	/**
	 * Without a listener a release has no effect.
	 */
	public final void mouseUp(int x,int y) {
		MyMouseListener listener = mouseListener.getStatic();
		if (listener != null) {
			listener.mouseUp(x,y);
			return;
		}
	}

	public final void mouseMove(int x,int y) {
		MyMouseListener listener = mouseListener.getStatic();
		if (listener != null) {
			// The listener's move runs inside a dynamic-value transaction and a repaint batch;
			// without a listener a move has no effect.
			waitRepaint();
			try {
				DynamicValue.beginTransaction();
				try {
					listener.mouseMove(x,y);
				}
				finally {
					DynamicValue.endTransaction();
				}
			}
			finally {
				continueRepaint();
			}
			return;
		}	
	}
	
	/** Returns hover symbol */
	protected Symbol hover(Symbol symbol) {
		// Returns null here; no hover symbol is chosen.
		return null; // default implementation
	}

	/** Starts dragging a symbol: moves a rectangle symbol or
	 *  drags a point of a line symbol. */
	protected void startDragging(Symbol sym,int x,int y) {
		if (sym instanceof RectSymbol) this.dragRect((RectSymbol)sym, x, y);
		else if (sym instanceof LineSymbol) this.dragLine((LineSymbol)sym, x, y);
	}

	/** Starts dragging a rectangle symbol.
	 * Subclasses can override this method to change the behaviour. */
	protected void dragRect(RectSymbol sym,int x,int y) {
		// The DragSymbol is not kept in a field here; getDraggedSymbol reports a dragged symbol
		// only while a DragSymbol is the installed mouse listener.
		new DragSymbol(this,sym,x,y,DragSymbol.FREELY);
	}

	protected void dragLine(LineSymbol line,int x,int y) {
		// Only indices strictly between 0 and getNumPoints() are dragged, so index 0 is never
		// accepted. Otherwise the segment under the cursor gives the insert position: a hit on
		// segment 1 gives pointNo 2, and a miss (-1) gives 0, which is rejected.
		int pointNo = line.findBreakPoint(x, y);
		if (pointNo > 0 && pointNo < line.getNumPoints()) {
			DragPoint dragger = createDragPoint(line,pointNo);
			dragger.drag();
		}
		// Insert a break point if user drags a point on the line:
		else {
			pointNo = line.findLineSegment(x, y)+1;
			if (pointNo > 0 && pointNo < line.getNumPoints()) {
				DragPoint dragger = createDragPoint(line,pointNo);
				dragger.insertPointIfDrag(x,y);
			}
		}
	}

	/** create a DragPoint for a line */
	protected DragPoint createDragPoint(LineSymbol line, int pointNo) {
		return new DragPoint(this, line, pointNo);
	}

    // SELECTION
    
    public void clearSelection() {
    	// The old symbol's selected flag is cleared before the selection becomes null.
    	Symbol oldSelection = selection.getStatic();
    	if (oldSelection != null) oldSelection.setSelected(false);
    	selection.set(null);
    }
    
    public void select(Symbol sym) {
    	// Repaints the view directly, without the waitRepaint batching.
    	setSelection(sym);
		if (panel != null) panel.repaint();
    }

    public void select(Symbol sym,int px,int py) {
		// Rectangles and lines are stored only if their selectPoint accepts the point; other
		// symbols are flagged and stored; null clears the selection. A rejected point leaves the
		// old selection as it was.
		if (sym instanceof RectSymbol) {
			RectSymbol rect = (RectSymbol)sym;
			if (rect.selectPoint(px,py)) {
				storeSelection(sym);
			}
		}
		else if (sym instanceof LineSymbol) {
			LineSymbol line = (LineSymbol)sym;
			if (line.selectPoint(px,py)) {
				storeSelection(sym);
			}
		}
		else if (sym != null) {
			sym.setSelected(true);
			storeSelection(sym);
		}
		else {
			storeSelection(sym);
		}
 		repaint();
    }
    
	public void setSelection(Symbol sym) {
		// The previously selected symbol keeps its selected flag here; only storeSelection and
		// clearSelection reset it.
		selection.set(sym);
		if (sym != null) sym.setSelected(true);
		repaint();
	}
	
	public GetProperty<Object> selectedData() {
		// The returned property calls getSelectedData on each get(), so it always reflects the
		// current selection.
		return new GetProperty<Object>() {
			public Object get() {
				return getSelectedData();
			}
		};
	}

	/** Get data related to the diagram selection. */
	public Object getSelectedData() {
		// For a DataView it returns the view's own selected data first, else the first data
		// element, else null; any other symbol gives null.
		Symbol sym = getSelection();
		if (sym instanceof DataView) {
			DataView dataView = (DataView)sym;
			Object[] data = dataView.getData();
			Object sel = dataView.getSelectedData();
			if (sel != null) return sel;
			if (data.length>0) return data[0];
			else return null;
		}
		else {
			return null;
		}
	}
	
	public void setSelection(LineSymbol sym,int pointNo) {
		selection.set(sym);
		if (sym != null) {
			sym.setSelected(true);
			sym.selectPoint(pointNo);
		}
  		repaint();
	}
	public void setSelection(RectSymbol rect,int compNo,int lineNo) {
		// The rectangle marks the component line before it becomes the stored selection.
		rect.selectLine(compNo, lineNo);
   		storeSelection(rect);
	}
	protected void storeSelection(Symbol sym) {
		Symbol old = selection.getStatic();
		// Deselecting the old symbol and setting the new one run in one transaction. Reselecting
		// the same symbol does not clear its flag.
		DynamicValue.beginTransaction();
		try {
			if (old != null && old != sym) {
				old.setSelected(false);
			}
			selection.set(sym);
		}
		finally {
			DynamicValue.endTransaction();
		}
	}
	public void setSelection(LineSymbol line,int endNo,int lineNo) {
		line.selectEnd(endNo, lineNo);
   		storeSelection(line);
	}

}
