/** count items of one id, with the item's name and kind. */
public class CountReward {
    static final String[] names = {"金疮药", "回春散", "九转丹", "天王丹", "大还丹", "清心露", "凝神丹", "醒神丹", "聚气丹", "回元丹",
        "还魂丹", "续命丹", "九转还魂丹"};
    public int itemId;
    public int count;
    public String name;
    public int type;

    public CountReward(int id, int count) {
        itemId = id;
        this.count = count;
        name = id < names.length ? names[id] : "宝物";
        type = id < names.length ? id / 5 : 5;
    }
}
