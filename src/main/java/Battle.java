/*
 * Runs one turn-based fight as a state machine driven by update once per tick. initParties must
 * run first; it copies each hero's stats into arrays indexed by party slot and sets enemy stats
 * from level, and update, nextActor and draw all index those arrays. Hero commands go through
 * choose, pick and aim to act, which applies damage through hit. nextActor walks the heroes, then
 * the enemies, then starts a new round, and checkEnd ends the fight. The cards talk back only
 * through static GameCanvas flags, which update reads before anything else, and reset writes HP
 * and MP back into GameData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fight of state 46: the enemies stand on the left, the party on the right. Each round every
 * standing hero gets a command (attack, skill, item, the kill-all card, flee), then every standing
 * enemy strikes a hero. A fallen party opens the revive card (product 11); a paid or free revive
 * sets GameCanvas.failed and the fight goes on, the kill-all card sets GameCanvas.debugMode2.
 */
public class Battle {
    /** True when the party was defeated; false after a victory or a flight. */
    public boolean lost;
    /** The fight has ended; lost tells how. */
    public boolean over;

    /**
     * The index of each entry is the command number that choose switches on, 0 to 4.
     */
    static final String[] COMMANDS = {"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u706d\u6740", "\u9003\u8dd1"};
    /** Battle art of the heroes by id, under /battle/act/. */
    static final String[] HERO_ART = {"liuyun", "wangyuhe", "shangguanqing", "yuelian"};
    /**
     * Values of phase; update handles each one once per tick, and draw decides what to show from
     * them.
     */
    static final int COMMAND = 0, SKILL = 1, ITEM = 2, TARGET = 3, SHOW = 4, WIN = 5, CARD = 6;

    /**
     * GameCanvas supplies the key flags, the card flags, the task list and the reward multipliers.
     */
    private GameCanvas canvas;
    /**
     * Null until initParties, so update and act must not run before it.
     */
    private GameData data;
    private boolean canAttack, canSkip, canUseItem;
    /**
     * Hero ids by party slot; every hero array below is indexed by this slot, not by hero id.
     */
    int[] heroIds;
    /**
     * buffAtk and buffCrit are percent bonuses that last buffTurns rounds; prepareTurn clears them
     * when the count reaches 0.
     */
    int[] heroHp, heroMp, heroMaxHp, heroMaxMp, heroAtk, heroDef, buffAtk, buffCrit, buffTurns;
    /**
     * Rows {type, level}: the type picks the sprite and matches kill tasks, and the level sets the
     * stats and rewards.
     */
    int[][] enemies;
    int[] enemyHp, enemyMaxHp, enemyAtk, enemyDef;
    private SpriteSheet[] heroSheets, enemySheets;
    private Image ground, commandBox, marker;

    /**
     * One of the phase constants; it starts at 0, COMMAND.
     */
    int phase;
    /** The hero choosing or, in the enemies' turn, the enemy striking. */
    int actor;
    private boolean enemyTurn;
    int command, cursor;
    /** The skill id or item id picked before the target. */
    private int picked;
    /**
     * Skill or item ids shown in the SKILL or ITEM list; cursor indexes it there.
     */
    private int[] list;
    /**
     * In TARGET, chooses whether cursor indexes heroHp (true) or enemyHp.
     */
    private boolean targetAlly;
    /**
     * Ticks left in SHOW before the next actor moves.
     */
    private int showTimer;
    String message = "";
    /**
     * Built by win and drawn only in the WIN phase.
     */
    private String[] winLines;
    /** Experience and money of the last victory, as granted. */
    int gainedExp, gainedMoney;

    /**
     * Only stores the arguments; initParties has to follow before the first update or draw.
     * Fleeing needs both canAttack and canSkip.
     */
    public Battle(GameCanvas canvas, int[] heroes, int[][] enemies, boolean canAttack, boolean canSkip, boolean canUseItem) {
        this.canvas = canvas;
        this.heroIds = heroes;
        this.enemies = enemies;
        this.canAttack = canAttack;
        this.canSkip = canSkip;
        this.canUseItem = canUseItem;
    }

    /** Stats of the heroes from the game data, of the enemies from their level; the art of both. */
    public void initParties(GameData data, int heroCount, int enemyCount) {
        this.data = data;
        heroHp = new int[heroCount];
        heroMp = new int[heroCount];
        heroMaxHp = new int[heroCount];
        heroMaxMp = new int[heroCount];
        heroAtk = new int[heroCount];
        heroDef = new int[heroCount];
        buffAtk = new int[heroCount];
        buffCrit = new int[heroCount];
        buffTurns = new int[heroCount];
        heroSheets = new SpriteSheet[heroCount];
        for (int i = 0; i < heroCount; i++) {
            int h = heroIds[i];
            // Clamps the saved HP and MP to the maximum before they are copied, so the fight never
            // starts above full.
            data.updateStats(h);
            heroMaxHp[i] = data.maxHp(h);
            heroMaxMp[i] = data.maxMp(h);
            heroHp[i] = data.heroStates[h][GameData.HP];
            heroMp[i] = data.heroStates[h][GameData.MP];
            heroAtk[i] = data.attack(h);
            heroDef[i] = data.defense(h);
            heroSheets[i] = new SpriteSheet("/battle/act/" + HERO_ART[h] + ".sprite", "/battle/act/" + HERO_ART[h] + ".png");
        }
        enemyHp = new int[enemyCount];
        enemyMaxHp = new int[enemyCount];
        enemyAtk = new int[enemyCount];
        enemyDef = new int[enemyCount];
        enemySheets = new SpriteSheet[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            // Example: level 3 gives 50 HP, 14 attack and 6 defence.
            int level = enemies[i][1];
            enemyMaxHp[i] = enemyHp[i] = 20 + level * 10;
            enemyAtk[i] = 5 + level * 3;
            enemyDef[i] = level * 2;
            // Paths come as {sprite file, image file} for the enemy's type.
            String[] paths = GameCanvas.getSpritePaths(enemies[i][0]);
            enemySheets[i] = new SpriteSheet(paths[0], paths[1]);
        }
        ground = ImageLoader.loadImage("/ui/b0.png");
        commandBox = ImageLoader.loadImage("/ui/b1.png");
        marker = ImageLoader.loadImage("/ui/bn.png");
    }

    /** A new round: the buffs wear off by one round. */
    public void prepareTurn() {
        for (int i = 0; i < buffTurns.length; i++) {
            // Only running buffs count down, so a count of 0 stays at 0. A buff cast with 3 turns
            // lasts until the third prepareTurn after it.
            if (buffTurns[i] > 0 && --buffTurns[i] == 0) {
                buffAtk[i] = 0;
                buffCrit[i] = 0;
            }
        }
        enemyTurn = false;
        // nextActor increments before testing, so -1 makes slot 0 the first candidate.
        actor = -1;
    }

    /** The first standing hero of the round chooses. */
    public void startTurn() {
        nextActor();
    }

    /** The sprites' frames. */
    public void updateUnits() {
        for (int i = 0; i < heroSheets.length; i++) {
            heroSheets[i].update();
        }
        for (int i = 0; i < enemySheets.length; i++) {
            enemySheets[i].update();
        }
    }

    /**
     * Ends the fight when a side has fallen: a victory grants its rewards and shows them, a
     * defeat offers the revive card. True when a side has fallen.
     */
    public boolean checkEnd() {
        // These phases have already ended the fight, so the card is not reopened and the rewards
        // are not granted again on later ticks.
        if (phase == WIN || phase == CARD) {
            return true;
        }
        if (standing(enemyHp) == 0) {
            win();
            return true;
        }
        if (standing(heroHp) == 0) {
            phase = CARD;
            // Tells the card which offer it is; the CARD case in update reads 10 back to tell the
            // kill-all card from this one.
            GameCanvas.currentChapter = 11;
            canvas.changeSubState(19);
            return true;
        }
        return false;
    }

    /** One tick of the fight. */
    public void update() {
        updateUnits();
        // The flags are read before the phase switch because a card can set them while phase is
        // still CARD.
        if (GameCanvas.debugMode2) {
            GameCanvas.debugMode2 = false;
            for (int i = 0; i < enemyHp.length; i++) {
                if (enemyHp[i] > 0) {
                    enemyHp[i] = 0;
                    // Only enemies still standing are counted, so a kill task never counts the
                    // same enemy twice.
                    countKill(i);
                }
            }
            // Leaves CARD first; otherwise checkEnd would return at once and win would never run.
            phase = COMMAND;
            checkEnd();
            return;
        }
        if (GameCanvas.failed) {
            GameCanvas.failed = false;
            // The revive restores every hero, fallen ones included, to full HP and MP, and then a
            // fresh round begins with the first hero.
            for (int i = 0; i < heroHp.length; i++) {
                heroHp[i] = heroMaxHp[i];
                heroMp[i] = heroMaxMp[i];
            }
            prepareTurn();
            startTurn();
            return;
        }
        switch (phase) {
        case CARD:
            // Back from a card that changed nothing: the kill-all card leaves the choice to the
            // hero, the revive card ends a lost fight.
            if (GameCanvas.currentChapter == 10 && standing(heroHp) > 0) {
                phase = COMMAND;
            } else {
                lost = true;
                over = true;
            }
            break;
        case WIN:
            // The victory box stays up until a confirm key is pressed.
            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                GameCanvas.clearKeys();
                lost = false;
                over = true;
            }
            break;
        case SHOW:
            // After 12 ticks, an ended fight stops here; otherwise the next hero or enemy acts.
            if (--showTimer <= 0 && !checkEnd()) {
                nextActor();
            }
            break;
        case COMMAND:
            command = move(command, COMMANDS.length);
            if (fire()) {
                choose();
            }
            break;
        case SKILL:
        case ITEM:
            // An empty item list skips the cursor and description, and fire does nothing, so only
            // back leaves it.
            if (list.length > 0) {
                int was = cursor;
                cursor = move(cursor, list.length);
                // pick's refusal stands until the cursor moves
                if (phase == SKILL && (cursor != was || message.length() == 0)) {
                    // the level a skill asks for is the hero level of its column 10
                    Skill s = new Skill(list[cursor]);
                    s.level = ItemCatalog.skillStats[s.id][10];
                    message = ItemCatalog.describeSkill(s);
                } else if (phase == ITEM) {
                    message = ItemCatalog.describePotion(data.bagItems[list[cursor]]);
                }
            }
            if (back()) {
                phase = COMMAND;
                message = "";
            } else if (fire() && list.length > 0) {
                pick(list[cursor]);
            }
            break;
        case TARGET:
            int[] hp = targetAlly ? heroHp : enemyHp;
            int c = move(cursor, hp.length);
            // step is 1 for down or right and n-1 for up or left, which is one step back modulo n.
            // Example: 3 enemies, cursor 0, up gives c = 2 and step = 2. If enemy 2 has fallen, c
            // becomes (2 + 2) % 3 = 1.
            int step = (c - cursor + hp.length) % hp.length;
            // fallen enemies are passed over
            while (step != 0 && !targetAlly && hp[c] == 0) {
                c = (c + step) % hp.length;
            }
            cursor = c;
            if (back()) {
                // The picked skill or item is dropped, and the command must be chosen again.
                phase = COMMAND;
            } else if (fire()) {
                // A fallen ally is a target only for the revive items.
                if (targetAlly && command == 2 && picked >= 10 ? hp[cursor] == 0 : hp[cursor] > 0) {
                    act(cursor);
                }
            }
            break;
        }
    }

    private void choose() {
        message = "";
        switch (command) {
        case 0:
            // Marks a plain attack; act ignores picked when command is 0.
            picked = -1;
            aim(false);
            break;
        case 1:
            // Each hero owns five consecutive skill ids. For example, hero 2 gets ids 10 to 14,
            // whether or not it can use them yet.
            list = new int[5];
            for (int k = 0; k < 5; k++) {
                list[k] = heroIds[actor] * 5 + k;
            }
            cursor = 0;
            phase = SKILL;
            break;
        case 2:
            if (!canUseItem) {
                message = "\u6b64\u6218\u4e0d\u80fd\u4f7f\u7528\u7269\u54c1";
                break;
            }
            int n = 0;
            // Only item ids 0 to 12 are offered in battle. The first pass sizes the list and the
            // second fills it in id order.
            for (int id = 0; id <= 12; id++) {
                if (data.itemCounts[id] > 0) {
                    n++;
                }
            }
            list = new int[n];
            n = 0;
            for (int id = 0; id <= 12; id++) {
                if (data.itemCounts[id] > 0) {
                    list[n++] = id;
                }
            }
            cursor = 0;
            phase = ITEM;
            // The ITEM phase is entered even when the list is empty, so the message is shown
            // there.
            if (n == 0) {
                message = "\u6ca1\u6709\u7269\u54c1";
            }
            break;
        case 3:
            phase = CARD;
            GameCanvas.currentChapter = 10;
            canvas.changeSubState(19);
            break;
        case 4:
            // On a successful flight lost stays false, the same as a victory, but no rewards are
            // granted.
            if (canAttack && canSkip) {
                lost = false;
                over = true;
            } else {
                message = "\u65e0\u6cd5\u9003\u8dd1";
            }
            break;
        }
    }

    /** A skill or an item from the list: its target, or at once when it reaches all. */
    private void pick(int id) {
        // Stored before the checks, so a refused skill leaves the cursor on the list and the
        // refusal message stands.
        picked = id;
        if (command == 1) {
            int[] s = ItemCatalog.skillStats[id];
            // Column 10 is the level required and column 7 the MP cost. Column 3 equal to 3 acts
            // on every target at once, and a column 0 other than 0 aims at the heroes.
            if (heroLevel(actor) < s[10]) {
                message = s[10] + "\u7ea7\u53ef\u5b66\u4e60";
            } else if (heroMp[actor] < s[7]) {
                message = "\u6cd5\u529b\u4e0d\u8db3";
            } else if (s[3] == 3) {
                act(-1);
            } else {
                aim(s[0] != 0);
            }
        } else if (id == 2 || id == 8 || id == 12) {
            act(-1);
        } else {
            aim(true);
        }
    }

    private void aim(boolean ally) {
        targetAlly = ally;
        int[] hp = ally ? heroHp : enemyHp;
        // Ally targeting starts on the acting hero. Enemy targeting starts on the first standing
        // enemy, which exists because checkEnd runs before every hero's turn.
        cursor = ally ? actor : 0;
        while (!ally && hp[cursor] == 0) {
            cursor++;
        }
        phase = TARGET;
    }

    /** The chosen command on target t (-1: every one it reaches). */
    private void act(int t) {
        String name = ItemCatalog.heroNames[heroIds[actor]];
        if (command == 0) {
            message = name + "\u653b\u51fb\uff0c\u9020\u6210" + hit(t, 100) + "\u70b9\u4f24\u5bb3";
        } else if (command == 1) {
            int[] s = ItemCatalog.skillStats[picked];
            // The MP cost is paid once, however many targets the skill reaches.
            heroMp[actor] -= s[7];
            message = name + "\u4f7f\u7528" + ItemCatalog.skillNames[picked];
            // With t = -1 the loop covers all enemies for a damage skill (column 0 equal to 0) and
            // all heroes otherwise; with a target it covers t alone.
            for (int i = t < 0 ? 0 : t; i < (t < 0 ? (s[0] == 0 ? enemyHp.length : heroHp.length) : t + 1); i++) {
                // Fallen enemies are skipped, so a skill on every enemy hits only those still
                // standing.
                if (s[0] == 0 && enemyHp[i] > 0) {
                    hit(i, s[4]);
                } else if (s[0] == 1 && heroHp[i] > 0) {
                    // Heals column 4 percent of the hero's maximum. Example: max 200 at 30 percent
                    // heals 60, capped at the maximum.
                    heroHp[i] = Math.min(heroMaxHp[i], heroHp[i] + heroMaxHp[i] * s[4] / 100);
                } else if (s[0] >= 2) {
                    if (s[0] == 2) {
                        buffAtk[i] = s[4];
                    } else {
                        buffCrit[i] = s[4];
                    }
                    buffTurns[i] = 3;
                }
            }
        } else {
            Potion p = data.bagItems[picked];
            // One unit of the item is used up here, before its effect is applied.
            data.addItem(picked, -1);
            message = name + "\u4f7f\u7528" + CountReward.names[picked];
            for (int i = t < 0 ? 0 : t; i < (t < 0 ? heroHp.length : t + 1); i++) {
                // Item 12 fills HP and MP for every slot it reaches, fallen or not.
                if (picked == 12) {
                    heroHp[i] = heroMaxHp[i];
                    heroMp[i] = heroMaxMp[i];
                } else if (picked >= 10 ? heroHp[i] == 0 : heroHp[i] > 0) {
                    heroHp[i] = Math.min(heroMaxHp[i], heroHp[i] + heroMaxHp[i] * p.recoverHealthPercent / 100);
                    heroMp[i] = Math.min(heroMaxMp[i], heroMp[i] + heroMaxMp[i] * p.recoverManaPercent / 100);
                }
            }
        }
        // Every command ends in SHOW, and the next actor follows once the timer runs out.
        show();
    }

    /**
     * Hero actor strikes enemy t with percent of his blow: twice the attack (raised by the attack
     * buff) less the defence, at least 1, 90..110 %, doubled by a critical hit. The damage dealt.
     */
    private int hit(int t, int percent) {
        int h = heroIds[actor];
        // The attack buff raises attack by its percent before the blow. Example: attack 20 with a
        // 30 percent buff is 26; against defence 6 the base is 46, giving 41 to 50, and percent
        // 150 makes that 61 to 75.
        int d = damage(heroAtk[actor] * (100 + buffAtk[actor]) / 100, enemyDef[t]) * percent / 100;
        // The critical chance is the hero's column 6 plus buffCrit, in percent; 100 or more always
        // crits.
        if (ImageLoader.randomInRange(1, 100) <= ItemCatalog.heroStats[h][6] + buffCrit[actor]) {
            d *= 2;
        }
        // The minimum of 1 applies after the percent and the critical hit, so every hit does some
        // damage.
        d = Math.max(1, d);
        // HP is clamped at 0, and standing and the fallen checks depend on that exact value.
        enemyHp[t] = Math.max(0, enemyHp[t] - d);
        if (enemyHp[t] == 0) {
            countKill(t);
        }
        return d;
    }

    static int damage(int attack, int defense) {
        // Example: attack 14 against defence 6 gives max(1, 22) = 22, scaled to 19 to 24. A base
        // of 1 can scale down to 0, and enemy blows use this value as it is.
        return Math.max(1, attack * 2 - defense) * ImageLoader.randomInRange(90, 110) / 100;
    }

    private void show() {
        phase = SHOW;
        showTimer = 12;
    }

    /** The next standing hero chooses; after the party each standing enemy strikes; then a new round. */
    private void nextActor() {
        // Both sides share actor; enemyTurn says which HP array it indexes.
        int[] hp = enemyTurn ? enemyHp : heroHp;
        do {
            actor++;
        } while (actor < hp.length && hp[actor] == 0);
        if (actor < hp.length) {
            if (enemyTurn) {
                // Stops before the target loop below, which could never end with no hero standing.
                if (standing(heroHp) == 0) {
                    checkEnd();
                    return;
                }
                int t;
                do {
                    // Each enemy strikes one standing hero, picked at random; fallen picks are
                    // thrown again.
                    t = ImageLoader.randomInRange(0, heroHp.length - 1);
                } while (heroHp[t] == 0);
                int d = damage(enemyAtk[actor], heroDef[t]);
                heroHp[t] = Math.max(0, heroHp[t] - d);
                message = ItemCatalog.heroNames[heroIds[t]] + "\u53d7\u5230" + d + "\u70b9\u4f24\u5bb3";
                // Only one enemy strikes per SHOW; the SHOW case calls back here for the next one.
                show();
            } else {
                phase = COMMAND;
                message = "";
            }
        } else if (!enemyTurn) {
            enemyTurn = true;
            actor = -1;
            nextActor();
        } else {
            prepareTurn();
            startTurn();
        }
    }

    /** A victory: experience to every standing hero and money, times the bought multipliers. */
    private void win() {
        phase = WIN;
        gainedExp = 0;
        gainedMoney = 0;
        for (int i = 0; i < enemies.length; i++) {
            gainedExp += 10 + enemies[i][1] * 5;
            gainedMoney += 5 + enemies[i][1] * 3;
        }
        // Example: enemies of level 1 and 3 give 15 + 25 = 40 experience and 8 + 14 = 22 money
        // before the multipliers. A multiplier of 0 counts as 1.
        gainedExp *= Math.max(1, canvas.gameMode);
        gainedMoney *= Math.max(1, canvas.deathCount);
        data.money += gainedMoney;
        java.util.Vector lines = new java.util.Vector();
        lines.addElement("\u6218\u6597\u80dc\u5229\uff01");
        lines.addElement("\u83b7\u5f97\u7ecf\u9a8c" + gainedExp + "  \u91d1\u94b1" + gainedMoney);
        for (int i = 0; i < heroIds.length; i++) {
            // Fallen heroes get no experience.
            if (heroHp[i] == 0) {
                continue;
            }
            int[] row = data.heroStates[heroIds[i]];
            row[GameData.EXP] += gainedExp;
            // One victory can raise several levels. Example: level 1 with 90 experience plus 40
            // gives 130, which becomes level 2 with 30 left over, and level 2 needs 200 for the
            // next.
            while (row[GameData.EXP] >= levelExp(row[GameData.LEVEL])) {
                row[GameData.EXP] -= levelExp(row[GameData.LEVEL]);
                row[GameData.LEVEL]++;
                // A level-up refills HP and MP to the new maximum from GameData, which uses the
                // raised level.
                heroHp[i] = heroMaxHp[i] = data.maxHp(heroIds[i]);
                heroMp[i] = heroMaxMp[i] = data.maxMp(heroIds[i]);
                lines.addElement(ItemCatalog.heroNames[heroIds[i]] + "\u5347\u5230" + row[GameData.LEVEL] + "\u7ea7");
            }
        }
        winLines = new String[lines.size()];
        lines.copyInto(winLines);
        message = "";
    }

    /** The experience a hero of this level needs for the next. */
    static int levelExp(int level) {
        // Example: level 3 needs 300 experience.
        return level * 100;
    }

    private int heroLevel(int i) {
        return data.heroStates[heroIds[i]][GameData.LEVEL];
    }

    /** A running kill task (type 1) whose target is this enemy's type counts it. */
    private void countKill(int t) {
        LevelSpec[] tasks = canvas.tasks;
        // Each matching task counts the kill, and the list is rebuilt after each one; a null list
        // counts nothing.
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            if (tasks[i].type == 1 && !tasks[i].locked && !tasks[i].done && tasks[i].targetId == enemies[t][0]) {
                tasks[i].amount++;
                canvas.rebuildTasks();
            }
        }
    }

    private static int standing(int[] hp) {
        int n = 0;
        for (int i = 0; i < hp.length; i++) {
            if (hp[i] > 0) {
                n++;
            }
        }
        return n;
    }

    /** Up and down (left and right too) move the cursor round n entries. */
    private static int move(int c, int n) {
        if (GameCanvas.upPressed || GameCanvas.leftPressed) {
            GameCanvas.clearKeys();
            // Adding n keeps the value non-negative: with n = 5, up from 0 gives 4.
            return (c + n - 1) % n;
        }
        if (GameCanvas.downPressed || GameCanvas.rightPressed) {
            GameCanvas.clearKeys();
            return (c + 1) % n;
        }
        return c;
    }

    private static boolean fire() {
        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
            // Keys are cleared once read, so one press acts on only one tick.
            GameCanvas.clearKeys();
            return true;
        }
        return false;
    }

    private static boolean back() {
        if (GameCanvas.cancelPressed) {
            GameCanvas.clearKeys();
            return true;
        }
        return false;
    }

    public void draw(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        SpriteSheet[] heroArt = heroSheets, enemyArt = enemySheets;
        // Nothing is drawn before initParties or after release.
        if (heroArt == null || enemyArt == null) {
            return;
        }
        ImageLoader.resetClip(g);
        g.setColor(0x304830);
        g.fillRect(0, 0, w, h);
        if (ground != null) {
            g.drawImage(ground, 0, 0, 0);
        }
        for (int i = 0; i < enemyHp.length; i++) {
            if (enemyHp[i] > 0) {
                // Fallen enemies are not drawn; fallen heroes are.
                drawUnit(g, enemyArt[i], 70, row(i, enemyHp.length), enemyHp[i], enemyMaxHp[i],
                        phase == TARGET && !targetAlly && cursor == i);
            }
        }
        for (int i = 0; i < heroHp.length; i++) {
            drawUnit(g, heroArt[i], w - 70, row(i, heroHp.length), heroHp[i], heroMaxHp[i],
                    phase == TARGET && targetAlly && cursor == i || phase != TARGET && !enemyTurn && actor == i);
        }
        // the heroes' HP and MP
        g.setColor(0x202848);
        g.fillRect(80, h - 96, w - 80, 96);
        if (canvas.backgroundImage != null) {
            g.drawImage(canvas.backgroundImage, 80, h - 96, 0);
        }
        for (int i = 0; i < heroHp.length; i++) {
            int y = h - 96 + i * 20 + 2;
            g.setColor(heroHp[i] == 0 ? 0x808080 : 0xffffff);
            g.drawString(ItemCatalog.heroNames[heroIds[i]], 86, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("HP" + heroHp[i] + "/" + heroMaxHp[i], 150, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("MP" + heroMp[i] + "/" + heroMaxMp[i], 240, y, Graphics.TOP | Graphics.LEFT);
        }
        // the commands
        g.setColor(0x283860);
        g.fillRect(0, h - 96, 80, 96);
        if (commandBox != null) {
            g.drawImage(commandBox, 0, h - 96, 0);
        }
        for (int i = 0; i < COMMANDS.length; i++) {
            g.setColor(phase == COMMAND && command == i ? 0xffff00 : 0xffffff);
            g.drawString(COMMANDS[i], 40, h - 94 + i * 16, Graphics.TOP | Graphics.HCENTER);
        }
        if (phase == SKILL || phase == ITEM) {
            drawList(g);
        }
        if (phase == WIN) {
            g.setColor(0x000000);
            // The box height grows by 20 pixels for each line, so level-up lines fit.
            g.fillRect(60, 40, w - 120, 16 + winLines.length * 20);
            g.setColor(0xffffff);
            g.drawRect(60, 40, w - 121, 16 + winLines.length * 20);
            for (int i = 0; i < winLines.length; i++) {
                g.drawString(winLines[i], w / 2, 48 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The message bar covers the top 20 pixels of the screen.
        if (message.length() > 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, w, 20);
            g.setColor(0xffffff);
            g.drawString(message, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        // soft keys
        ImageLoader.drawOutlinedString(g, "\u786e\u5b9a", 2, h, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
        ImageLoader.drawOutlinedString(g, "\u8fd4\u56de", w - 2, h, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static int row(int i, int n) {
        // Units are spread evenly over a 108-pixel band from y 24. Example: with n = 2 the rows
        // are at 51 and 105.
        return 24 + (i * 2 + 1) * 54 / n;
    }

    private void drawUnit(Graphics g, SpriteSheet s, int x, int y, int hp, int maxHp, boolean marked) {
        s.draw(g, x, y);
        g.setColor(0x400000);
        g.fillRect(x - 16, y + 16, 32, 3);
        g.setColor(0xe02020);
        // Max(1, ...) avoids division by zero; the bar is 32 pixels wide at full HP.
        g.fillRect(x - 16, y + 16, 32 * hp / Math.max(1, maxHp), 3);
        if (marked) {
            if (marker != null) {
                g.drawImage(marker, x, y - 20, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.setColor(0xffff00);
                g.fillTriangle(x - 4, y - 28, x + 4, y - 28, x, y - 20);
            }
        }
    }

    private void drawList(Graphics g) {
        // Shows up to 6 rows and keeps the cursor near the fourth. Example: 13 entries with cursor
        // 10 gives top = min(7, 7) = 7, so rows 7 to 12 are shown. Short lists start at 0.
        int top = Math.max(0, Math.min(cursor - 3, list.length - 6));
        g.setColor(0x101830);
        g.fillRect(60, 24, 200, 120);
        g.setColor(0xffffff);
        g.drawRect(60, 24, 199, 119);
        for (int i = top; i < list.length && i < top + 6; i++) {
            int id = list[i];
            String text;
            boolean usable;
            if (phase == SKILL) {
                int[] s = ItemCatalog.skillStats[id];
                text = ItemCatalog.skillNames[id] + "  MP" + s[7];
                // Same test as pick, so grey rows are the ones pick refuses.
                usable = heroLevel(actor) >= s[10] && heroMp[actor] >= s[7];
            } else {
                text = CountReward.names[id] + " x" + data.itemCounts[id];
                usable = true;
            }
            g.setColor(i == cursor ? 0xffff00 : usable ? 0xffffff : 0x808080);
            g.drawString(text, 70, 28 + (i - top) * 18, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The heroes' HP and MP go back into the game data. */
    public void reset() {
        for (int i = 0; i < heroIds.length; i++) {
            // Saves HP and MP by hero id, so a fallen hero leaves the fight with 0 HP.
            data.heroStates[heroIds[i]][GameData.HP] = heroHp[i];
            data.heroStates[heroIds[i]][GameData.MP] = heroMp[i];
        }
        phase = COMMAND;
        message = "";
    }

    public void release() {
        // After this, draw returns at once; update would need initParties again.
        heroSheets = null;
        enemySheets = null;
        ground = null;
        commandBox = null;
        marker = null;
    }
}
