package cz.melletro.flowerchecker;

/**
 * A single refresh() callback that takes no arguments and returns nothing.
 */
interface Refreshable {
	void refresh();
}
