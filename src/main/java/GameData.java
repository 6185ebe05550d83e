/**
 * The state of one game: the party, its money, bag and equipment, and the story's flags. The
 * arrays that the save record holds are the storage itself, so a loaded game continues where it
 * was saved: heroStates has one row per hero, itemCounts counts the bag's items by id (0..50) and
 * equipCounts the carried equipment by id (0..71), eventStates the story flags and the heroes'
 * skill levels.
 */
public class GameData {
    /** Rows {kind, value} of the chest rewards: kind 0 money (value 0: 50, 1: 100 a unit), 1 item, 2 equipment, 3 points. */
    static int[][] rewardTable = {{0, 1}, {1, 1}};
    /** Player x and y in map pixels and the player's animation; the new game starts here. */
    static int[] roleInit = {5 << 4, 5 << 4, 5};
    static int[] playerPosition = new int[3];

    /** Columns of a heroStates row. */
    static final int JOINED = 0, LEVEL = 1, EXP = 2, HP = 3, MP = 4, EQUIP = 5;
    static final int HEROES = 4;

    int[] equipCounts = new int[72];
    int[] itemCounts = new int[51];
    int[] partyStats = new int[3];
    int[][] heroStates = new int[HEROES][EQUIP + 5];
    int[][] eventStates = {new int[8], new int[HEROES]};
    int[][] taskRoutes, eventRoutes;
    int[] routeIndex = new int[4];
    int routeStep;
    boolean routeDone;
    int level = 1, exp, hp, mp, weaponId, armorId, sceneId;
    int money;
    int points;
    /** Party slots by hero id; -1 is an empty slot. */
    int[] partyIds = {0, -1, -1, -1};
    int[] flags = eventStates[0];
    int[][] stageTable = {{0}};
    StageData stageData;
    int[] rewardItems = {};
    int[] skillLevels = eventStates[1];
    /** One entry per item id, amount = how many the bag holds. */
    Potion[] bagItems = new Potion[51];
    /** One entry per skill id; level = the skill level of its hero. */
    Skill[] skills = new Skill[20];

    public GameData() {
        for (int h = 0; h < HEROES; h++) {
            heroStates[h][LEVEL] = 1;
            for (int s = 0; s < 5; s++) {
                heroStates[h][EQUIP + s] = -1;
            }
        }
        heroStates[0][JOINED] = 1;
        heroStates[0][HP] = maxHp(0);
        heroStates[0][MP] = maxMp(0);
        skillLevels[0] = 1;
        itemCounts[0] = 3;
        finishLoading();
    }

    public void loadStage(int stageId) {
        stageData = new StageData();
    }

    public void initStage(int stageId) {
        stageData.rewardCounts = new int[4];
    }

    /** Rebuilds what is derived from the saved arrays: the party, the bag and the skills. */
    public void finishLoading() {
        flags = eventStates[0];
        skillLevels = eventStates[1];
        int n = 0;
        for (int h = 0; h < HEROES; h++) {
            partyIds[h] = -1;
            if (heroStates[h][JOINED] == 1) {
                partyIds[n++] = h;
            }
        }
        for (int id = 0; id < bagItems.length; id++) {
            bagItems[id] = new Potion(id);
            bagItems[id].amount = itemCounts[id];
        }
        for (int id = 0; id < skills.length; id++) {
            skills[id] = new Skill(id);
            skills[id].level = skillLevels[id / 5];
        }
    }

    public void resetEvent(int index) {
        flags[index] = 0;
    }

    public void setEvent(int event, int a, int b) {
        flags[event] = a + b;
    }

    public void setEventActive(int event, boolean on) {
        if (!on) {
            flags[event] = -flags[event];
        }
    }

    /** Puts equipment equipId on member's slot (0 weapon, 1 body, 2 shoes, 3 pendant, 4 ring). */
    public void equip(int member, int slot, int equipId, int x) {
        heroStates[member][EQUIP + slot] = equipId;
    }

    /** The slot of a piece: weapons are ids 36..71, then body, shoes, pendant and ring nine ids each from 0. */
    static int slot(int equipId) {
        return equipId >= 36 ? 0 : equipId / 9 + 1;
    }

    /** Keeps hp and mp within the member's maximum. */
    public void updateStats(int member) {
        int[] row = heroStates[member];
        row[HP] = Math.min(row[HP], maxHp(member));
        row[MP] = Math.min(row[MP], maxMp(member));
    }

    /** Sets member's hp and mp to the given percent of the maximum. */
    public void setHpMpPercent(int member, int hpPercent, int mpPercent) {
        heroStates[member][HP] = maxHp(member) * hpPercent / 100;
        heroStates[member][MP] = maxMp(member) * mpPercent / 100;
    }

    public void setJoined(int member, boolean joined) {
        heroStates[member][JOINED] = joined ? 1 : 2;
        finishLoading();
    }

    public void joinParty(int heroId) {
        setJoined(heroId, true);
    }

    public void leaveParty(int heroId) {
        setJoined(heroId, false);
    }

    public void rejoinParty(int heroId) {
        setJoined(heroId, true);
    }

    /** A new member's level and skill level, with full hp and mp. */
    public void setMemberStats(int heroId, int memberLevel, int skillLevel) {
        heroStates[heroId][LEVEL] = memberLevel;
        skillLevels[heroId] = Math.min(skillLevel, 7);
        setHpMpPercent(heroId, 100, 100);
        finishLoading();
    }

    public void addItem(int id) {
        addItem(id, 1);
    }

    public void addItem(int id, int count) {
        itemCounts[id] += count;
        bagItems[id].amount = itemCounts[id];
    }

    public void addEquip(int id, int x, int count) {
        equipCounts[id] += count;
    }

    /** The index of item id in bagItems, or -1 when the bag holds none. */
    public int findIndex(int id) {
        return id >= 0 && id < bagItems.length && bagItems[id].amount > 0 ? id : -1;
    }

    /** The index of skill id in skills, or -1 when its hero has not learnt it. */
    public int findSkill(int id, int x) {
        return id >= 0 && id < skills.length && skills[id].level > 0 ? id : -1;
    }

    /** heroStats columns: 2 attack, 3 defence, 4 hp, 5 mp; 13..16 their growth per level. */
    int maxHp(int h) {
        return ItemCatalog.heroStats[h][4] + (heroStates[h][LEVEL] - 1) * ItemCatalog.heroStats[h][15];
    }

    int maxMp(int h) {
        return ItemCatalog.heroStats[h][5] + (heroStates[h][LEVEL] - 1) * ItemCatalog.heroStats[h][16];
    }

    int attack(int h) {
        return ItemCatalog.heroStats[h][2] + (heroStates[h][LEVEL] - 1) * ItemCatalog.heroStats[h][13] + equipBonus(h, 0);
    }

    int defense(int h) {
        int d = ItemCatalog.heroStats[h][3] + (heroStates[h][LEVEL] - 1) * ItemCatalog.heroStats[h][14];
        for (int s = 1; s < 5; s++) {
            d += equipBonus(h, s);
        }
        return d;
    }

    /** Each piece gives its rank in its group of nine times 5, plus 5. */
    private int equipBonus(int h, int slot) {
        int id = heroStates[h][EQUIP + slot];
        return id < 0 ? 0 : id % 9 * 5 + 5;
    }
}
