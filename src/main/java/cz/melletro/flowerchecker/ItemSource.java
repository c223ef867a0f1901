/*
 * Declares a credit source: points, user token, purchase handling and credit display.
 */
package cz.melletro.flowerchecker;

interface ItemSource {
    public int getPoints();

    public String getUserToken();

    public void buyCredits(int credits, String purchaseToken, String productId);

    public void showCredits();
}
