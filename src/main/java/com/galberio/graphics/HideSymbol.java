package com.galberio.graphics;

import com.galberio.data.Command;

/** 
 * Command for hiding a Symbol.
 * 
 */
public class HideSymbol implements Command {
   protected Diagram diagram;
   
   protected Symbol theSymbol;

  /** Create the command for the Diagram and Symbol.
    * @param d the Diagram
    * @param sym the symbol to hide
    */
   public HideSymbol(Diagram d, Symbol sym) {
      diagram = d;
		theSymbol = sym;
   }
   
   /**
    * Hides the symbol and repaints the diagram.
    */
   public void doIt() {
      // The symbol is hidden, not removed, so undoIt can show it again.
      diagram.hide(theSymbol);
      diagram.repaint();
   }

   /**
    * Shows the symbol again.
    */
   public void undoIt() {
		diagram.show(theSymbol);      
      diagram.repaint();
   }
   
   /**
    * @return the text "hide".
    */
   public String getText() {
      // The command's text.
      return "hide";
   }
}
