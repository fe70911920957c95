/*
 * Right-aligns text against the larger bound; left 10, right 110, width 30 gives 80.
 */
package com.galberio.graphics;

/** Right justifier. */
public class JustifyRight implements Justification {
   /** Right-justify the string. */
   public int justify(int left, int right, int textWidth) {
      return Math.max(left, right) - textWidth;
   }

   public String name() { return "RIGHT"; }
}
