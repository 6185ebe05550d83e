/** A piece of equipment by id 0..71: nine each of body, shoes, pendant, ring and four weapon kinds. */
public class Equipment {
    static final String[] groups = {"布衣", "草鞋", "玉佩", "戒指", "铁爪", "短刀", "长枪", "飞镖"};
    public int id;
    public String name;

    public Equipment(int id) {
        this.id = id;
        name = groups[id / 9] + (id % 9 + 1) + "型";
    }
}
