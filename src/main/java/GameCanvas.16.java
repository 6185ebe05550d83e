import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static boolean paused = false;
    private static int frameCounter2 = 0;
    static boolean confirmPressed = false;
    static boolean autoPlay2 = false;
    private Sprite player;
    private Sprite[] sprites;
    private Item[] items;
    private int bagIndex;
    private int chaseRange;
    private int battleTurn;
    private boolean canSave;
    private int pageSize;
    GameData gameData;
    int defaultLevel;
    private boolean autoPlay;
    private int stepCount;
    public static boolean debugMode2 = false;
    public static boolean failed = false;
    private String[] eventLog;
    private int chapterLocked;
    static int currentChapter = 0;
    public int gameMode;
    private int deathCount;
    private Clock clock;
    private String smsText;
    private String lastLoadPath;
    private static final String[] chapterTitles;
    private static int[] chapterStars;
    private static final int[] chapterStarCost;
    public boolean isTouchEnabled;

    private void loadState() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("sms", true)).getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                for (int i = 0; i < chapterStars.length; ++i) {
                    chapterStars[i] = dis.readInt();
                }
                this.deathCount = dis.readInt();
                this.gameMode = dis.readInt();
                this.isTouchEnabled = dis.readBoolean();
                dis.close();
                bais.close();
            }
            store.closeRecordStore();
            return;
        } catch (Exception error) {
            System.out.println("Can't load Role RMS");
            return;
        }
    }

    private void saveState() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < chapterStars.length; ++i) {
                dos.writeInt(chapterStars[i]);
            }

            dos.writeInt(this.deathCount);
            dos.writeInt(this.gameMode);
            dos.writeBoolean(this.isTouchEnabled);
            byte[] tempBytes = baos.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, tempBytes, 0, tempBytes.length);
            } else {
                store.addRecord(tempBytes, 0, tempBytes.length);
            }


            dos.close();
            baos.close();
            store.closeRecordStore();
            return;
        } catch (Exception error) {
            return;
        }
    }

    // Sends the request for the current chapter and records the progress when it succeeds.
    private void runSmsStage() {
        if (currentChapter == 10 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("03", 4)[0];
            this.smsText = this.buildSmsCommand("03", 4)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    chapterStars[currentChapter] = 0;
                    debugMode2 = true;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 11 && !Clock.sent) {
            if (!this.isTouchEnabled) {
                failed = true;
                this.chapterLocked = 1;
                this.clock.finish();
            } else {
                this.lastLoadPath = this.buildSmsCommand("03", 6)[0];
                this.smsText = this.buildSmsCommand("03", 6)[1];
                this.clock = Clock.getInstance();
                this.clock.prepare(smsText, lastLoadPath);
                this.clock.send();
                if (!Clock.sent) {
                    this.chapterLocked = 2;
                }
                if (Clock.sent) {
                    ++chapterStars[currentChapter];
                    if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                        chapterStars[currentChapter] = 0;
                        failed = true;
                        this.chapterLocked = 1;
                    }
                    this.eventLog = null;
                    this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                    this.saveState();
                    this.clock.finish();
                }
            }
        }

        if (currentChapter == 0 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("10", 3)[0];
            this.smsText = this.buildSmsCommand("10", 3)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 1 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 2 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("15", 5)[0];
            this.smsText = this.buildSmsCommand("15", 5)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.gameMode = 2;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 3 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.deathCount = 2;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 4 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.gameMode = 4;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 5 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("06", 2)[0];
            this.smsText = this.buildSmsCommand("06", 2)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.gameData.money += 5000;
                    chapterStars[currentChapter] = 0;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 6 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 7 && !Clock.sent) {
            this.lastLoadPath = this.buildSmsCommand("01", 1)[0];
            this.smsText = this.buildSmsCommand("01", 1)[1];
            this.clock = Clock.getInstance();
            this.clock.prepare(smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.isTouchEnabled = true;
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 9 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }

        if (currentChapter == 8 && !Clock.sent) {
            this.clock = Clock.getInstance();
            this.clock.prepare(this.smsText, lastLoadPath);
            this.clock.send();
            if (!Clock.sent) {
                this.chapterLocked = 2;
            }
            if (Clock.sent) {
                ++chapterStars[currentChapter];
                if (chapterStars[currentChapter] >= chapterStarCost[currentChapter]) {
                    this.chapterLocked = 1;
                }
                this.eventLog = null;
                this.eventLog = ImageLoader.splitLines(chapterTitles[currentChapter], screenWidth - 30);
                this.saveState();
                this.clock.finish();
            }
        }
    }

    private void updateDialog() {
        if (GameCanvas.currentChapter == 10) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeSubState(11);
                }
            }
        }
        if (GameCanvas.currentChapter == 0) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    playClickSound();
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 1) {
                    if (!this.canSave) {
                        this.sprites[0].setAction(this.player.action + 8);
                        this.canSave = true;
                    }
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeSubState(11);
                }
            }
        }
        if (GameCanvas.currentChapter == 1) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeSubState(11);
                }
            }
        }
        if (GameCanvas.currentChapter == 2) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeSubState(13);
                }
            }
        }
        if (GameCanvas.currentChapter == 3) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeSubState(13);
                }
            }
        }
        if (GameCanvas.currentChapter == 4) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeSubState(13);
                }
            }
        }
        if (GameCanvas.currentChapter == 5) {
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.changeSubState(this.defaultLevel);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(this.defaultLevel);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeSubState(this.defaultLevel);
                }
            }
        }
        if (GameCanvas.currentChapter == 6) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.changeSubState(13);
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(13);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeSubState(13);
                }
            }
        }
        if (GameCanvas.currentChapter == 7 || GameCanvas.currentChapter == 9) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.autoPlay = false;
                    GameCanvas.paused = false;
                    this.stepCount = 0;
                    if (this.player.action == 3) {
                        this.startMove(2, 2);
                        this.changeSubState(11);
                        return;
                    }
                    if (this.player.action == 0) {
                        this.startMove(1, 2);
                        this.changeSubState(11);
                        return;
                    }
                    if (this.player.action == 1) {
                        this.startMove(0, 2);
                        this.changeSubState(11);
                        return;
                    }
                }
                if (this.chapterLocked == 1) {
                    ++this.stepCount;
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.autoPlay = false;
                    GameCanvas.paused = false;
                    this.stepCount = 0;
                    if (this.player.action == 3) {
                        this.startMove(2, 2);
                        this.changeSubState(11);
                        return;
                    }
                    if (this.player.action == 0) {
                        this.startMove(1, 2);
                        this.changeSubState(11);
                        return;
                    }
                    if (this.player.action == 1) {
                        this.startMove(0, 2);
                        this.changeSubState(11);
                        return;
                    }
                }
            }
        }
        if (GameCanvas.currentChapter == 8) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.autoPlay = false;
                    GameCanvas.paused = false;
                    this.stepCount = 0;
                    this.changeState(2);
                }
                if (this.chapterLocked == 1) {
                    ++this.stepCount;
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.autoPlay = false;
                    GameCanvas.paused = false;
                    this.stepCount = 0;
                    this.changeState(2);
                }
            }
        }
        if (GameCanvas.currentChapter == 11) {
            if (GameCanvas.chapterStars[GameCanvas.currentChapter] >= GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                this.chapterLocked = 1;
            }
            if (confirmPressed) {
                playClickSound();
                if (this.chapterLocked == 2) {
                    this.changeState(2);
                }
                if (this.chapterLocked == 1) {
                    this.changeSubState(11);
                }
                if (this.chapterLocked == 0 && GameCanvas.chapterStars[GameCanvas.currentChapter] < GameCanvas.chapterStarCost[GameCanvas.currentChapter]) {
                    this.runSmsStage();
                }
            }
            if (autoPlay2) {
                playClickSound();
                if (this.chapterLocked == 0) {
                    this.changeState(2);
                }
            }
        }
    }
}
