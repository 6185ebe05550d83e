/** The task table: one row per task and the lines its NPC says when offered, taken and done. */
public final class TaskScripts {
    /** {type, giver map, giver NPC kind, target id, target level or count, 1 for a boss task}. */
    static final int[][] tasks = {{2, 2, 6, 1, 2, 0}};
    /** Per task the rows {kind, id, amount} its script steps grant: 0 money, 1 experience, 2 item, 3 equipment. */
    static final int[][][] rewards = {{{0, 0, 200}}};
    static final String[][] lines = {{"家里的回春散用完了，能帮娘找两包来吗？", "回春散找到了吗？院子里的旧箱子翻过没有？", "两包回春散，正好！好孩子。"}};
}
