/**
 * One task, rebuilt from its saved state and amount: who gives it (NPC kind giverKind on map
 * giverMap), what it asks (type, targetId, targetLevel), and the line its NPC says in this state.
 * state is 0 offered, 1 taken, 2 done; amount is the progress (money, kills, items held or a
 * skill level).
 */
public class LevelSpec {
    /** 0 money, 1 kills, 2 items, 3 skill level, 5 find someone on map targetId, 6 other. */
    public int type;
    public int targetId, targetLevel, giverMap, giverKind;
    public int amount;
    public int taskIndex, state;
    /** The state a finished task has; a script step can set it at once. */
    public int target = 2;
    public boolean done, locked, isBoss;
    /** Rows {kind, id, amount} a script step grants, and the script run when the task's battle is won. */
    public int[][] rewards, eventTable;
    public String text;

    public LevelSpec(int index, int state, int amount) {
        int[] row = TaskScripts.tasks[index];
        type = row[0];
        giverMap = row[1];
        giverKind = row[2];
        targetId = row[3];
        targetLevel = row[4];
        isBoss = row[5] == 1;
        this.amount = amount;
        taskIndex = index;
        this.state = state;
        locked = state == 0;
        done = state == target;
        text = TaskScripts.lines[taskIndex][state];
        rewards = TaskScripts.rewards[index];
    }
}
