package com.galberio.graphics;

/**
 * What side of a rectangle-like a symbol connects on.
 */
public enum SideOfRect {
    /** The side is unimportant and the connection is free (not connected). */
    FREE,

    /** The side we connect to is above. */
    ABOVE,

    /** The side we connect to is below. */
    BELOW,

    /** The side we connect to is to the left. */
    LEFT,

    /** The side we connect to is to the right. */
    RIGHT,

    /** Both sides are connected. */
    ALL
}
