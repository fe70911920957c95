package com.galberio.data;

/**
 * A symbol that shows data.
 */
public interface DataView {
	/**
	 * @return The data shown.
	 */
	Object[] getData();

	/**
	 * @return The data of the selected part of the view, {@code null} if none.
	 */
	Object getSelectedData();
}
