/*
 * Implementers return a string resource id naming their screen's title.
 */
package cz.melletro.flowerchecker;

interface Titled {
	int getTitle();
}
