/** A hero's skill, by id 0..19 (five a hero, the fifth the final one). */
public class Skill {
    /** The skill id, which picks its text in ItemCatalog. */
    public int id;
    /** Its power in percent. */
    public int power;
    public int level;

    public Skill(int id) {
        this.id = id;
        power = ItemCatalog.skillStats[id][4];
    }
}
