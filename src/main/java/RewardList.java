/**
 * The rewards of one chest: rows {GameData.rewardTable row, amount}, and the line the reward
 * screen shows for each.
 */
public class RewardList {
    /** Reward rows of every chest list, by the list id a chest names. */
    static final int[][][] lists = {{{1, 3}, {2, 2}}, {{0, 4}, {5, 1}}};
    public int[][] rewards;
    public String[] texts;
    /** One slot per reward; the screen ends after the last. */
    public int[] slots;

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
                texts[i] = "得到" + amount + "个" + new Equipment(row[1]).name;
            } else {
                texts[i] = "得到" + amount + "点技能点";
            }
        }
    }
}
