/** count pieces of one equipment id, with its name. */
public class EquipReward {
    public int equipId;
    public int count;
    public String name;

    public EquipReward(int id, int count) {
        equipId = id;
        this.count = count;
        name = new Equipment(id).name;
    }
}
