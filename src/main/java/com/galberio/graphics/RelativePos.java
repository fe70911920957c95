package com.galberio.graphics;

import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicPoint;
import com.galberio.dynamic.DynamicValue;
import com.galberio.util.CallStack;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Point;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A position stored as an offset p plus, on each axis, a contribution from the connected symbol;
 * getX() is p.x plus transX(), and with nothing connected the offset is the absolute coordinate.
 */
public class RelativePos implements SymbolParent {
    private static final Logger log = Logger.getLogger(RelativePos.class); 

    private static CallStack callStack = new CallStack();

    /** Delegate to handle adding/removing dynamic values. */
    private DynamicParentImpl delegate = new DynamicParentImpl();

    /** The parent symbol. */
    private Symbol parent;

    /** The reference symbol that this is relative to on the x axis. */
    private DynamicSymbolRef<Symbol> connectedX = new DynamicSymbolRef<Symbol>(this, "connectX");
    /** The reference symbol that this is relative to on the y axis. */
    private DynamicSymbolRef<Symbol> connectedY = new DynamicSymbolRef<Symbol>(this, "connectY");

    /** Where relative to this symbol this connects to the other for the X direction. */
    private float atX = 0F;
    /** Where relative to this symbol this connects to the other for the Y direction. */
    private float atY = 0F;

    /** The position relative to the referenced symbols. */
    private DynamicPoint p = new DynamicPoint(this, "relativePos");

    /**
     * Leaves parent null; the XML converter uses this and setParent must be called before
     * getDiagram or exists.
     */
    public RelativePos() {
    }

    /**
     * Set the position relative to a symbol (or {@code null} if not connected to anything).
     * 
     * @param parent The parent symbol.
     * @param px The x position.
     * @param py The y position.
     * @param connectedTo The connected symbol (or {@code null} if not connected on either side).
     */
    public RelativePos(Symbol parent, int px, int py, Symbol connectedTo) {
        // Nothing is connected yet, so px and py act as absolute coordinates, and connectTo keeps
        // that absolute position while converting it to an offset.
        this(parent, px, py);
        connectTo(connectedTo);
    }

    /**
     * Set the position relative to a symbol and with no opinion on what it is connected to.
     * 
     * @param parent The parent symbol.
     * @param px The x position.
     * @param py The y position.
     */
    public RelativePos(Symbol parent, int px, int py) {
        setParent(parent);
        p.set(px, py);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Shows the raw offset, not the absolute position from getX and getY.
        return "RelativePos(" + p.getStatic().x + "," + p.getStatic().y + ")";
    }

    /**
     * Get the diagram we belong to.
     * 
     * @return The diagram.
     */
    public Diagram getDiagram() {
        // Requires a parent; it is null after unmarshalling until setParent is called.
        return parent.getDiagram();
    }

    /** @see SymbolParent#exists() */
    public boolean exists() {
        return parent.exists();
    }

    /**
     * Return the x value of the relative position including the contribution from what is connected on that side.
     * 
     * @return The absolute x coordinate.
     */
    public int getX() {
        return p.getX() + transX();
    }

    /**
     * Return the y value of the relative position including the contribution from what is connected on that side.
     * 
     * @return The absolute y coordinate.
     */
    public int getY() {
        return p.getY() + transY();
    }

    /**
     * Return the absolute position.
     * 
     * @return the absolute position.
     * @see #getX()
     * @see #getY()
     */
    public Point getPos() {
        return new Point(getX(), getY());
    }

    /**
     * This is the raw value of the relative position relative to the position that did not include the contribution from what is connected to.
     * 
     * @return The {@link Point} containing the coordinates.
     */
    public Point getLocation() {
        return p.get();
    }

    /**
     * Return the contribution from what is connected on the x axis.
     * 
     * @return connection x value.
     */
    private int transX() {
        Symbol connectedToX = connectedToX();
        if (connectedToX == null) return 0;
        // Only a RectSymbol gets atX computed in connect; for other symbols atX keeps whatever
        // value it had.
        return connectedToX.getConnectX(atX);
    }

    /**
     * Return the contribution from what is connected on the y axis.
     * 
     * @return connection y value.
     */
    private int transY() {
        Symbol connectedToY = connectedToY();
        if (connectedToY == null) return 0;
        return connectedToY.getConnectY(atY);
    }

    /**
     * Get the symbol connected on the x axis.
     * 
     * @return X axis symbol (or {@code null} if nothing).
     */
    private Symbol connectedToX() {
        return (connectedX != null) ? connectedX.get() : null;
    }

    /**
     * Get the symbol connected on the y axis.
     * 
     * @return Y axis symbol (or {@code null} if nothing).
     */
    private Symbol connectedToY() {
        return (connectedY != null) ? connectedY.get() : null;
    }

    /**
     * Move the relative position by the given amounts.
     * 
     * @param dx The movement to add to the relative x position.
     * @param dy The movement to add to the relative y position.
     */
    public void move(int dx, int dy) {
        p.translate(dx, dy);
    }

    /**
     * Move to an absolute position.
     * 
     * @param inpx The absolute x position.
     * @param inpy The absolute y position.
     */
    public void moveTo(int inpx, int inpy) {
        // Set the raw offset to the target, then subtract the connection contributions so getX()
        // returns inpx; e.g. with transX() of 40, moveTo(100, y) stores 60.
        p.move(inpx, inpy);
        p.translate(-transX(), -transY());
    }

    /**
     * Connect to the given symbol on all sides.
     * 
     * @see #connectTo(Symbol, SideOfRect)
     */
    public void connectTo(Symbol sym) {
        connectTo(sym, SideOfRect.ALL);
    }

    /**
     * Connect to the given symbol without changing the absolute position.
     * 
     * @param sym The new symbol to connect to for this side of the symbol.
     * @param edge The side of the rectangle to connect to. See {@link SideOfRect} for choice of choices.
     */
    public void connectTo(Symbol sym, SideOfRect edge) {
        // Only the parent is rejected; null is allowed and disconnects both axes.
        if ((sym == this.parent)) throw new IllegalArgumentException("Cannot connect to its parent");
        int x0 = getX();
        int y0 = getY();
        // Fold the current contributions into p so it holds the absolute position before both
        // connections are cleared.
        p.translate(transX(), transY());
        connectedX.set(null);
        connectedY.set(null);
        connect(sym, edge);
        // connect should leave the absolute position unchanged; any difference is only logged.
        if ((x0 != getX()) || (y0 != getY())) log.warn("connectTo(Symbol,edge): moved");
    }

    /**
     * Connect to the given symbol on the given edge without changing the absolute position.
     * 
     * @param sym The symbol to connect to. If {@code null} then disconnect all.
     * @param edge What edge to connect to on the symbol. If {@code null} then disconnect all edges.
     */
    private void connect(Symbol sym, SideOfRect edge) {
        // Make p absolute again; after connectTo has cleared both connections this adds zero.
        p.translate(transX(), transY());
        // A null symbol connects neither axis, so both stay cleared.
        if (sym == null) edge = SideOfRect.FREE;
        // ABOVE and BELOW tie the x axis to the symbol, LEFT and RIGHT the y axis, and ALL ties
        // both.
        if ((edge == SideOfRect.ABOVE) || (edge == SideOfRect.BELOW) || (edge == SideOfRect.ALL)) {
            connectedX.set(sym);
            if (sym instanceof RectSymbol) {
                RectSymbol rect = (RectSymbol) sym;
                // atX is derived from the absolute x, because p holds absolute coordinates at this
                // point.
                atX = rect.getConnectedAtX(p.getX());
            }
        }
        if ((edge == SideOfRect.LEFT) || (edge == SideOfRect.RIGHT) || (edge == SideOfRect.ALL)) {
            connectedY.set(sym);
            if (sym instanceof RectSymbol) {
                RectSymbol rect = (RectSymbol) sym;
                atY = rect.getConnectedAtY(p.getY());
            }
        }
        // Convert back to an offset from the new connections so the absolute position stays where
        // it was.
        p.translate(-transX(), -transY());
    }

    /**
     * Converter to/from XML.
     */
    public static class XStreamConverter implements Converter {
        /** {@inheritDoc} */
        @SuppressWarnings("unchecked")
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            RelativePos org = (RelativePos) source;
            XStreamWriter out = new XStreamWriter(writer, context);
            // Written in the same order that unmarshal reads them.
            out.write(org.connectedX);
            out.write(org.connectedY);
            org.p.marshal(out);
            // The 0F default matches the field's initial value and the default passed to
            // readFloat.
            out.writeFloat("atX", org.atX, 0F);
            out.writeFloat("atY", org.atY, 0F);
        }

        /** {@inheritDoc} */
        @SuppressWarnings("unchecked")
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            RelativePos dup = new RelativePos();
            XStreamReader in = new XStreamReader(reader, context);
            // The owner must call setParent after reading; until then getDiagram and exists fail.
            dup.parent = null; // parent not set yet
            in.read(dup.connectedX);
            in.read(dup.connectedY);
            dup.p.unmarshal(in);
            dup.atX = in.readFloat("atX", 0F);
            dup.atY = in.readFloat("atY", 0F);
            return dup;
        }

        @SuppressWarnings("unchecked")
        public boolean canConvert(Class type) {
            if (type == RelativePos.class) return true;
            return false;
        }
    }

    // ================================================================================
    /**
     * Set the parent we belong to. Used when unmarshalling.
     * 
     * @param parent
     */
    public void setParent(Symbol parent) {
        this.parent = parent;
        delegate.setParent(parent);
    }

    /** @see SymbolParent#getDynamicParent() */
    public DynamicParent getDynamicParent() {
        // Returns the parent symbol itself, not the delegate.
        return parent;
    }

    /** @see SymbolParent#addValue(DynamicValue) */
    public void addValue(DynamicValue value) {
        delegate.addValue(value);
    }

    /** @see SymbolParent#dispose() */
    public void dispose() {
        delegate.dispose();
    }

    /** @see SymbolParent#iterateValues() */
    public Iterator<DynamicValue> iterateValues() {
        return delegate.iterateValues();
    }

    /** @see SymbolParent#removeValue(DynamicValue) */
    public void removeValue(DynamicValue value) {
        delegate.removeValue(value);
    }
}
