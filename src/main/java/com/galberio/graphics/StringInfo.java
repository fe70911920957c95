package com.galberio.graphics;

import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

/**
 * Information about a string in a Class or Instance.
 */
public class StringInfo {
    /**
     * Shared by every instance and keyed by the stored string; entries are never removed, so each
     * distinct color string is parsed once per run.
     */
    private static HashMap<String, Color> colorCache = new HashMap<String, Color>();

    /** The string itself. */
    private String string;

    public void setString(String s) {
        string = s;
    }

    public String getString() {
        return string;
    }

    /** UML property: A line below the text. */
    public static final String UNDERLINE = "underline";
    /** UML property: The color of the text. */
    public static final String TEXT_COLOR = "text-color";
    /** UML property: The background color of the text. */
    public static final String BG_COLOR = "background-color";
    /** UML property: The border color of the text. */
    public static final String BORDER_COLOR = "border-color";
    /** UML property: Use bold font. */
    public static final String BOLD = "bold";
    /** UML property: Use italic font. */
    public static final String ITALIC = "italic";

    public static final String JUSTIFY = "justification";

    /**
     * Sets the order in which marshal writes and unmarshal reads the attributes. Keys must cover
     * MIN to MAX without gaps, and a property missing from this map is neither saved nor loaded.
     */
    private static HashMap<Integer, String> IX_TO_NAME = new HashMap<Integer, String>();
    static {
        IX_TO_NAME.put(1, "underline");
        IX_TO_NAME.put(2, "text-color");
        IX_TO_NAME.put(5, "background-color");
        IX_TO_NAME.put(3, "bold");
        IX_TO_NAME.put(4, "justification");
        IX_TO_NAME.put(6, "italic");
        IX_TO_NAME.put(7, "border-color");
    }
    /**
     * Loop bounds over IX_TO_NAME; adding a property means adding a key and raising MAX.
     */
    private static final int MIN = 1;
    private static final int MAX = 7;

    /** The different properties set. */
    private Properties propertyValues = null;

    /**
     * Constructor.
     */
    public StringInfo() {
    }

    /**
     * Constructor.
     * 
     * @param string The text of the string.
     */
    public StringInfo(String string) {
        this.string = string;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return string;
    }

    /**
     * Set a boolean property.
     * 
     * @param prop The name of the property.
     * @param value The value to set.
     */
    public void setProperty(String prop, boolean value) {
        // false removes the property instead of storing "false"; getPropertyBoolean treats a
        // missing value as false.
        if (value)
            setPropertyValue(prop, "true");
        else
            setPropertyValue(prop, null);
    }

    /**
     * Set any property.
     * 
     * @param prop The name of the property.
     * @param val The value to set. null to remove.
     */
    public void setPropertyValue(String prop, String val) {
        // The map is created only when a value is stored, so a null propertyValues means no
        // properties; removing from a missing map does nothing.
        if (val != null) {
            if (propertyValues == null) propertyValues = new Properties();
            propertyValues.put(prop, val);
        } else if (propertyValues != null) propertyValues.remove(prop);
    }

    /**
     * Set a color property.
     * 
     * @param prop The name of the property.
     * @param value The value to set. null to remove.
     */
    public void setPropertyColor(String prop, Color value) {
        String s = null;
        if (value != null) {
            // Opaque colors omit alpha: opaque red is stored as "255,0,0" and half-transparent red
            // as "255,0,0,128".
            if (value.getAlpha() == 255)
                s = value.getRed() + "," + value.getGreen() + "," + value.getBlue();
            else
                s = value.getRed() + "," + value.getGreen() + "," + value.getBlue() + "," + value.getAlpha();
        }
        setPropertyValue(prop, s);
    }

    /**
     * Get the value of a color property.
     * 
     * @param prop The name of the property (eg. {@link #TEXT_COLOR}).
     * @return The property value. {@code null} if not set.
     */
    public Color getPropertyColor(String prop) {
        String value = getPropertyValue(prop);
        if (value == null) return null;
        Color color = colorCache.get(value);
        if (color != null) return color;
        // Fewer than three parts throws ArrayIndexOutOfBoundsException, non-numeric parts throw
        // NumberFormatException, and parts beyond the fourth are ignored.
        String[] rgb = value.split(",");
        if (rgb.length == 3)
            color = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
        else
            color = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), Integer
                    .parseInt(rgb[3]));
        colorCache.put(value, color);
        return color;
    }

    /**
     * Set the justification property.
     * 
     * @param value The value to set. null to remove.
     */
    public void setJustification(Justification value) {
        String s = null;
        if (value != null) s = value.name();
        setPropertyValue(StringInfo.JUSTIFY, s);
    }

    /**
     * Get the value of the justification property.
     * 
     * @return The property value. {@code null} if not set.
     */
    public Justification getJustification() {
        String value = getPropertyValue(StringInfo.JUSTIFY);
        if (value == null) return null;
        // Matches the names written by setJustification; "RIGH" is also read as RIGHT, and any
        // other value throws.
        if (value.equals("LEFT"))
            return Justification.LEFT;
        else if (value.equals("RIGH") || value.equals("RIGHT"))
            return Justification.RIGHT;
        else if (value.equals("CENTER")) return Justification.CENTER;
        throw new IllegalStateException("Cannot convert from: " + value);
    }

    /**
     * Get the value of any type of property.
     * 
     * @param prop The name of the property (eg. {@link #UNDERLINE}).
     * @return The property value. {@code null} if not set.
     */
    public String getPropertyValue(String prop) {
        if (propertyValues == null) return null;
        return (String) propertyValues.get(prop);
    }

    /**
     * Get the value of a boolean property.
     * 
     * @param prop The name of the property (eg. {@link #UNDERLINE}).
     * @return The property value. {@code false} if not set.
     */
    public boolean getPropertyBoolean(String prop) {
        String value = getPropertyValue(prop);
        return "true".equals(value);
    }

    /**
     * Converter to and from XML.
     */
    public static class XStreamConverter implements Converter {
        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        public boolean canConvert(Class clazz) {
            if (clazz == StringInfo.class) return true;
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public final void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            StringInfo org = (StringInfo) value;
            XStreamWriter out = new XStreamWriter(writer, context);
            out.setValue(org.string);
            // The text is written as the element value and each set property as an attribute named
            // after it.
            if (org.propertyValues != null) for (int i = MIN; i <= MAX; i++) {
                String prop = IX_TO_NAME.get(i);
                Object v = org.propertyValues.get(prop);
                if (v == null) continue;
                out.addAttribute(prop, (String) v);
            }
        }

        /**
         * {@inheritDoc}
         */
        public final Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            StringInfo dup = new StringInfo();
            XStreamReader in = new XStreamReader(reader, context);
            dup.string = in.getValue();
            for (int i = MIN; i <= MAX; i++) {
                String prop = IX_TO_NAME.get(i);
                String value = in.getAttribute(prop);
                if (value != null) {
                    // Created only when an attribute is present, keeping propertyValues null for a
                    // string with no properties.
                    if (dup.propertyValues == null) dup.propertyValues = new Properties();
                    dup.propertyValues.put(prop, value);
                }
            }
            return dup;
        }
    }// class
}
