package com.zallanix.imagecleaner.ui.views;

/**
 * Listener for SwipeListView
 */
public interface SwipeListViewListener {

	/**
	 * Called when an item starts to close
	 * @param position
	 *      position of the item
	 * @param right
	 *      true if moving to the right
	 */
    void onStartClose(int position, boolean right);

	/**
	 * Called when an item starts to open
	 * @param position
	 *      position of the item
	 * @param action
	 *      swipe action
	 * @param right
	 *      true if opening to the right
	 */
    void onStartOpen(int position, int action, boolean right);

	/**
	 * Called when the item is closed after swiped
	 * @param position
	 *      position of the closed item
	 * @param fromRight
	 *      true if closed from the right
	 */
	void onClosed(int position, boolean fromRight);

	/**
	 * Called when the item is opened after swiped
	 * @param position
	 *          position of the opened item
	 * @param toRight
	 *          true if opened to the right
	 */
	void onOpened(int position, boolean toRight);

	/**
	 * Called when the list changed
	 */
	void onListChanged();

	/**
	 * Called while user is moving the listItem
	 * @param position
	 *          position of the moving item
	 * @param x
	 *          distance the item has moved
	 */
	void onMove(int position, float x);

	/**
	 * Called when the choice state of an item changes
	 * @param position
	 *          position of the item
	 * @param selected
	 *          whether the item is selected
	 */
	void onChoiceChanged(int position, boolean selected);

	/**
	 * Called when the user starts a choice
	 */
	void onChoiceStarted();

	/**
	 * Called when the user ends a choice
	 */
	void onChoiceEnded();

	/**
	 * Called when the user reaches the first item
	 */
	void onFirstListItem();

	/**
	 * Called when the user reaches the last item
	 */
	void onLastListItem();

	/**
	 * Called when items are dismissed
	 * @param reverseSortedPositions
	 *          positions of the dismissed items, in reverse order
	 */
	void onDismiss(int[] reverseSortedPositions);

	/**
	 * Called when the user chooses a swipe mode
	 * @param mode
	 *          current swipe mode
	 * @return swipe mode to use
	 */
	int onChangeSwipeMode(int mode);

    /**
     * Receives only the position of the item whose front view was clicked, with no direction or
     * action argument.
     */
    void onClickFrontView(int position);

    /**
     * Same contract as onClickFrontView, for a click on the item's back view.
     */
    void onClickBackView(int position);
}
