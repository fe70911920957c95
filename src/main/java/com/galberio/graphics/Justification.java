package com.galberio.graphics;

/** Interface for alignment of text within a rectangle.
 * Use the constants of this interface; you never need to
 * create a Justification.
 */
public interface Justification {
   /** Returns x-coordinate of the left-most pixel that should be filled. */
   public int justify(int left, int right, int textWidth);

   /** Returns a one-word description of the class, for debug purposes. */
   public String name();

   /** Left justifier. */
   public static final Justification LEFT = new JustifyLeft();

   /** Right justifier. */
   public static final Justification RIGHT = new JustifyRight();

   /** Center justifier. */
   public static final Justification CENTER = new JustifyCenter();

}
