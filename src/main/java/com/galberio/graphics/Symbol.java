package com.galberio.graphics;

import com.galberio.data.NameException;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic.DynamicInt;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicTransientBoolean;
import com.galberio.dynamic.DynamicValue;
import com.galberio.dynamic.GetProperty;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A single drawable object on a diagram.
 */
public abstract class Symbol implements Cloneable, SymbolParent {
    private static final Logger log = Logger.getLogger(Symbol.class);

    /** Draw in front symbols. */
    public static final int FRONT = 0;
    /** Draw in back symbols. */
    public static final int BACK = 1;

    /**
     * Left x at the center y; with the default getCenterY this is the top-left corner.
     */
    public class LeftEdge implements GetProperty<Point> {
        public Point get() {
            return new Point(getX(), getCenterY());
        }
    }

    public class RightEdge implements GetProperty<Point> {
        public Point get() {
            return new Point(getX() + getW(), getCenterY());
        }
    }

    public class Center implements GetProperty<Point> {
        public Point get() {
            return getCenter();
        }
    }

    /**
     * Bottom-left corner, not the middle of the bottom edge.
     */
    public class BottomEdge implements GetProperty<Point> {
        public Point get() {
            return new Point(getX(), getY() + getH());
        }
    }

    protected static class SymbolConverter<T extends Symbol> extends GeneralXStreamConverter<T> {
        public SymbolConverter(Class<T> clazz) {
            super(clazz);
        }

        /** Add the id attribute. */
        @Override
        protected void marshal(T org, XStreamWriter out) {
            // Requires the symbol to be in a diagram, which supplies the id; getDiagramStatic
            // reads it without starting any calculation.
            Diagram diagram = org.getDiagramStatic();
            String id = diagram.getSymbolId(org);
            out.addAttribute("id", id);
            super.marshal(org, out);
        }

        @Override
        protected void unmarshal(T dup, XStreamReader in) {
            // Records the id with the resolver of the current unmarshalling pass; after reading,
            // selected is cleared, so selection is never restored from a file.
            String id = in.getAttribute("id");
            SymbolResolver.getCurrent().storeSymbolId(dup, id);
            super.unmarshal(dup, in);
            ((Symbol) dup).selected.set(false);
        }

    }
    // ================================================================================
    /** Contains symbols delegate. */
    private transient DynamicParent dynamicParentDelegate;

    /** Default constructor at position 0,0. */
    public Symbol() {
        this(0, 0);
    }

    /**
     * Constructor.
     * 
     * @param inpX init x.
     * @param inpY init y.
     */
    public Symbol(int inpX, int inpY) {
        init();
        x.set(inpX);
        y.set(inpY);
    }

    /** Called when creating or unmarshalling. */
    void init() {
        // The delegate doubles as the initialized flag, so a second call keeps the existing
        // values; it is created first so it exists when the values below are created with this
        // symbol as parent.
        if (dynamicParentDelegate != null) return;
        dynamicParentDelegate = new DynamicParentImpl();
        x = new DynamicInt(this, "x");
        y = new DynamicInt(this, "y");
        visible = new DynamicTransientBoolean(this, "visible", true);
        // The value names differ from the fields: selected is named "highlited" and highlited
        // "highlite2".
        selected = new DynamicBoolean(this, "highlited", false);
        highlited = new DynamicTransientBoolean(this, "highlite2", false);
        diagram = new DynamicObject<Diagram>(this, "diagram");
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /** Has the symbol been started. */
    private transient boolean started = false;

    /** Has the symbol been initialized. */
    private transient boolean initialized = false;

    // ================================================================================
    /**
     * Get the surrounding parent.
     * 
     * @see SymbolParent#getDynamicParent()
     */
    public DynamicParent getDynamicParent() {
        // The diagram is the parent in the dynamic-value hierarchy; it is read without starting a
        // calculation.
        return diagram.getStatic();
    }

    /**
     * Add the {@link DynamicValue} to the parent.
     * 
     * @see SymbolParent#addValue(DynamicValue)
     */
    public void addValue(DynamicValue value) {
        dynamicParentDelegate.addValue(value);
    }

    /**
     * Remove the {@link DynamicValue} from the parent.
     * 
     * @see SymbolParent#removeValue(DynamicValue)
     */
    public void removeValue(DynamicValue value) {
        dynamicParentDelegate.removeValue(value);
    }

    /**
     * Iterate the {@link DynamicValue} in the parent.
     * 
     * @see SymbolParent#iterateValues()
     */
    public Iterator<DynamicValue> iterateValues() {
        return dynamicParentDelegate.iterateValues();
    }

    /** Dispose of the parent. */
    public void dispose() {
        // Clearing started lets start() run again without tripping its assertion.
        started = false;
        initialized = false;
        dynamicParentDelegate.dispose();
    }

    // ================================================================================
    public void attachTo(GetProperty<Point> attachTo) {
        // Makes this symbol follow the given point by moving with each change of it.
        new AttachLocation(attachTo).start();
    }

    private class AttachLocation extends DerivedValue {
        private GetProperty<Point> attachTo;

        private Point orgPos;

        public AttachLocation(GetProperty<Point> attachTo) {
            super(Symbol.this, "attachLocation");
            this.attachTo = attachTo;
            // Reference point; each change is applied as a move relative to it.
            orgPos = attachTo.get();
        }

        @Override
        protected void evaluate() {
            Point pos = attachTo.get();
            if ((pos.x != orgPos.x) || (pos.y != orgPos.y)) {
                // Moves by the change since the last evaluation; e.g. from (10,10) to (15,8) gives
                // move(5, -2). move may clamp the step while orgPos still takes the full new
                // point.
                Symbol.this.move(pos.x - orgPos.x, pos.y - orgPos.y);
                orgPos.x = pos.x;
                orgPos.y = pos.y;
                repaint();
            }
        }
    }

    // ================================================================================
    /** X position. */
    private DynamicInt x;
    /** Y position. */
    private DynamicInt y;
    /** Visible? */
    private DynamicTransientBoolean visible;
    /** Is this selected? */
    private DynamicBoolean selected;
    /** Another highlite. */
    private DynamicTransientBoolean highlited;
    /** Which diagram do we belong to. */
    private transient DynamicObject<Diagram> diagram;

    /**
     * @return Get the text shown by this symbol if any.
     */
    abstract public String getText();

    /**
     * @return Get a error string to show for this symbol. {@code null} if nothing.
     */
    public String getError() {
        return null;
    }

    /**
     * Get the HTML shape of the symbol.
     * 
     * @return The HTML shape of the symbol.
     */
    public String getHTMLShape() {
        return null;
    }

    // ================================================================================
    /**
     * Where to draw ourself. The higher the more in front we are.
     * 
     * @return The depth for drawing.
     */
    public int getOrder() {
        return FRONT;
    }

    // ================================================================================
    /**
     * Set the x coordinate.
     * 
     * @param inp The new x coordinate.
     */
    public void setX(int inp) {
        x.set(inp);
    }

    /**
     * Get the x coordinate.
     * 
     * @return The x coordinate.
     */
    public int getX() {
        return x.get();
    }

    /**
     * Set the y coordinate.
     * 
     * @param inp The new y coordinate.
     */
    public void setY(int inp) {
        y.set(inp);
    }

    /**
     * Get the y coordinate.
     * 
     * @return The y coordinate.
     */
    public int getY() {
        return y.get();
    }

    /**
     * Set the coordinates.
     * 
     * @param inpX The new x coordinate.
     * @param inpY The new y coordinate.
     */
    public void setLocation(int inpX, int inpY) {
        x.set(inpX);
        y.set(inpY);
    }

    /**
     * Set the location.
     * 
     * @param p The left-upper corner position.
     */
    public void setLocation(Point p) {
        setLocation(p.x, p.y);
    }

    /**
     * Get the location as a {@link Point}.
     * 
     * @return A {@link Point} with the position.
     */
    public Point getLocation() {
        return new Point(x.get(), y.get());
    }

    /**
     * Get a callback object for getting the location.
     * 
     * @return A callback object.
     */
    public GetProperty<Point> location() {
        return new GetProperty<Point>() {
            public Point get() {
                return getLocation();
            }
        };
    }

    /**
     * Get the area of the symbol.
     * 
     * @return A {@link Rectangle} describing the area.
     */
    public Rectangle getBounds() {
        return new Rectangle(getX(), getY(), getW(), getH());
    }

    /**
     * @return Get the symbols center x coordinate.
     */
    public int getCenterX() {
        // Defaults to the left x, not the middle of the width.
        return getX();
    }

    /**
     * @return Get the symbols center y coordinate.
     */
    public int getCenterY() {
        return getY();
    }

    public Point getCenter() {
        return new Point(getCenterX(), getCenterY());
    }

    /**
     * Get the width of the symbol.
     * 
     * @return The width.
     */
    public int getW() {
        // Default size is 1 by 1 unless a subclass overrides it.
        return 1;
    }

    /**
     * Get the height of the symbol.
     * 
     * @return The height.
     */
    public int getH() {
        return 1;
    }

    // ================================================================================
    /**
     * Set the parent diagram we belong to.
     * 
     * @param inp The parent diagram.
     */
    protected void setDiagram(Diagram inp) {
        // Setting no diagram also disposes the symbol.
        diagram.set(inp);
        if (inp == null) dispose();
    }

    /**
     * @return Get the diagram we belong to.
     */
    public Diagram getDiagram() {
        return diagram.get();
    }

    /**
     * Get the diagram we belong to without starting the calculation of anything.
     * 
     * @return Get the diagram.
     */
    protected Diagram getDiagramStatic() {
        return diagram.getStatic();

    }

    /** @see SymbolParent#exists() */
    public boolean exists() {
        // Uses get() rather than getStatic(), so the diagram is read through the tracked value.
        if ((getDiagram() != null) && (getDiagram().exists())) return true;
        return false;
    }

    // ================================================================================

    /**
     * Init appearence.
     * 
     * @param view Font information.
     */
    protected void initView(FontSize view) {
        initialized = true;
    }

    /**
     * @return Is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Start calculating our values so that we update depending it. The default is to start everything.
     */
    public void start() {
        log.debug("start");
        // started is only set once the visible value first evaluates, so this catches a second
        // start only after that.
        assert !started : this + " is already started";

        new DerivedValue(this, "visible") {
            public void evaluate() {
                log.debug("visible: evaluate");
                started = true;
                setVisible(evaluateVisible());
            }
        }.start();

        // Make sure the color calculators exist before they are started below.
        initLineColor();
        initFillColor();
        initTextColor();
        initTextBgColor();
        calculateLine.start();
        calculateFill.start();
        calculateText.start();
        calculateTextBg.start();
    }

    /**
     * Called by {@link #start()} to determine the visibilty. The default is to be visible.
     * 
     * @return Should the symbol be visible or not.
     */
    protected boolean evaluateVisible() {
        return true;
    }

    /**
     * Set visibility.
     * 
     * @param inp Visibility.
     */
    public void setVisible(boolean inp) {
        if (log.isDebugEnabled()) log.debug("setVisible(" + inp + ")");

        // Mark dirty only on a real change; getStatic reads the current value without going
        // through get().
        if (inp != visible.getStatic()) makeDirty();
        visible.set(inp);
    }

    /**
     * Visibility.
     * 
     * @return The visibility.
     */
    public boolean isVisible() {
        return visible.get();
    }

    // ================================================================================
    public static Color selFill = new Color(192, 192, 192);

    /**
     * The color of the text. (Raw - do not use!)
     * 
     * @param sel Is the text selected.
     * @return A {@link Color}.
     */
    public Color textColor(boolean sel) {
        return Color.black;
    }

    /**
     * The color of the text background. (Raw - do not use!)
     * 
     * @param sel Is the text selected.
     * @return A {@link Color}.
     */
    public Color textBgColor(boolean sel) {
        // Text background defaults to the fill color.
        return fillColor(sel);
    }

    /**
     * The color of the boundary of the symbol. (Raw - do not use!)
     * 
     * @param sel Is the text selected.
     * @return A {@link Color}.
     */
    public Color lineColor(boolean sel) {
        return (sel ? Color.green : Color.black);
    }

    /**
     * The color of the fill of the symbol. (Raw - do not use!)
     * 
     * @param sel Is the text selected.
     * @return A {@link Color}.
     */
    public Color fillColor(boolean sel) {
        return (sel ? selFill : Color.white);
    }

    // ================================================================================
    private abstract class CalculateColor extends DerivedValue {
        private Color color = null;

        private Color colorSel = null;

        public CalculateColor(String name) {
            super(Symbol.this, name);
            // Starts itself on creation, so colors are computed as soon as a getter first creates
            // it.
            start();
        }

        public Color get(boolean sel) {
            return sel ? colorSel : color;
        }

        @Override
        protected final void evaluate() {
            // Only a change of the unselected color triggers a repaint; a change of the selected
            // color alone does not.
            Color old = color;
            colorSel = color(true);
            color = color(false);
            if ((old != null && !old.equals(color)) || ((old == null) && (color != null))) repaint();
        }

        protected abstract Color color(boolean sel);
    }

    private CalculateColor calculateText;

    /**
     * The color of the text of the symbol.
     * 
     * @param sel Is the text selected.
     * @return A {@link Color}.
     */
    public final Color getTextColor(boolean sel) {
        initTextColor();
        return calculateText.get(sel);
    }

    private void initTextColor() {
        if (calculateText == null) {
            calculateText = new CalculateColor("text") {
                @Override
                protected Color color(boolean sel) {
                    return Symbol.this.textColor(sel);
                }
            };
        }
    }

    private CalculateColor calculateTextBg;

    /**
     * The color of the text background of the symbol.
     * 
     * @param sel Is the text selected.
     * @return A {@link Color}.
     */
    public final Color getTextBgColor(boolean sel) {
        initTextBgColor();
        return calculateTextBg.get(sel);
    }

    private void initTextBgColor() {
        if (calculateTextBg == null) {
            calculateTextBg = new CalculateColor("textBg") {
                @Override
                protected Color color(boolean sel) {
                    return Symbol.this.textBgColor(sel);
                }
            };
        }

    }

    private CalculateColor calculateLine;

    /**
     * The color of the boundary of the symbol.
     * 
     * @param sel Is the text selected.
     * @return A {@link Color}.
     */
    public final Color getLineColor(boolean sel) {
        initLineColor();
        return calculateLine.get(sel);
    }

    private void initLineColor() {
        if (calculateLine == null) {
            calculateLine = new CalculateColor("line") {
                @Override
                protected Color color(boolean sel) {
                    // Highlighting forces a green line whether or not the symbol is selected.
                    if (isHighlited())
                        return Color.green;
                    else
                        return Symbol.this.lineColor(sel);
                }
            };
        }
    }

    private CalculateColor calculateFill;

    /**
     * The color of the fill of the symbol.
     * 
     * @param sel Is the text selected.
     * @return A {@link Color}.
     */
    public final Color getFillColor(boolean sel) {
        initFillColor();
        return calculateFill.get(sel);
    }

    private void initFillColor() {
        if (calculateFill == null) {
            calculateFill = new CalculateColor("fill") {
                @Override
                protected Color color(boolean sel) {
                    return Symbol.this.fillColor(sel);
                }
            };
        }
    }

    /**
     * Repaint the symbol.
     */
    public void repaint() {
        // Resets initialized so isInitialized reports false until initView runs again.
        initialized = false;
        Diagram dia = diagram.getStatic();
        if (dia != null) dia.repaint();
    }

    /**
     * Mark a change that makes the entire diagram dirty and repaints the diagram.
     */
    public void makeDirty() {
        // Checks the field too, since diagram may not exist yet when this is called; without a
        // diagram nothing is marked.
        if ((diagram != null) && (diagram.getStatic() != null)) {
            Diagram dia = diagram.getStatic();
            dia.setDirty(true);
            dia.repaint();
        }
    }

    /**
     * Set the selected-value.
     * 
     * @param in {@code true} if the symbol should be shown as selected.
     */
    public void setSelected(boolean in) {
        selected.set(in);
    }

    /**
     * Query if the symbol is selected.
     * 
     * @return {@code true} if it is selected.
     */
    public boolean isSelected() {
        return selected.get();
    }

    /**
     * Set the highlite-value.
     * 
     * @param b
     */
    public void setHighlited(boolean b) {
        highlited.set(b);
    }

    /**
     * Query if the symbol is highlited.
     * 
     * @return {@code true} if it is highlited.
     */
    public boolean isHighlited() {
        return highlited.get();
    }

    /**
     * Interface implemented by symbol adapting it to a TypeHandler.
     */
    protected abstract class SymbolTypeHandler implements TypeHandler {
        /**
         * A type is finished.
         */
        public void typeFinished() {
        }

        /**
         * New text was entered.
         * 
         * @param text The new text.
         * @throws NameException If the new text is not valid.
         */
        public abstract void setText(String text) throws NameException;

        /**
         * @return Return the text.
         */
        public abstract String getText();

        /**
         * @param view Font information.
         * @return The bounds of the edit text field.
         */
        public abstract Rectangle getBounds(FontSize view);

        /**
         * @param defaultFont The original font.
         * @return The new derived font.
         */
        public Font getDerivedFont(Font defaultFont) {
            return defaultFont;
        }

        /**
         * @return The background color.
         */
        public Color getBgColor() {
            return getTextBgColor(false);
        }

        /**
         * @return Get the symbol.
         */
        public Symbol getSymbol() {
            return Symbol.this;
        }
    }

    /**
     * Get a handler for typing in text inside the symbol.
     * 
     * @param px Mouse x position.
     * @param py Mouse y position.
     * @return The type handler or {@code null} if nothing.
     */
    public TypeHandler typeAt(int px, int py) {
        return null;
    }

    // ================================================================================
    /**
     * Move to new position.
     * 
     * @param inpx Where to move x position.
     * @param inpy Where to move y position.
     */
    public void moveTo(int inpx, int inpy) {
        setX(inpx);
        setY(inpy);
        repaint();
    }

    /**
     * Move the position by the given amount.
     * 
     * @param dx Where to move x position.
     * @param dy Where to move y position.
     */
    public void move(int dx, int dy) {
        // Static reads avoid going through get(); the diagram may adjust the new position using
        // the symbol's size.
        int px = x.getStatic() + dx;
        int py = y.getStatic() + dy;
        Diagram dia = diagram.getStatic();
        if (dia != null) {
            px = dia.moveSymbolX(px, getW());
            py = dia.moveSymbolY(py, getH());
        }
        moveTo(px, py);
    }

    /**
     * Draw the symbol.
     * 
     * @param painter What to paint with.
     */
    public abstract void draw(DiagramView painter);

    /**
     * Draw into the relation layer.
     * 
     * @param painter What to paint with.
     */
    public void drawDepth(DiagramView painter) {
    }

    /**
     * Are we at the given position?
     * 
     * @param px x position.
     * @param py y position.
     * @return True if we are at the given position.
     */
    public abstract boolean isAt(int px, int py);

    /**
     * Get the x position given the relative position. The default is to return the x coordinate.
     * 
     * @param atX Relative x position.
     * @return An absolute position.
     */
    protected int getConnectX(float atX) {
        // The default ignores atX and returns the left x.
        return getX();
    }

    /**
     * Get the y position given the relative position. The default is to return the y coordinate.
     * 
     * @param atY Relative y position.
     * @return An absolute position.
     */
    protected int getConnectY(float atY) {
        return getY();
    }

}
