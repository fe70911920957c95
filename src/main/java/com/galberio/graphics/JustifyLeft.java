package com.galberio.graphics;

/** Left justifier. */
public class JustifyLeft implements Justification {
   /** Left-justifies a string. */
   public int justify(int left, int right, int textWidth) {
      // Takes the minimum so that reversed bounds still work; the text width is ignored.
      return Math.min(left, right);
   }

   /** @return the word "LEFT" */
   public String name() { return "LEFT"; }
}
