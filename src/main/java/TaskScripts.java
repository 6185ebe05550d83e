/** The task table: per task its row, its rewards and its lines (offer, reminder, thanks). */
public final class TaskScripts {
    /** {type, giver map, giver NPC kind, target id, target NPC kind or item, goal}. */
    static final int[][] tasks = {{2, 0, 10, 0, 0, 2}};
    /** Rows {kind, id, amount}: 0 money, 1 experience, 2 item, 3 equipment. */
    static final int[][][] rewards = {{{0, 0, 200}, {2, 1, 2}}};
    static final String[][] lines = {{"能帮我找两瓶金疮药来吗？", "金疮药还没找齐吗？", "多谢少侠！"}};
}
