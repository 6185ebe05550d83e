/** An item lying on a map (spawnItems): its id, kind and place in map pixels. */
public class Item {
    public int id;
    public int type;
    public int posX, posY;

    public Item(int id, int type, int posX, int posY) {
        this.id = id;
        this.type = type;
        this.posX = posX;
        this.posY = posY;
    }
}
