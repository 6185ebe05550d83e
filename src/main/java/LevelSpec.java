/**
 * One task: who gives it (map refId, NPC kind refLevel), what it asks (type and target), its
 * progress (amount) and its lines. state is 0 not taken, 1 running, 2 done.
 */
public class LevelSpec {
    /** 0 money, 1 kills, 2 items, 3 skill level, 5 find someone, 6 other. */
    public int type;
    public int targetId, targetLevel, refId, refLevel;
    public int amount, goal, goalMap, progress;
    public int scriptId, count;
    public boolean done, completed, cleared, locked, isBoss;
    public int[][] rewards, eventTable;
    public String text;

    public LevelSpec(int index, int state, int amount) {
        int[] row = TaskScripts.tasks[index];
        type = row[0];
        refId = row[1];
        refLevel = row[2];
        targetId = row[3];
        targetLevel = row[4];
        goal = row[5];
        goalMap = targetId;
        this.amount = amount;
        progress = amount;
        scriptId = index;
        locked = state == 0;
        done = completed = cleared = state == 2;
        rewards = TaskScripts.rewards[index];
        text = TaskScripts.lines[index][state < 2 ? state : 2];
    }
}
