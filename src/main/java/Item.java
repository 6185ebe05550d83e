/** An item lying on a map (spawnUnits): its id and kind. */
public class Item {
    public int id;
    public int type;

    public Item(int id, int type, Object owner) {
        this.id = id;
        this.type = type;
    }
}
