/**
 * The rewards of one chest, by the list id the chest names: rows {GameData.rewardTable row,
 * amount}, one slot and one line of the reward screen each.
 */
public class RewardList {
    static final int[][][] lists = {{{0, 2}, {1, 2}}};
    public int[][] rewards;
    public int[] slots;
    public String[] texts;

    public RewardList(int id) {
        rewards = lists[id];
        slots = new int[rewards.length];
        texts = new String[rewards.length];
        for (int i = 0; i < rewards.length; i++) {
            int[] row = GameData.rewardTable[rewards[i][0]];
            int amount = rewards[i][1];
            if (row[0] == 0) {
                texts[i] = "得到" + amount * (row[1] == 0 ? 50 : 100) + "钱";
            } else if (row[0] == 1) {
                texts[i] = "得到" + amount + "个" + new CountReward(row[1], amount).name;
            } else if (row[0] == 2) {
                texts[i] = "得到" + amount + "个" + new EquipReward(row[1], amount).name;
            } else {
                texts[i] = "得到" + amount + "点技能点";
            }
        }
    }
}
