package cz.melletro.flowerchecker;

interface ItemSource {
    public int getSize();

    public String getName2();

    public void update(int i, String name1, String name2);

    public void reload();
}
