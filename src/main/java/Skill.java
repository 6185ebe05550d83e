/** A hero's skill, by id 0..19 (five a hero, the fifth the final one). */
public class Skill {
    /** The skill id, which picks its text in ItemCatalog. */
    public int name;
    /** Its power in percent. */
    public int value;
    public int level;

    public Skill(int id) {
        name = id;
        value = ItemCatalog.weaponStats[id][4];
    }
}
