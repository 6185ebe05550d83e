/** The reward rows of the loaded stages and the reward objects buildStageData makes of them. */
public class StageData {
    /** Rows {equipment id, -, count}. */
    public int[][] entries;
    /** Rows {item id, count}. */
    public int[][] rewardRows;
    public int[] rewardCounts;
    public EquipReward[] equipRewards;
    public CountReward[] countRewards, basicRewards, typeSevenRewards, typeSixRewards, typeFiveRewards;
}
