package com.galberio.graphics;

/** Center justifier. */
public class JustifyCenter implements Justification {
   /** Centers a string. */
   public int justify(int left, int right, int textWidth) {
      // Example: left 0, right 100 and width 40 give 30; integer division truncates odd
      // remainders.
      return (left + right - textWidth) / 2;
   }

   /** @return the word "CENTER" */
   public String name() { return "CENTER"; }
}
