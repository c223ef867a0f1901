package cz.melletro.flowerchecker;

/**
 * A single contactSupport() callback that takes no arguments and returns nothing.
 */
interface Refreshable {
	void contactSupport();
}
