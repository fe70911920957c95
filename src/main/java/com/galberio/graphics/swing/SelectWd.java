/*
 * Modal selection dialogs built on JOptionPane, each showing a label over a scrolling list of
 * names with OK and Cancel. selectString returns the chosen index or -1. The selectObjectName
 * overloads map that index back into a parallel array or list of objects.
 * selectMultipleObjectNames does the same for several indices.
 */
package com.galberio.graphics.swing;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

class SelectWd {

	public static Object selectObjectName(Component parent, String title, String message, Object[] objects, String[] objectNames) {
      int selectedIndex = selectString(parent, title, message, objectNames);
      // The index picked among the names selects the object at the same position; the -1 from a
      // cancel maps to null.
      return selectedIndex>=0 ? objects[selectedIndex] : null;
	}

	public static Object selectObjectName(Component parent, String title, String message, List objects, String[] objectNames) {
      int selectedIndex = selectString(parent, title, message, objectNames);
      return selectedIndex>=0 ? objects.get(selectedIndex) : null;
	}

	/**
	 * Shows at most six rows before scrolling and preselects the first entry, so an immediate OK
	 * yields 0. Returning an index lets duplicate names be told apart by position.
	 */
	public static int selectString(Component parent, String title, String message, String[] strings) {
        // String is not work with names not unique
      JList list = new JList(strings);
      list.setVisibleRowCount(Math.min(strings.length, 6)); 
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
      if (strings.length >= 0) 
         list.setSelectedIndex(0);  
      JComponent[] content = { new JLabel( message ), new JScrollPane( list) };
      int answer = JOptionPane.showConfirmDialog( parent, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE); 
      if (answer == JOptionPane.OK_OPTION) 
         return list.getSelectedIndex(); 
      else  
         return -1;  
	}

	/**
	 * Preselects initialSelection, or the first entry when it is null. OK returns the objects at
	 * the selected positions in ascending index order; Cancel or closing the dialog returns an
	 * empty array.
	 */
	public static Object[] selectMultipleObjectNames(Component parent, String title, String message, Object[] objects, String[] objectNames, int[] initialSelection) {
        // String is not work with names not unique
      JList list = new JList(objectNames);
      list.setVisibleRowCount(Math.min(objectNames.length, 6)); 
      list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); 
      if(initialSelection!=null) {
    	  list.setSelectedIndices(initialSelection);  
      } else {
    	  list.setSelectedIndex(0);  
      }
      JComponent[] content = { new JLabel( message ), new JScrollPane( list) };
      int answer = JOptionPane.showConfirmDialog( parent, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE); 
      if (answer == JOptionPane.OK_OPTION) {
    	  int[] selection = list.getSelectedIndices();
    	  Object[] ret = new Object[selection.length]; 
    	  for(int i=0; i<selection.length; i++) {
    		  ret[i] = objects[selection[i]];
    	  }
    	  return ret;
      } else  
         return new Object[0];
	}

}
