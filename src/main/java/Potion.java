/** An item of the bag by id: 0..4 heal, 5..9 restore mana, 10..12 revive, 13..19 story items. */
public class Potion {
    public int id;
    public int recoverHealthPercent;
    public int recoverManaPercent;
    /** How many the bag holds. */
    public int amount;

    public Potion(int id) {
        this.id = id;
        recoverHealthPercent = id < 5 ? 30 + id % 5 * 15 : id >= 10 && id <= 12 ? 50 : 0;
        recoverManaPercent = id >= 5 && id < 10 ? 30 + id % 5 * 15 : 0;
    }
}
