/*
 * Runs a whole handheld game on one full-screen canvas. The constructor starts a thread whose loop
 * calls update, repaints, then waits, pacing frames at 125 ms. Key callbacks only record an action
 * code, which update consumes and clears each frame. The screen field picks which update and paint
 * branch runs: loading, title, gallery, help, play or exit. During play, uiMode picks the
 * sub-mode, from the map and action menu to the quiz, board, poem, memory, race and recipe games
 * and the ending. Scripted events read from a resource chunk change flags and stats and show
 * messages and choices, and progress is kept in two record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Set when the canvas is hidden. While it is set, update ignores every action except 11 (right
     * soft key or pound), which clears it, and paint draws the pause box over whatever screen is
     * current.
     */
    static boolean paused = false;
    GameMidlet midlet;
    /**
     * The one font every paint sets before drawing; drawPauseMenu also measures labels with it to
     * centre them.
     */
    static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Entries 0 and 1 label the unlocked count and the current entry number in the gallery header.
     * Entry 2 stands in for the title of a gallery picture that is still locked.
     */
    static final String[] eventLabels;
    /**
     * Entry 1 is stepped over by the title menu when no save store exists. Entry 3 carries the %s%
     * marker that formatMusicLabel swaps for the on or off label.
     */
    static final String[] mainMenuItems;
    /**
     * Shown by drawPauseMenu in this order; updateGame acts on the index, so 0 resumes, 1 saves
     * and returns, 2 toggles music and 3 quits.
     */
    static final String[] pauseMenuItems;
    static final String[] onOffLabels;
    /**
     * drawHelp shows 12 of these at a time; lines starting with a space are body text, the rest
     * headings.
     */
    static final String[] helpLines;
    /**
     * One flag per gallery picture, twenty in all. Event command type 1 sets them, and they live
     * in the gallery record store apart from the save game, so they outlast new games.
     */
    static boolean[] eventUnlocked;
    /**
     * Loop condition of run; clearing it ends the thread and destroys the MIDlet.
     */
    private boolean running;
    /**
     * Shared generator, created and seeded in initGame; randomInt must not run before that.
     */
    static Random random;
    /**
     * Top-level state: 1 play, 2 title menu, 3 gallery, 6 help, 8 loading, 10 shutting down. Both
     * update and paint switch on it.
     */
    int screen = 0;
    /**
     * Counts loading frames. initGame runs when it reads 1, so the first frame only paints the
     * loading screen before the blocking resource load starts.
     */
    int stateTimer = 0;
    /**
     * Shared index whose meaning depends on screen: the title menu entry, the gallery picture, or
     * the help scroll offset. Each screen change resets or restores it.
     */
    int currentMenuItem = 0;
    /**
     * Held only while loading; cleared when the title appears.
     */
    Image loadingImage;
    /**
     * Frame counter used for blinking (tick / 3 % 2 flips every three frames) and for the horse
     * animation; it wraps before growing large.
     */
    private long tick = 0L;
    /**
     * Set last by initGame; the loading screen waits for it.
     */
    boolean loaded = false;
    /**
     * Bit n is set while a key mapped to action n is down, and cleared by keyReleased.
     */
    int heldKeys = 0;
    /**
     * Latest action code from keyPressed. One update consumes it and then resets it to 15, which
     * means no key, so a second press within one frame replaces the first.
     */
    int pressedAction = 15;
    /**
     * Randomly 0 or 1 at start. It selects the title background frame (value plus 1) and the title
     * character frame.
     */
    int titleVariant;
    /**
     * Title cursor picture, loaded lazily and dropped when play starts.
     */
    Image cursorImage;
    /**
     * Loading stage from 0 to 20. drawLoading draws one tick per unit, swaps the loading picture
     * at 2 and replaces it with text after 3.
     */
    int loadProgress = 0;
    /**
     * Play sub-mode: 1 map, 2 action menu, 3 status, 4 quiz, 5 event picture reveal, 6 board
     * puzzle, 7 poem, 10 and 11 memory game, 12 race, 13 and 14 recipe game, 20 ending.
     */
    int uiMode;
    /**
     * Row of locationActions for the place the player stands in, 0 to 7; it also picks the
     * character drawn by drawBackdrop.
     */
    int location;
    /**
     * Map place whose background frame is drawn. It is -1 while the player has left to the map,
     * which runEvent command type 3 checks.
     */
    int lastLocation;
    /**
     * Shared selection index: the map place in mode 1, the position in visibleOptions in mode 2,
     * the answer row in mode 4 and the first ending row shown in mode 20.
     */
    int cursor;
    /**
     * Months since the start, 0-based; reaching 12 starts the ending. formatDate turns it into a
     * calendar month.
     */
    int month;
    /**
     * Day of the month, starting at 1 and bounded by daysPerMonth.
     */
    int day;
    /**
     * Half-day counter; advanceTime rolls the day over when it reaches 2.
     */
    int dayTick;
    /**
     * uiMode to return to once the event picture has been dismissed.
     */
    int previousUiMode;
    /**
     * Pause menu open; while it is set, updateGame only handles that menu and drawGame draws it
     * last.
     */
    boolean showMenu;
    /**
     * A message box is open. Any key turns the page, and closing the last page resumes the current
     * event.
     */
    boolean showDialog;
    /**
     * Highlighted pause menu entry, wrapping in both directions.
     */
    int pauseMenuIndex;
    /**
     * Pages of messageText and the page now shown, counted by countMessagePages.
     */
    int messagePageCount;
    int messagePage;
    /**
     * 0 shows the five stat bars and stamina; 1 shows the two rows of hearts built from stats 6
     * and 7.
     */
    int statusPage;
    /**
     * Frames since the event picture began unrolling; keys are ignored until it reaches 27.
     */
    int eventRevealStep;
    /**
     * Start of the memory or recipe countdown. It is refreshed while an intro message is open, so
     * the time only runs once the message closes.
     */
    long timerStart;
    /**
     * Current message with any speaker prefix already added; getMessagePage cuts pages from it.
     */
    String messageText;
    /**
     * Column indexes into locationActions[location] for the actions currently allowed, rebuilt by
     * updateOptions; cursor indexes this array in mode 2.
     */
    int[] visibleOptions;
    /**
     * Stats 0 to 4 are the five bars, 5 is stamina (reset to 1000 by resting), and 6 to 11 are
     * per-character values that gate actions and feed the ending. All are clamped to 0..1000 after
     * each updateGame.
     */
    int[] stats = new int[13];
    /**
     * Day counts indexed by month. The thirteenth entry keeps month 12, the value that starts the
     * ending, a valid index.
     */
    int[] daysPerMonth = {30, 29, 30, 30, 29, 30, 29, 30, 29, 29, 30, 29, 30};
    /**
     * goBoard[120] picks one of the first four prompts, and entry 4 is appended to it.
     */
    static final String[] goPrompts;
    /**
     * Four stamina bands picked in drawStatus: above 800, above 500, above 200, and the rest.
     */
    static final String[] staminaLabels;
    /**
     * Entry 0 holds one character per calendar month, entry 1 the characters formatDate indexes
     * for days, and entries 2 and 3 are suffixes.
     */
    static final String[] calendarChars;
    /**
     * Indexed by map place, 0 to 6, for the name drawn on the map.
     */
    static final String[] placeNames;
    /**
     * Indexed by the speaker argument of showMessage.
     */
    static final String[] characterNames;
    /**
     * Indexed by action codes from locationActions; drawActionMenu centres names of up to four
     * characters.
     */
    static final String[] actionNames;
    /**
     * Bars 0 to 4 use the first five labels on the status page.
     */
    static final String[] statNames;
    /**
     * Indexed message texts. A '%' forces a page break, and the '%%' in entry 41 is replaced by a
     * character name.
     */
    static final String[] dialogues;
    /**
     * Five ending texts chosen by endingIndex, plus a last entry drawn under whichever ending is
     * shown once its text runs out.
     */
    static final String[] endings;
    /**
     * One row per location: the action codes offered there, in menu order. updateOptions hides
     * some of them, and event conditions match against these codes.
     */
    static final int[][] locationActions;
    /**
     * For each of the seven map places, the place reached with actions 2, 4, 6 and 8 (up, left,
     * right and down), in that column order; an entry equal to its own row keeps the cursor still.
     */
    static final int[][] mapNeighbors;
    /**
     * x, y pairs per map place for the highlight frame and the place name.
     */
    static final int[] mapLabelPositions;
    /**
     * Text and picture index of the event picture on screen, or -1 for none.
     */
    int shownEventImage = -1;
    /**
     * Ending chosen in updateGame once uiMode is 20; -1 until then.
     */
    int endingIndex = -1;
    /**
     * Sprite sheets loaded from z.png chunks in loadResources; every draw method assumes they are
     * set.
     */
    static SpriteSheet characterSheet;
    static SpriteSheet backgroundSheet;
    static SpriteSheet uiSheet;
    static SpriteSheet eventSheet;
    static SpriteSheet puzzleSheet;
    static SpriteSheet miniGameSheet;
    /**
     * Set by drawEnding once a row past the text is painted; select only leaves the ending after
     * that.
     */
    boolean endingFinished;
    /**
     * Sizes read by loadEvents; eventCount also bounds the event flags in the save record.
     */
    static int eventCount;
    static int subEventCount;
    static int commandCount;
    static int textCount;
    /**
     * For each event, indexes into the command arrays. subEventCommands are reached through
     * currentEvent values of 10000 and above.
     */
    static short[][] eventCommands;
    static short[][] subEventCommands;
    /**
     * 21 bytes per event: [0] picture to reveal (99 for none), [1] picture kept after the reveal,
     * [2..4] flag tests, [5..8] start and end month and day, [9..17] three stat-range triples,
     * [18] map place, [19] location, [20] action code.
     */
    static byte[][] eventConditions;
    /**
     * Parallel per-command arrays: a type, then up to two signed byte arguments whose meaning
     * runEvent picks by type.
     */
    static byte[] commandTypes;
    static byte[] commandArgs1;
    static byte[] commandArgs2;
    /**
     * Story flags set by event command type 2 and saved with the game; 64 entries.
     */
    static boolean[] flags;
    /**
     * Marks events that ran to the end or branched into a choice, so triggerEvents never starts
     * them again in the same game.
     */
    static boolean[] eventDone;
    /**
     * Inclusive start and end offsets of each '|'-separated text in textPool, with one extra slot
     * for the text after the last separator.
     */
    static short[] textStart;
    static short[] textEnd;
    static String textPool;
    /**
     * -1 when no event runs, an event index below 10000, or 10000 plus a sub-event index after a
     * choice.
     */
    static int currentEvent;
    /**
     * Position in the running command list. It is -1 while the event picture unrolls, so the first
     * runEvent(true) starts at 0.
     */
    static int commandIndex;
    /**
     * Highlighted option and option count of a choice command; the count is the number of '%' in
     * the choice text.
     */
    static int choiceIndex;
    static int choiceCount;
    /**
     * Title and options of the waiting choice, separated by '%'; drawChoice splits it.
     */
    String choiceText;
    /**
     * True only while triggerEvents runs right after an action is picked, which is what lets
     * conditions tied to a location and action match.
     */
    boolean actionChosen = false;
    /**
     * Ten race cards, values 0 to 9 after shuffling, laid out five per row; an opened card stays
     * face up.
     */
    int[] raceCards = new int[10];
    boolean[] raceCardOpened = new boolean[10];
    /**
     * Per lane, index 0 and 1: scroll speed subtracted each frame, background scroll offset,
     * target x and current x of the horse.
     */
    int[] raceScroll = new int[2];
    int[] raceBackgroundOffset = new int[2];
    int[] raceTarget = new int[2];
    int[] racePosition = new int[2];
    /**
     * Cards opened so far; 3 ends the race and 4 marks the result box as shown.
     */
    int raceTurn;
    /**
     * Lane 0's lead over lane 1 in steps. Each card adds its move minus 4 plus its bonus, so lane
     * 1 in effect moves four steps per turn.
     */
    int raceLead;
    /**
     * Race result; a lead of 0 or more after the last card counts as a win.
     */
    boolean raceWon;
    /**
     * Ingredient sequence to memorise (values 0 to 7), the player's entries and their counts.
     */
    int[] recipe;
    int[] recipeInput;
    int recipeLength;
    int recipeInputCount;
    int quizCount;
    /**
     * Offsets of each quiz entry in quizText, filled by loadQuiz the same way as textStart and
     * textEnd.
     */
    short[] quizStart;
    short[] quizEnd;
    String quizText;
    /**
     * Question, correct answer, then three other answers, split from one quiz entry.
     */
    String[] quizParts = new String[5];
    /**
     * Stat raised by 5 for a right answer, read from the tail of the quiz entry.
     */
    int quizStatIndex;
    /**
     * Shown order of the four answers: answer row i displays quizParts[answerOrder[i] + 1], so a
     * value of 0 marks the right one.
     */
    int[] answerOrder = new int[4];
    /**
     * Row 0 is the picture to memorise and rows 1 to 4 the candidates. Each row records whether
     * each of five overlay parts is shown.
     */
    boolean[][] memoryPictures = new boolean[5][5];
    /**
     * Which of four picture sets is used; its frames start at set * 6 in puzzleSheet.
     */
    int memoryPictureSet;
    /**
     * How long the recipe stays on screen in mode 13, in seconds; also the start of the countdown.
     */
    static int recipeShowSeconds;
    /**
     * For each picture set, the x and y offsets of the five overlay parts relative to the base
     * picture.
     */
    byte[][] memoryPartOffsets = {{8, 5, 42, 5, 2, 45, 27, 46, 13, 63}, {0, 16, 16, 10, 13, 48, 28, 61, 58, 45},
            {0, 42, 19, 16, 37, 19, 50, 11, 37, 58}, {10, 15, 27, 7, 32, 25, 60, 19, 64, 60}};
    /**
     * 122 bytes copied from goProblems: 120 cells, 12 per row over 10 rows, then the prompt index
     * and the difficulty, which doubles as a bonus.
     */
    byte[] goBoard;
    byte[] goProblems;
    /**
     * Grid cursor shared by the board, memory, race and recipe games; each starter resets it.
     */
    int cursorColumn;
    int cursorRow;
    /**
     * Number of board problems, read from the chunk's count byte.
     */
    int goProblemCount;
    int poemCount;
    /**
     * 14 bytes per poem: the start x, y of its four lines, then the x, y of the three blanks, in
     * cell units.
     */
    byte[] poemLayout;
    /**
     * 37 characters per poem: four lines of seven, then three wrong options for each of the three
     * blanks.
     */
    String[] poemTexts;
    int poemIndex;
    /**
     * Option picked for each blank; 0 is the poem's own character.
     */
    int[] poemAnswers = new int[3];
    /**
     * Shuffled option numbers 0 to 3 offered for each blank.
     */
    int[][] poemChoices = new int[3][4];
    /**
     * Blank being filled, 0 to 2, ending at 3 when all are set.
     */
    int poemBlank;
    /**
     * Highlighted option in the poem game, wrapping over 0 to 3.
     */
    int poemChoice;
    /**
     * True characters of the three blanks, recorded by drawPoem while it walks the lines.
     */
    char[] poemSolution = new char[3];
    /**
     * Triples of frame offset, x and y for the race scenery, drawn three times 100 pixels apart so
     * scrolling wraps.
     */
    int[] raceScenery = {2, -12, 0, 1, 0, 2, 2, 18, 0, 0, 38, 5, 1, 59, 2, 0, 69, 5, 2, 91, 0, 1, 103, 2};
    /**
     * Frames left in the action menu shake; it counts down from shakeMax after each cursor move.
     */
    int arrowStep = 0;
    /**
     * Menu row the cursor just left, drawn shrinking back during the shake.
     */
    int previousCursor = 0;
    int shakeMax = 3;

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        eventLabels = new String[]{"\u4e8b\u4ef6\u5b8c\u6210\uff1a", "\u5f53\u524d\u4e8b\u4ef6\uff1a",
                "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014"};
        mainMenuItems = new String[]{"开始游戏", "继续游戏", "事件图鉴", "游戏音乐：%s%", "帮助说明", "退出游戏"};
        pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u5b58\u76d8\u8fd4\u56de", "\u6e38\u620f\u97f3\u4e50\uff1a%s%",
                "\u9000\u51fa\u6e38\u620f"};
        onOffLabels = new String[]{"关", "开"};
        helpLines = new String[]{"\u3010\u6e38\u620f\u4ecb\u7ecd\u3011",
                " \u3000\u3000\u300a\u7ea2\u697c\u68a6\u300b\u662f\u4e00\u6b3e\u4ee5\u6211",
                " \u56fd\u56db\u5927\u53e4\u5178\u540d\u8457\u4e4b\u9996\u7684\u7ea2\u697c",
                " \u68a6\u4e3a\u80cc\u666f\u7684\u53e4\u5178\u6587\u5316\u6e38\u620f\u3002",
                " \u3000\u3000\u6e38\u620f\u901a\u8fc7\u5b9d\u7389\u7684\u89c6\u89d2\uff0c",
                " \u529b\u56fe\u771f\u5b9e\u5f97\u518d\u73b0\u4e86\u5305\u62ec\u201c\u9edb",
                " \u7389\u846c\u82b1\u201d\u3001\u201c\u6d77\u68e0\u7ed3\u793e\u201d\u3001",
                " \u201c\u96c5\u5236\u706f\u8c1c\u201d\u3001\u201c\u9edb\u7389\u711a\u7a3f\u201d",
                " \u7b49\u5728\u5185\u7684\u4e66\u4e2d\u4e8b\u4ef6\u3002\u89e6\u53d1\u4e8b",
                " \u4ef6\u540e\u8fd8\u6709\u7cbe\u7f8e\u56fe\u9274\u4f9b\u73a9\u5bb6\u968f",
                " \u65f6\u89c2\u8d4f\u3002",
                " \u3000\u3000\u6e38\u620f\u540c\u65f6\u5305\u542b\u591a\u4e2a\u5999\u8da3",
                " \u6a2a\u751f\u4e14\u5145\u6ee1\u6587\u5316\u5185\u6db5\u7684\u5c0f\u6e38",
                " \u620f\uff0c\u5305\u62ec\u624b\u8c08\uff0c\u7b54\u9898\uff0c\u586b\u8bd7",
                " \uff0c\u8d5b\u9a6c\uff0c\u914d\u836f\uff0c\u8bc6\u4eba\u7b49\u3002\u753b",
                " \u9762\u7cbe\u7f8e\uff0c\u5bf9\u767d\u7cbe\u5f69\uff0c\u5b9e\u5c5e\u4fee",
                " \u8eab\u517b\u6027\uff0c\u4f11\u95f2\u5a31\u4e50\u4e4b\u4f73\u54c1\u3002", " ",
                "\u3010\u64cd\u4f5c\u8bf4\u660e\u3011",
                " \u3000\u3000\u5728\u83dc\u5355\u64cd\u4f5c\u65f6\uff0c\u65b9\u5411\u952e",
                " \u6216\u6570\u5b57\u952e2\u30014\u30016\u30018\u6765\u79fb\u52a8",
                " \u83dc\u5355\u9009\u9879\u5185\u5bb9\uff0c\u786e\u5b9a\u952e\u6216\u6570",
                " \u5b57\u952e5\u9009\u62e9\u83dc\u5355\u9009\u9879\uff0c\u53f3\u8f6f\u952e",
                " \u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355\u3002\u6e38\u620f\u8fdb\u884c",
                " \u8fc7\u7a0b\u4e2d\uff0c\u901a\u8fc7\u5de6\u8f6f\u952e\u5f39\u51fa",
                " \u83dc\u5355\uff0c\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2\u3001",
                " 4\u30016\u30018\u6765\u79fb\u52a8\uff0c\u786e\u5b9a\u952e\u6216",
                " \u6570\u5b57\u952e5\u8868\u793a\u786e\u5b9a\u3002", " ", "\u3010\u5ba2\u670d\u4fe1\u606f\u3011",
                " 示例发行商", " http://publisher.example",
                " \u5ba2\u670d\u7535\u8bdd", " 000-00000000", " \u5ba2\u670d\u90ae\u4ef6", " support@publisher.example",
                " ", "\u3010\u7248\u6743\u6240\u6709\u3011",
                " 示例开发商", " http://developer.example"};
        goPrompts = new String[]{"黑先活", "白先活", "黑先杀", "白先杀", "，该在哪里落子？"};
        staminaLabels = new String[]{"神采飞扬", "精力充沛", "精神倦怠", "精疲力尽"};
        calendarChars = new String[]{"正二三四五六七八九十冬腊", "十一二三四五六七八九初十廿卅", "月", "日"};
        placeNames = new String[]{"怡红院", "潇湘馆", "蘅芜院", "栊翠庵", "秋爽斋", "暖香坞", "牡丹亭"};
        characterNames = new String[]{"贾宝玉", "林黛玉", "薛宝钗", "妙玉", "史湘云", "袭人", "晴雯", "警幻仙姑", "莺儿", "贾政", "清客", "贾母", "探春", "李纨", "薛宝琴", "紫鹃", "小丫环"};
        actionNames = new String[]{"聊天", "玩耍", "亲昵", "学习", "出门", "休息", "找袭人", "找晴雯", "找史湘云", "找林黛玉", "找薛宝钗", "查看状态", "查看好感", "心有灵犀", "手谈", "回自己屋", "赛马", "配药", "填诗"};
        statNames = new String[]{"灵气", "学业", "豪气", "才华", "人缘", "体力"};
        dialogues = new String[]{"\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u53c8\u5728\u7761\u89c9\uff1f%\u6797\u9edb\u7389\uff1a\u8d77\u5148\u6709\u4e9b\u4e0d\u9002\uff0c\u5982\u4eca\u5df2\u5927\u597d\u4e86\uff0c\u4f60\u4e14\u5750\u4e0b\u6162\u6162\u804a\u3002",
                "\u6797\u9edb\u7389\uff1a\u6211\u7565\u7565\u6b47\u4f1a\u513f\uff0c\u4f60\u4e14\u53bb\u522b\u5904\u95f9\u4f1a\u513f\u518d\u6765\u3002%\u8d3e\u5b9d\u7389\uff1a\u6211\u5f80\u54ea\u91cc\u53bb\u5462\uff0c\u89c1\u4e86\u522b\u4eba\u5c31\u602a\u817b\u7684\u3002%\u6797\u9edb\u7389\uff1a\u4f60\u65e2\u8981\u5728\u8fd9\u91cc\uff0c\u90a3\u8fb9\u53bb\u8001\u8001\u5b9e\u5b9e\u7684\u5750\u7740\uff0c\u54b1\u4eec\u8bf4\u8bdd\u513f\u3002",
                "\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\uff0c\u6211\u5c31\u662f\u4e2a\u201c\u591a\u6101\u591a\u75c5\u7684\u8eab\u201d\uff0c\u4f60\u5c31\u662f\u90a3\u201c\u503e\u56fd\u503e\u57ce\u7684\u8c8c\u201d\u3002%\u6797\u9edb\u7389\uff1a\u4f60\u8fd9\u8be5\u6b7b\u7684\uff0c\u53c8\u80e1\u8bf4\u6b3a\u8d1f\u6211\u4e86\uff01%\u8d3e\u5b9d\u7389\uff1a\u597d\u59b9\u59b9\uff0c\u5343\u4e07\u9976\u6211\u8fd9\u4e00\u906d\u513f\u7f62\uff01",
                "\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u8fd9\u4e24\u5929\u8eab\u5b50\u53ef\u597d\u4e86\u4e9b\uff1f\u6c14\u8272\u5012\u89c9\u9759\u4e9b\uff0c\u53ea\u662f\u4e3a\u4f55\u53c8\u4f24\u5fc3\u4e86\uff1f%\u6797\u9edb\u7389\uff1a\u53ef\u662f\u4f60\u6ca1\u7684\u8bf4\u4e86\u3002\u597d\u597d\u7684\uff0c\u6211\u5982\u4f55\u53c8\u4f24\u5fc3\u4e86\uff1f%\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u8138\u4e0a\u73b0\u6709\u6cea\u75d5\uff0c\u5982\u4f55\u8fd8\u54c4\u6211\u5462\uff1f\u53ea\u662f\u6211\u60f3\u59b9\u59b9\u7d20\u65e5\u672c\u6765\u591a\u75c5\uff0c\u51e1\u4e8b\u5f53\u5404\u81ea\u5bbd\u89e3\uff0c\u4e0d\u53ef\u8fc7\u4f5c\u65e0\u76ca\u4e4b\u60b2\u3002\u82e5\u4f5c\u8df5\u574f\u4e86\u8eab\u5b50\uff0c\u4f7f\u6211\u2014\u2014",
                "\u859b\u5b9d\u9497\uff1a\u5b9d\u5144\u5f1f\u53c8\u8fc7\u6765\u73a9\u4e86\uff1f\u53ef\u4e0d\u8981\u8d2a\u73a9\u8bef\u4e86\u5b66\u4e1a\u554a\u3002%\u8d3e\u5b9d\u7389\uff1a\u59d0\u59d0\u4f55\u5fc5\u63d0\u8fd9\u4e9b\u52b3\u4ec0\u5b50\uff0c\u7aef\u7684\u626b\u5174\u3002%\u859b\u5b9d\u9497\uff1a\u4eca\u65e5\u4e0d\u63d0\u4e5f\u7f62\uff0c\u5b9d\u5144\u5f1f\u4e14\u5750\u4e0b\u8bf4\u8bdd\u3002",
                "\u8d3e\u5b9d\u7389\uff1a\u602a\u4e0d\u5f97\u4ed6\u4eec\u62ff\u59d0\u59d0\u6bd4\u6768\u5983\uff0c\u539f\u4e5f\u5bcc\u80ce\u4e9b\u3002%\u859b\u5b9d\u9497\uff1a\u6211\u5012\u50cf\u6768\u5983\uff0c\u53ea\u662f\u6ca1\u4e2a\u597d\u54e5\u54e5\u597d\u5144\u5f1f\u53ef\u4ee5\u505a\u5f97\u6768\u56fd\u5fe0\u7684\uff01%\u8d3e\u5b9d\u7389\uff1a\u4e00\u65f6\u5931\u8a00\uff0c\u59d0\u59d0\u83ab\u602a\u83ab\u602a\u3002",
                "\u859b\u5b9d\u9497\uff1a\u5b9d\u5144\u5f1f\u4eca\u65e5\u600e\u4e48\u6709\u95f2\u5fc3\u8fc7\u6765\uff1f%\u8d3e\u5b9d\u7389\uff1a\u5de6\u53f3\u65e0\u4e8b\uff0c\u8fc7\u6765\u770b\u770b\u59d0\u59d0\u3002%\u859b\u5b9d\u9497\uff1a\u65e2\u6765\u4e86\uff0c\u4e14\u5750\u4e0b\u6211\u8003\u4f60\u4e00\u8003\uff0c\u770b\u4f60\u8bd7\u8bcd\u5b66\u5f97\u5982\u4f55\u3002",
                "\u53f2\u6e58\u4e91\uff1a\u7231\u54e5\u54e5\uff0c\u4eca\u5929\u600e\u4e48\u6709\u7a7a\u966a\u6211\u804a\u5929\uff1f\u6ca1\u53bb\u627e\u6797\u59d0\u59d0\uff1f",
                "\u8d3e\u5b9d\u7389\uff1a\u597d\u59b9\u59b9\uff0c\u6765\u5e2e\u6211\u6376\u6376\u80cc\u5427\u3002%\u53f2\u6e58\u4e91\uff1a\u5982\u4eca\u53ef\u4e0d\u80fd\u4e86\u3002%\u8d3e\u5b9d\u7389\uff1a\u5c0f\u7684\u65f6\u5019\u4f60\u4e0d\u662f\u7ecf\u5e38\u5e2e\u6211\u6376\u80cc\u7684\u5417\uff1f\u600e\u4e48\u73b0\u5728\u53c8\u4e0d\u80fd\u4e86\uff1f%\u53f2\u6e58\u4e91\uff1a\u5982\u4eca\u53ef\u6bd4\u4e0d\u5f97\u5c0f\u65f6\u5019\u4e86\u3002\u4f55\u51b5\u8fd9\u6837\u88ab\u6797\u59d0\u59d0\u5b9d\u59d0\u59d0\u770b\u5230\u4e86\uff0c\u7ec8\u4e0d\u5927\u597d\u3002",
                "\u5999\u7389\uff1a\u4ece\u4f55\u5904\u6765\uff1f%\u8d3e\u5b9d\u7389\uff1a\u4ece\u6765\u5904\u6765\u3002%\u5999\u7389\uff1a\u4f60\u4eca\u65e5\u6709\u5584\u7f18\uff0c\u5750\u3002",
                "\u6674\u96ef\uff1a\u53bb\u53bb\u53bb\uff0c\u53c8\u6765\u54c4\u6211\u73a9\u4e86\uff0c\u8fd8\u4e0d\u53bb\u966a\u4f60\u90a3\u4e9b\u59b9\u59b9\u4eec\u53bb\u3002",
                "\u6674\u96ef\uff1a\u53ef\u522b\u8ba9\u4f60\u7684\u90a3\u4e9b\u59b9\u59b9\u4eec\u770b\u5230\u54e6\uff01",
                "\u88ad\u4eba\uff1a\u5c0f\u7956\u5b97\u83ab\u5149\u987e\u7740\u8d2a\u987d\uff0c\u8fd8\u662f\u6e29\u4e60\u6e29\u4e60\u529f\u8bfe\u7684\u597d\u3002\u5230\u65f6\u5019\u8001\u7237\u5b50\u95ee\u8d77\u6765\uff0c\u4e5f\u597d\u6709\u4e2a\u4ea4\u4ee3\u3002",
                "\u88ad\u4eba\uff1a\u5c0f\u7956\u5b97\u8fd9\u662f\u505a\u4ec0\u4e48\uff1f\u4e14\u5feb\u8d77\u6765\uff0c\u8ba9\u4eba\u770b\u5230\u4e86\u4e0d\u597d\u3002",
                "\u6211\u521a\u60f3\u5230\u4e86\u4e00\u4e2a\u6709\u610f\u601d\u7684\u9898\u76ee\uff0c\u4f60\u8981\u4e0d\u8981\u770b\u770b\uff1f",
                "\u4e0d\u9519\uff0c\u8fd8\u7b97\u6709\u4e9b\u89c1\u8bc6\u3002",
                "\u679c\u7136\u662f\u5934\u5446\u96c1\u3002",
                "\u5b9d\u5144\u5f1f\u6765\u7684\u6b63\u597d\uff0c\u529f\u8bfe\u6e29\u4e60\u7684\u5982\u4f55\u4e86\uff1f\u6211\u4e14\u8003\u4f60\u4e00\u8003\u3002",
                "\u7b54\u5f97\u4e0d\u9519\uff0c\u4f60\u5929\u5206\u672c\u662f\u9ad8\u7684\uff0c\u5982\u80fd\u7528\u529f\uff0c\u4e0d\u6101\u6ca1\u6709\u91d1\u699c\u9898\u540d\u4e4b\u65e5\u3002",
                "\u7b54\u9519\u4e86\uff0c\u770b\u6765\u8fd8\u9700\u7ee7\u7eed\u7528\u529f\u554a\u3002",
                "\u6709\u4e00\u9898\u8003\u4f60\u4e00\u8003\u3002", "\u5bf9\u3002", "\u9519\u3002",
                "\u7231\u54e5\u54e5\uff0c\u6765\u5e2e\u6211\u770b\u770b\u8fd9\u9053\u9898\u600e\u4e48\u7b54\u3002",
                "\u7b54\u5bf9\u4e86\uff01",
                "\u54ce\u5440\uff0c\u597d\u8c61\u4e0d\u5bf9\uff0c\u4f60\u518d\u60f3\u60f3\uff1f",
                "\u5f85\u6211\u6446\u4e00\u68cb\u5c40\uff0c\u770b\u770b\u4f60\u7684\u68cb\u827a\u53ef\u6709\u957f\u8fdb\u3002",
                "\u597d\u68cb\u3002",
                "\u82e5\u662f\u6211\u5982\u6b64\u5982\u6b64\uff0c\u4f60\u53c8\u5982\u4f55\u5e94\u4ed8\uff1f%\u8d3e\u5b9d\u7389\uff1a\u54ce\u5440\u3002",
                "\u5728\u8fd9\u513f\u4f60\u53ef\u4ee5\u63d0\u9ad8\u4f60\u7684\u4eba\u7f18\u54e6\uff0c\u4eba\u7f18\u9ad8\u4e86\u7684\u8bdd\u548c\u4f60\u90a3\u4e9b\u59d0\u59d0\u59b9\u59b9\u641e\u597d\u5173\u7cfb\u5c31\u5bb9\u6613\u5566\u3002\u65b9\u6cd5\u4e5f\u5f88\u7b80\u5355\uff0c\u4f60\u5148\u770b\u5f20\u8fd9\u4e9b\u59d0\u59d0\u59b9\u59b9\u7684\u753b\u50cf\uff0c\u518d\u4ece\u56db\u5f20\u56fe\u91cc\u6311\u51fa\u4f60\u521a\u624d\u770b\u5230\u7684\u90a3\u5f20\u5c31\u884c\u4e86\u3002",
                "\u773c\u529b\u4e0d\u9519\uff01",
                "\u600e\u4e48\u641e\u5f97\uff0c\u8fde\u4f60\u90a3\u4e9b\u59d0\u59d0\u59b9\u59b9\u90fd\u4e0d\u8ba4\u8bc6\u4e86\uff1f",
                "\u7231\u54e5\u54e5\uff0c\u54b1\u4eec\u6765\u6bd4\u8d5b\u9a91\u9a6c\u597d\u4e0d\u597d\uff1f\u89c4\u5219\u5f88\u7b80\u5355\u7684\uff0c\u4e00\u5171\u4e09\u4e2a\u56de\u5408\uff0c\u4f60\u53ea\u8981\u6bcf\u4e2a\u56de\u5408\u7ffb\u5f00\u4e00\u5f20\u5361\u7247\uff0c\u4f60\u7684\u9a6c\u5c31\u4f1a\u6309\u7167\u5361\u7247\u4e0a\u7684\u6307\u793a\u884c\u52a8\u4e86\u3002\u6700\u540e\u8c01\u5148\u5230\u7ec8\u70b9\uff0c\u8c01\u5c31\u7b97\u8d62\u4e86\uff01",
                "\u7231\u54e5\u54e5\uff0c\u60f3\u4e0d\u5230\u4f60\u9a91\u672f\u5982\u6b64\u9ad8\u660e\uff01",
                "\u600e\u6837\uff0c\u5dfe\u5e3c\u4e0d\u8ba9\u987b\u7709\u5427\uff01",
                "\u4e09\u59b9\u59b9\u4e0d\u5728\uff0c\u8fd8\u662f\u6539\u65e5\u518d\u6765\u597d\u4e86\u3002",
                "\u7a7a\u8361\u8361\u7684\u8fde\u4e2a\u4eba\u4e5f\u6ca1\u6709\uff0c\u6211\u8fd8\u662f\u53bb\u522b\u5904\u597d\u4e86\u3002",
                "\u597d\u5026\u554a\u2026\u2026\u770b\u6765\u9700\u8981\u56de\u53bb\u4f11\u606f\u4f1a\u513f\u4e86\u3002",
                "\u597d\u7761\u554a\u597d\u7761\u2026\u2026\u4e00\u89c9\u9192\u6765\u771f\u662f\u795e\u6e05\u6c14\u723d\uff0c\u4e14\u51fa\u53bb\u8d70\u8d70\u3002",
                "\u55ef\uff0c\u5b9d\u59d1\u5a18\u548c\u6797\u59d1\u5a18\u5bf9\u5c0f\u7956\u5b97\u7684\u770b\u6cd5\u662f\u8fd9\u6837\u7684\uff1a",
                "\u5c0f\u7956\u5b97\u5982\u4eca\u4e5f\u5927\u4e86\uff0c\u548c\u4f60\u90a3\u4e9b\u59d0\u59d0\u59b9\u59b9\uff0c\u8fd8\u662f\u907f\u4e9b\u5acc\u7591\u7684\u597d\u3002\u514d\u5f97\u4eba\u5bb6\u98ce\u8a00\u98ce\u8bed\u3002",
                "\u65f6\u5149\u98de\u901d\uff0c\u4f60\u548c%%\u5f00\u5fc3\u7684\u73a9\u800d\u7740\uff0c\u4e0d\u89c9\u5df2\u662f\u7ea2\u65e5\u897f\u6c89\u3002",
                "\u7b54\u5f97\u4e0d\u9519\uff0c\u4f60\u5929\u5206\u672c\u662f\u9ad8\u7684\uff0c\u5982\u80fd\u7528\u529f\uff0c\u4e0d\u6101\u6ca1\u6709\u91d1\u699c\u9898\u540d\u4e4b\u65e5\u3002",
                "\u9a6c\u9a6c\u864e\u864e\uff0c\u5bf9\u4e86\u4e24\u4e2a\uff0c\u8fd8\u8981\u7ee7\u7eed\u52aa\u529b\u3002",
                "\u7b54\u9519\u4e86\u4e24\u4e2a\uff0c\u770b\u6765\u8fd8\u9700\u7ee7\u7eed\u7528\u529f\u554a\u3002",
                "\u5168\u90fd\u9519\u4e86\uff0c\u4f60\u6700\u8fd1\u53c8\u6ca1\u597d\u597d\u770b\u4e66\u3002",
                "\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u53c8\u8981\u5403\u836f\uff1f\u4e0d\u5982\u6211\u6765\u5e2e\u4f60\u714e\u836f\u5427\u3002%\u7d2b\u9e43\uff1a\u96be\u5f97\u4e8c\u7237\u6709\u8fd9\u4efd\u5fc3\uff0c\u4f60\u5148\u770b\u6211\u914d\u4e00\u904d\u836f\uff0c\u7136\u540e\u987a\u5e8f\u4f9d\u6837\u846b\u82a6\u5c31\u53ef\u4ee5\u4e86\u3002%\u8d3e\u5b9d\u7389\uff1a\u597d\u3002",
                "\u7d2b\u9e43\uff1a\u4e0d\u9519\u3002\u4e8c\u7237\u771f\u662f\u5929\u8d4b\u8fc7\u4eba\uff0c\u5a62\u5b50\u8fd9\u5c31\u7ed9\u59d1\u5a18\u7aef\u53bb\u3002",
                "\u7d2b\u9e43\uff1a\u4e0d\u6210\uff0c\u8fd8\u662f\u5a62\u5b50\u6765\u5427\uff0c\u4e8c\u7237\u6709\u8fd9\u4efd\u5fc3\uff0c\u59d1\u5a18\u5c31\u5f88\u9ad8\u5174\u4e86\u3002"};
        endings = new String[]{"\u3000\u3000\u8fd9\u4e00\u65e5\u5b9d\u7389\u6b63\u5728\u9edb\u7389\u623f\u4e2d\u95f2\u5750\uff0c\u5ffd\u7136\u9053\u201c\u597d\u59b9\u59b9\uff0c\u6211\u4eec\u4e00\u751f\u4e00\u4e16\u4e5f\u4e0d\u8981\u5206\u79bb\uff0c\u597d\u4e0d\u597d\uff1f\u201d%\u3000\u3000\u9edb\u7389\u8fd8\u672a\u7b54\u8bdd\uff0c\u5ffd\u7136\u5929\u7a7a\u4e2d\u4f20\u6765\u4e00\u9635\u7f25\u7f08\u7684\u4ed9\u4e50\uff0c\u82e5\u6709\u82e5\u65e0\u3002%\u3000\u3000\u5b9d\u7389\u5374\u8df3\u4e86\u8d77\u6765\uff0c\u5bf9\u7740\u7a7a\u4e2d\u558a\u9053\u201c\u795e\u4ed9\u59d0\u59d0\uff0c\u662f\u4f60\u4e48\uff1f\u201d%\u3000\u3000\u201c\u4e00\u4e2a\u662f\u9606\u82d1\u4ed9\u8469\uff0c\u4e00\u4e2a\u662f\u7f8e\u7389\u65e0\u7455\u3002\u82e5\u8bf4\u6ca1\u5947\u7f18\uff0c\u4eca\u751f\u504f\u53c8\u9047\u7740\u4ed6\uff0c\u82e5\u8bf4\u6709\u5947\u7f18\uff0c\u5982\u4f55\u5fc3\u4e8b\u7ec8\u865a\u5316\uff1f\u4e00\u4e2a\u6789\u81ea\u55df\u5440\uff0c\u4e00\u4e2a\u7a7a\u52b3\u7275\u6302\u3002\u4e00\u4e2a\u662f\u6c34\u4e2d\u6708\uff0c\u4e00\u4e2a\u662f\u955c\u4e2d\u82b1\u3002\u60f3\u773c\u4e2d\u80fd\u6709\u591a\u5c11\u6cea\u73e0\u513f\uff0c\u600e\u7ecf\u5f97\u79cb\u6d41\u5230\u51ac\u5c3d\uff0c\u6625\u6d41\u5230\u590f\uff01\u201d\u7a7a\u4e2d\u5e76\u65e0\u4eba\u7b54\u8bdd\uff0c\u5374\u4f20\u6765\u8fd9\u4e48\u4e00\u6bb5\u3002%\u3000\u3000\u4e00\u66f2\u300a\u6789\u51dd\u7709\u300b\u7f62\uff0c\u4e8c\u4eba\u7686\u90fd\u6d41\u4e0b\u6cea\u6765\u3002\u90a3\u4ed9\u4e50\u5374\u8fd8\u4e0d\u80af\u505c\uff0c\u5ffd\u53c8\u4e00\u4eba\u65a5\u9053\u201c\u788c\u788c\u7ea2\u5c18\uff0c\u604b\u65e0\u53ef\u604b\uff0c\u4f55\u4e0d\u901f\u5f52\uff01\u201d%\u3000\u3000\u7b2c\u4e8c\u65e5\uff0c\u56ed\u5185\u904d\u5bfb\u4e0d\u89c1\u5b9d\u9edb\u4e8c\u4eba\u7684\u8e2a\u5f71\uff0c\u95ee\u8d77\u7d2b\u9e43\uff0c\u8bf4\u9053\u4e8c\u4eba\u643a\u624b\u98de\u5347\u53bb\u4e86\uff0c\u4f17\u4eba\u867d\u4e0d\u80af\u4fe1\uff0c\u4f46\u8fd9\u7d2b\u9e43\u662f\u4e2a\u4e0d\u80af\u8bf4\u8c0e\u7684\uff0c\u53c8\u51e0\u65e5\u5bfb\u4e0d\u5230\uff0c\u53ea\u5f97\u7531\u5b83\u53bb\u4e86\u3002",
                "\u3000\u3000\u5374\u8bf4\u8fd9\u5b9d\u7389\u548c\u5b9d\u9497\u611f\u60c5\u65e5\u6df1\uff0c\u8d3e\u6bcd\u770b\u5728\u5fc3\u91cc\uff0c\u5e73\u65e5\u4e5f\u6b22\u559c\u8fd9\u5b9d\u9497\u7684\u6301\u91cd\uff0c\u4e8e\u662f\u62e9\u4e86\u4e2a\u65e5\u5b50\uff0c\u4fbf\u8981\u4ee4\u4e8c\u4eba\u5b8c\u5a5a\u3002%\u3000\u3000\u4f17\u4eba\u8d77\u521d\u8fd8\u62c5\u5fc3\u90a3\u9edb\u7389\uff0c\u8c01\u77e5\u5979\u542c\u4e86\u4e4b\u540e\uff0c\u53ea\u6de1\u6de1\u9053\u4e86\u58f0\u8d3a\u559c\uff0c\u4fbf\u4e0d\u518d\u6709\u5176\u4ed6\u8868\u793a\u3002%\u3000\u3000\u8fd9\u65e5\u4e8c\u4eba\u5f85\u5165\u6d1e\u623f\u4e4b\u9645\uff0c\u5ffd\u7136\u4e0d\u77e5\u4f55\u5904\u4f20\u6765\u4e00\u9635\u4e50\u58f0\uff0c\u4f3c\u6709\u4eba\u4f4e\u58f0\u541f\u5531\u201c\u90fd\u9053\u662f\u91d1\u7389\u826f\u59fb\uff0c\u4ffa\u53ea\u5ff5\u6728\u77f3\u524d\u76df\u3002\u7a7a\u5bf9\u7740\uff0c\u5c71\u4e2d\u9ad8\u58eb\u6676\u83b9\u96ea\uff0c\u7ec8\u4e0d\u5fd8\uff0c\u4e16\u5916\u4ed9\u59dd\u5bc2\u5bde\u6797\u3002\u53f9\u4eba\u95f4\uff0c\u7f8e\u4e2d\u4e0d\u8db3\u4eca\u65b9\u4fe1\u3002\u7eb5\u7136\u662f\u9f50\u7709\u4e3e\u6848\uff0c\u5230\u5e95\u610f\u96be\u5e73\u3002\u201d%\u3000\u3000\u5b9d\u9497\u770b\u90a3\u5b9d\u7389\u65f6\uff0c\u5df2\u662f\u75f4\u75f4\u542c\u5f97\u5165\u4e86\u795e\uff0c\u5fc3\u5934\u4e5f\u96be\u514d\u60c6\u6005\u201c\u5728\u4ed6\u5fc3\u91cc\uff0c\u7ec8\u662f\u96be\u653e\u4e0b\u6797\u59b9\u59b9\u7684\u4e86\u3002\u201d\u4e00\u5ff5\u53ca\u6b64\uff0c\u66f4\u89c9\u5f53\u60dc\u53d6\u773c\u524d\u4eba\uff0c\u4e8e\u662f\u7275\u4e86\u4e0b\u5b9d\u7389\u7684\u624b\uff0c\u4f4e\u58f0\u8bf4\u201c\u6211\u4eec\u8fdb\u53bb\u5427\u3002\u201d",
                "\u3000\u3000\u5374\u8bf4\u8fd9\u7d2b\u9e43\u6c14\u6025\uff0c\u4e5f\u987e\u4e0d\u5f97\u4ec0\u4e48\u4fbf\u5077\u5077\u6e9c\u5230\u6021\u7ea2\u9662\u91cc\uff0c\u60f3\u770b\u770b\u8fd9\u5b9d\u7389\u5982\u4eca\u662f\u4ec0\u4e48\u6a21\u6837\u3002%\u3000\u3000\u5374\u8bf4\u5b9d\u7389\u867d\u7136\u5931\u7389\u660f\u8069\uff0c\u4f46\u51e4\u59d0\u6b64\u8ba1\u679c\u7136\u6b79\u6bd2\uff0c\u4ed6\u5982\u4eca\u53ea\u5f53\u8981\u8fce\u5a36\u9edb\u7389\uff0c\u771f\u4e43\u662f\u4ece\u53e4\u81f3\u4eca\u5929\u4e0a\u4eba\u95f4\u7b2c\u4e00\u4ef6\u7545\u5fc3\u6ee1\u610f\u7684\u4e8b\u4e86\uff0c\u90a3\u8eab\u5b50\u987f\u89c9\u5065\u65fa\u8d77\u6765\uff0c\u7d2b\u9e43\u770b\u5230\uff0c\u53c8\u662f\u751f\u6c14\u53c8\u662f\u4f24\u5fc3\u3002%\u3000\u3000\u5f85\u5230\u5b9d\u7389\u5b9d\u9497\u62dc\u8fc7\u5802\u884c\u8fc7\u793c\uff0c\u5c06\u5165\u6d1e\u623f\u4e4b\u65f6\uff1b\u5ffd\u95fb\u95e8\u5916\u6709\u54c0\u53f7\u4e4b\u58f0\uff0c\u8fd9\u5b9d\u7389\u867d\u7136\u660f\u8069\uff0c\u5374\u4e5f\u5403\u4e86\u4e00\u60ca\uff0c\u5fd9\u62e6\u4f4f\u4e00\u4e2a\u4e2b\u73af\u95ee\u9053\u201c\u5916\u9762\u8fd9\u662f\u600e\u4e48\u4e86\uff1f\u201d%\u3000\u3000\u5374\u4e5f\u662f\u5de7\uff0c\u8fd9\u4e2b\u73af\u6070\u662f\u96ea\u96c1\u2014\u2014\u5f53\u65f6\u51e4\u59d0\u547d\u5979\u6276\u65b0\u4eba\u51fa\u6765\uff0c\u597d\u6559\u5b9d\u7389\u4e0d\u7591\uff0c\u53ea\u56e0\u5979\u662f\u9edb\u7389\u4ece\u5bb6\u91cc\u5e26\u6765\u7684\u3002\u5f53\u4e0b\u96ea\u96c1\u5fc3\u4e2d\u607c\u6781\u5b9d\u7389\uff0c\u6ca1\u597d\u6c14\u5730\u7b54\u9053\uff1a\u201c\u6797\u59b9\u59b9\u5f52\u5929\u5566\uff01\u8c05\u4f60\u4e5f\u4e0d\u653e\u5728\u5fc3\u4e0a\uff0c\u597d\u597d\u7684\u505a\u4f60\u7684\u65b0\u90ce\u5b98\u7f62\uff01\u201d%\u3000\u3000\u5b9d\u7389\u542c\u5f97\uff0c\u53ea\u6014\u5f97\u4e00\u6014\uff0c\u4fbf\u660f\u8ff7\u8fc7\u53bb\u3002",
                "\u3000\u3000\u5374\u8bf4\u81ea\u6674\u96ef\u6b7b\u540e\uff0c\u5b9d\u7389\u4fbf\u9547\u65e5\u5fc3\u795e\u4e0d\u5b81\uff0c\u8336\u996d\u4e0d\u601d\u3002\u8fde\u5b9d\u9497\u6216\u9edb\u7389\u6765\u627e\u4ed6\uff0c\u4e5f\u5e38\u5e38\u88ab\u4ed6\u63a8\u800c\u4e0d\u89c1\u3002%\u3000\u3000\u8fd9\u65e5\u665a\u996d\u65f6\u5206\uff0c\u88ad\u4eba\u7167\u4f8b\u53bb\u53eb\u5b9d\u7389\u5403\u996d\uff0c\u8fde\u53eb\u51e0\u58f0\u5374\u4e0d\u542c\u6709\u4eba\u56de\u7b54\u3002\u88ad\u4eba\u7565\u7565\u6709\u4e9b\u614c\u795e\uff0c\u63a8\u95e8\u770b\u65f6\uff0c\u4e0d\u89c1\u5b9d\u7389\uff0c\u5374\u53d1\u73b0\u4e86\u4e00\u5c01\u4fe1\u3002%\u3000\u3000\u4fe1\u5f88\u957f\uff0c\u5927\u81f4\u662f\u8bf4\u4ed6\u59cb\u7ec8\u5bf9\u6674\u96ef\u4e4b\u6b7b\u4e0d\u80fd\u91ca\u6000\uff0c\u5982\u4eca\u95fb\u5f97\u6674\u96ef\u6210\u4e86\u8299\u84c9\u82b1\u795e\uff0c\u4ed6\u51b3\u5b9a\u4e5f\u53bb\u4fee\u4ed9\uff0c\u4ee5\u4fbf\u65e9\u65e5\u76f8\u89c1\uff1b\u6700\u540e\u5219\u662f\u8bf7\u6c42\u7236\u6bcd\u5fd8\u4e86\u4ed6\u8fd9\u4e2a\u4e0d\u5b5d\u5b50\u3002%\u3000\u3000\u88ad\u4eba\u770b\u5b8c\u4fe1\uff0c\u5e76\u6ca1\u6709\u53bb\u544a\u8bc9\u738b\u592b\u4eba\u6216\u8005\u8d3e\u653f\uff0c\u53cd\u800c\u75f4\u75f4\u51fa\u795e\u4e86\u4e00\u4f1a\uff0c\u7136\u540e\u6d41\u4e0b\u4e24\u884c\u6cea\u6765\u3002",
                "\u3000\u3000\u5e38\u8a00\u9053\u4eba\u65e0\u767e\u65e5\u597d\uff0c\u82b1\u65e0\u5343\u65e5\u7ea2\uff0c\u7aef\u7684\u4e0d\u9519\u3002\u522b\u7684\u4e0d\u8bf4\uff0c\u4fbf\u662f\u8fd9\u663e\u8d6b\u4e00\u65f6\u7684\u8d3e\u5e9c\uff0c\u8bf4\u6563\u65f6\uff0c\u4e5f\u5c31\u8fd9\u4e48\u6563\u4e86\u3002%\u3000\u3000\u67e5\u6284\u5927\u89c2\u56ed\u65f6\uff0c\u4eba\u4eba\u81ea\u5371\uff0c\u65e0\u6687\u65c1\u987e\uff1b\u597d\u5bb9\u6613\u5f97\u4e2a\u5b89\u987f\u4e0b\u6765\uff0c\u68c0\u70b9\u4eba\u6570\uff0c\u5374\u53d1\u73b0\u4e0d\u89c1\u4e86\u90a3\u5b9d\u7389\u3002\u4f17\u4eba\u904d\u5bfb\u4e0d\u7740\uff0c\u4e5f\u53ea\u597d\u4f5c\u7f62\u4e86\u3002%\u3000\u3000\u8fd9\u65e5\u5929\u6c14\u4e4d\u5bd2\u4e0b\u96ea\uff0c\u8d3e\u653f\u5fc3\u4e2d\u6c14\u95f7\uff0c\u72ec\u81ea\u4e00\u4eba\u5728\u57ce\u4e2d\u95f2\u901b\uff1b\u62ac\u5934\u5ffd\u89c1\u5fae\u5fae\u7684\u96ea\u5f71\u91cc\u9762\u4e00\u4e2a\u4eba\uff0c\u5149\u7740\u5934\uff0c\u8d64\u7740\u811a\uff0c\u8eab\u4e0a\u62ab\u7740\u4e00\u9886\u5927\u7ea2\u7329\u7329\u6be1\u7684\u6597\u7bf7\uff0c\u5411\u8d3e\u653f\u5012\u8eab\u4e0b\u62dc\u3002\u8d3e\u653f\u5c1a\u672a\u8ba4\u6e05\uff0c\u6b32\u5f85\u6276\u4f4f\u95ee\u4ed6\u662f\u8c01\u3002\u90a3\u4eba\u5df2\u62dc\u4e86\u56db\u62dc\uff0c\u7ad9\u8d77\u6765\u6253\u4e86\u4e2a\u95ee\u8baf\u3002\u8d3e\u653f\u624d\u8981\u8fd8\u63d6\uff0c\u8fce\u9762\u4e00\u770b\uff0c\u4e0d\u662f\u522b\u4eba\uff0c\u5374\u662f\u5b9d\u7389\u3002\u8d3e\u653f\u5403\u4e00\u5927\u60ca\uff0c\u5fd9\u95ee\u9053\uff1a\u201c\u53ef\u662f\u5b9d\u7389\u4e48\uff1f\u201d\u90a3\u4eba\u53ea\u4e0d\u8a00\u8bed\uff0c\u4f3c\u559c\u4f3c\u60b2\u3002\u8d3e\u653f\u53c8\u95ee\u9053\uff1a\u201c\u4f60\u82e5\u662f\u5b9d\u7389\uff0c\u5982\u4f55\u8fd9\u6837\u6253\u626e\uff0c\u8dd1\u5230\u8fd9\u91cc\uff1f\u201d\u5b9d\u7389\u672a\u53ca\u56de\u8a00\uff0c\u53ea\u89c1\u6765\u4e86\u4e00\u50e7\u4e00\u9053\uff0c\u5939\u4f4f\u5b9d\u7389\u8bf4\u9053\uff1a\u201c\u4fd7\u7f18\u5df2\u6bd5\uff0c\u8fd8\u4e0d\u5feb\u8d70\uff01\u201d\u8bf4\u7f62\u4e09\u4e2a\u4eba\u98d8\u7136\u800c\u53bb\uff0c\u4e0d\u77e5\u6240\u8e2a\u3002",
                "-=完=-"};
        locationActions = new int[][]{{6, 7, 5, 4}, {0, 17, 2, 3, 8, 4}, {0, 18, 2, 3, 8, 4}, {0, 14, 3, 4}, {0, 1, 2, 11, 12, 15}, {0, 1, 2, 13, 15}, {0, 16, 3, 9, 4}, {0, 16, 3, 10, 4}};
        mapNeighbors = new int[][]{{3, 0, 1, 0}, {5, 0, 4, 1}, {2, 6, 2, 6}, {3, 3, 5, 0}, {5, 1, 4, 4}, {6, 3, 6, 1}, {2, 5, 2, 5}};
        mapLabelPositions = new int[]{31, 168, 80, 165, 143, 42, 22, 115, 109, 175, 89, 124, 138, 88};
        // Flags are created once here; initNewGame clears them and loadRecord overwrites them.
        flags = new boolean[64];
        recipeShowSeconds = 10;
    }

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        this.showMenu = false;
        this.showDialog = false;
        // The game thread starts right away; run puts the canvas into the loading screen before
        // the first update.
        new Thread(this).start();
    }

    // Resource files are a sequence of chunks, each prefixed with its length.
    private DataInputStream openChunk(String name, int index) throws IOException {
        // Each skip reads a 16-bit unsigned length and jumps over that many bytes, so the stream
        // ends up on the length prefix of chunk index. readChunk reads that prefix, while the data
        // loaders discard it with readShort.
        InputStream in = getClass().getResourceAsStream(name);
        DataInputStream stream = new DataInputStream(in);
        for (int i = 0; i < index; i++) {
            stream.skip(stream.readUnsignedShort());
        }
        return stream;
    }

    /**
     * Returns the whole body of one chunk, sized by its length prefix, and closes the stream.
     */
    private byte[] readChunk(String name, int index) throws IOException {
        DataInputStream stream = openChunk(name, index);
        byte[] data = new byte[stream.readUnsignedShort()];
        stream.readFully(data);
        stream.close();
        return data;
    }

    /**
     * Called by the platform when the canvas is hidden. Music stops, and the game waits for action
     * 11, which restarts track 0 if sound is on.
     */
    public final void hideNotify() {
        if (SoundPlayer.enabled) {
            SoundPlayer.stop();
        }
        paused = true;
    }

    /**
     * Showing the canvas again does not resume play; the pause set by hideNotify lasts until the
     * player presses the resume key.
     */
    public final void showNotify() {
    }

    public final void keyPressed(int keyCode) {
        // mapKey runs twice on the same code, and both calls give the same action.
        this.heldKeys |= 1 << this.mapKey(keyCode);
        this.pressedAction = this.mapKey(keyCode);
    }

    /**
     * Action codes follow the keypad digits: 2 up, 4 left, 6 right, 8 down and 5 select, so arrows
     * and number keys reach the same handlers. Device codes -1, -2, -3 and -4 become 2, 8, 4 and
     * 6, and -5 and -10 become 5. Star and -6 give 10, pound and -7 give 11, and anything else
     * gives 15.
     */
    private int mapKey(int keyCode) {
        int action;
        switch (keyCode) {
            case -10:
            case -5:
                action = 5;
                break;
            case -7:
            case KEY_POUND:
                action = 11;
                break;
            case -6:
            case KEY_STAR:
                action = 10;
                break;
            case -4:
                action = 6;
                break;
            case -3:
                action = 4;
                break;
            case -2:
                action = 8;
                break;
            case -1:
                action = 2;
                break;
            case KEY_NUM0:
                action = 0;
                break;
            case KEY_NUM1:
                action = 1;
                break;
            case KEY_NUM2:
                action = 2;
                break;
            case KEY_NUM3:
                action = 3;
                break;
            case KEY_NUM4:
                action = 4;
                break;
            case KEY_NUM5:
                action = 5;
                break;
            case KEY_NUM6:
                action = 6;
                break;
            case KEY_NUM7:
                action = 7;
                break;
            case KEY_NUM8:
                action = 8;
                break;
            case KEY_NUM9:
                action = 9;
                break;
            default:
                action = 15;
                break;
        }
        return action;
    }

    public final void keyReleased(int keyCode) {
        // Clears the bit keyPressed set for the same action.
        this.heldKeys &= ~(1 << this.mapKey(keyCode));
    }

    /**
     * Gives a value in 0..bound-1 for a positive bound; every caller passes a constant or a loaded
     * count.
     */
    private static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Runs on the game thread from the loading screen. It seeds random from the clock, clears then
     * reloads the gallery flags, loads the sound players and every resource; loaded is set last,
     * so the loading screen cannot end before this returns.
     */
    private void initGame() throws Exception {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        this.tick = 0L;
        this.titleVariant = randomInt(2);
        eventUnlocked = new boolean[20];
        for (int i = 0; i < 20; i++) {
            eventUnlocked[i] = false;
        }
        SoundPlayer.loadPlayers();
        if (hasRecord(true)) {
            loadRecord(true);
        }
        loadResources();
        loaded = true;
    }

    /**
     * Called once per frame by run. pressedAction is cleared at the end, and in the pause branch,
     * so each press is handled by exactly one frame.
     */
    private void update() throws Exception {
        if (paused) {
            if (pressedAction == 11) {
                paused = false;
                if (SoundPlayer.enabled) {
                    SoundPlayer.play(0, true);
                }
            }
            pressedAction = 15;
            return;
        }
        switch (screen) {
            case 1:
                updateGame(pressedAction, heldKeys);
                break;
            case 2:
                switch (pressedAction) {
                    case 2:
                    case 4:
                        // Up or left moves back with wrap-around, and entry 1 is stepped over when
                        // no save store exists; from entry 2 it then lands on 0.
                        if (--currentMenuItem < 0) {
                            currentMenuItem = mainMenuItems.length - 1;
                        }
                        if (currentMenuItem == 1 && !hasRecord(false)) {
                            currentMenuItem--;
                        }
                        break;
                    case 5:
                    // Select, star or the left soft key confirm the highlighted entry.
                    case 10:
                    case 12:
                        switch (currentMenuItem) {
                            case 0:
                                initNewGame();
                                cursorImage = null;
                                screen = 1;
                                break;
                            case 1:
                                // Continue builds a fresh game, then overwrites date, stats, flags
                                // and finished events from the save. Location is not saved, so
                                // play resumes at location 0, and its options are rebuilt from the
                                // loaded values.
                                initNewGame();
                                loadRecord(false);
                                updateOptions();
                                cursorImage = null;
                                screen = 1;
                                break;
                            case 2:
                                // The gallery reloads its flags from the gallery store before
                                // opening at the first picture.
                                screen = 3;
                                if (hasRecord(true)) {
                                    loadRecord(true);
                                }
                                currentMenuItem = 0;
                                break;
                            case 3:
                                // Toggling music starts track 0 in a loop or stops playback; the
                                // label updates through formatMusicLabel on the next paint.
                                SoundPlayer.enabled = !SoundPlayer.enabled;
                                if (SoundPlayer.enabled) {
                                    SoundPlayer.play(0, true);
                                }
                                if (!SoundPlayer.enabled) {
                                    SoundPlayer.stop();
                                }
                                break;
                            case 4:
                                screen = 6;
                                currentMenuItem = 0;
                                break;
                            case 5:
                                // Exit goes through screen 10, where the next update stops the
                                // loop.
                                screen = 10;
                                tick = 0L;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                    case 8:
                        // Down or right moves forward with wrap-around; entry 1 is skipped without
                        // a save, so from 0 it goes to 2.
                        if (++currentMenuItem > mainMenuItems.length - 1) {
                            currentMenuItem = 0;
                        }
                        if (currentMenuItem == 1 && !hasRecord(false)) {
                            currentMenuItem++;
                        }
                        break;
                    default:
                        break;
                }
                if ((tick += 1L) > 10000L) {
                    tick = 0L;
                }
                break;
            case 3:
                switch (pressedAction) {
                    case 2:
                    case 4:
                        if (--currentMenuItem < 0) {
                            currentMenuItem = 0;
                        }
                        break;
                    case 6:
                    case 8:
                        // The gallery stops at the first and the twentieth picture instead of
                        // wrapping.
                        if (++currentMenuItem >= 20) {
                            currentMenuItem = 19;
                        }
                        break;
                    case 11:
                        screen = 2;
                        // Leaving the gallery or help returns the title cursor to the entry that
                        // opened it.
                        currentMenuItem = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (pressedAction) {
                    case 2:
                    case 4:
                        if (--currentMenuItem < 0) {
                            currentMenuItem = 0;
                        }
                        break;
                    case 6:
                    case 8:
                        // Help scrolls one line at a time and stops when the last 12 lines fill
                        // the page, since drawHelp shows 12 lines.
                        if (++currentMenuItem > helpLines.length - 12) {
                            currentMenuItem = helpLines.length - 12;
                        }
                        break;
                    case 11:
                        screen = 2;
                        currentMenuItem = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // initGame runs on the second loading frame; the first has already painted the
                // loading picture.
                if (stateTimer == 1) {
                    initGame();
                }
                stateTimer++;
                // The title appears once loading is done and at least ten loading frames have
                // passed; music is switched on and its loop started here.
                if (loaded && stateTimer > 10) {
                    screen = 2;
                    SoundPlayer.enabled = true;
                    if (SoundPlayer.enabled) {
                        SoundPlayer.play(0, true);
                    }
                    currentMenuItem = 0;
                    loadingImage = null;
                    tick = 0L;
                }
                break;
            case 10:
                if (SoundPlayer.enabled) {
                    SoundPlayer.stop();
                }
                // Clearing running lets run leave its loop and destroy the MIDlet after this
                // frame's paint.
                running = false;
                break;
            default:
                break;
        }
        // tick wraps at 100000000. On the title screen it is also incremented and wrapped at 10000
        // above, so there it moves twice per frame.
        if ((tick += 1L) > 100000000L) {
            tick = 0L;
        }
        pressedAction = 15;
    }

    public final void run() {
        // Entering the loading screen before the loop means the first paint already shows it.
        screen = 8;
        stateTimer = 0;
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            // Exceptions from a frame are dropped, so one failed update does not end the game
            // loop.
            try {
                this.update();
            } catch (Exception e) {
            }
            // serviceRepaints inside refresh waits for the paint, so the frame is drawn before the
            // wait is measured.
            refresh();
            long elapsed = System.currentTimeMillis() - start;
            try {
                // Frames are paced at 125 ms, eight per second; a slow frame is followed at once
                // by the next.
                if (elapsed < 125L) {
                    Thread.sleep(125L - elapsed);
                }
            } catch (Exception e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Draws the current screen. Drawing failures are swallowed, so the pause box is still painted
     * on top.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            switch (screen) {
                case 1:
                    drawGame(g);
                    break;
                case 2:
                    drawTitle(g);
                    break;
                case 3:
                    drawGallery(g);
                    break;
                case 6:
                    drawHelp(g);
                    break;
                case 8:
                    drawLoading(g);
                    break;
                case 10:
                    drawBlank(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        if (paused) {
            drawBox(g, 48, 94, 128, 114, 0, true);
            g.setColor(10454108);
            g.drawString("暂停(#)", 88, 98, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawTitle(Graphics g) throws Exception {
        // Title art depends on titleVariant; character and bottom frames are bottom-aligned by
        // subtracting their frame height from 208.
        backgroundSheet.drawFrame(g, titleVariant + 1, 0, 0, 0);
        characterSheet.drawFrame(g, titleVariant, 0, 0, 208 - characterSheet.getFrameHeight(titleVariant));
        uiSheet.drawFrame(g, 6, 0, 1, 208 - uiSheet.getFrameHeight(6) - 1);
        uiSheet.drawFrame(g, 12, 0, 126, 14);
        // arrowX alternates between 13 and 14 every three frames, bouncing the pair of arrows; the
        // right arrow mirrors the left around x = 176.
        int arrowX = (int) (13L + tick / 3L % 2L);
        int textColor = 13369344;
        int outlineColor = 14273204;
        // The cursor picture is loaded lazily and set to null when play starts, so it is loaded
        // again on the next visit to the title.
        if (cursorImage == null) {
            cursorImage = Image.createImage("/c.png");
        }
        g.drawImage(cursorImage, 0, 166, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(g, formatMusicLabel(mainMenuItems[currentMenuItem]), 88, 176, textColor, outlineColor);
        g.setColor(outlineColor);
        g.drawLine(arrowX + 1, 176, arrowX + 1, 176);
        g.drawLine(arrowX + 2, 175, arrowX + 2, 177);
        g.drawLine(arrowX + 3, 174, arrowX + 3, 178);
        g.drawLine(arrowX + 4, 173, arrowX + 4, 179);
        g.drawLine(176 - arrowX - 2, 176, 176 - arrowX - 2, 176);
        g.drawLine(176 - arrowX - 3, 175, 176 - arrowX - 3, 177);
        g.drawLine(176 - arrowX - 4, 174, 176 - arrowX - 4, 178);
        g.drawLine(176 - arrowX - 5, 173, 176 - arrowX - 5, 179);
        g.setColor(textColor);
        g.drawLine(arrowX, 175, arrowX, 175);
        g.drawLine(arrowX + 1, 174, arrowX + 1, 176);
        g.drawLine(arrowX + 2, 173, arrowX + 2, 177);
        g.drawLine(arrowX + 3, 172, arrowX + 3, 178);
        g.drawLine(176 - arrowX - 1, 175, 176 - arrowX - 1, 175);
        g.drawLine(176 - arrowX - 2, 174, 176 - arrowX - 2, 176);
        g.drawLine(176 - arrowX - 3, 173, 176 - arrowX - 3, 177);
        g.drawLine(176 - arrowX - 4, 172, 176 - arrowX - 4, 178);
    }

    private void drawBlank(Graphics g) throws Exception {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
    }

    private void drawGallery(Graphics g) throws Exception {
        uiSheet.drawFrame(g, 0, 0, 0, 0);
        drawBox(g, 0, 0, 175, 30, 0, false);
        g.setColor(10454108);
        g.drawString(eventLabels[0], 10, 10, Graphics.TOP | Graphics.LEFT);
        g.drawString(eventLabels[1], 95, 10, Graphics.TOP | Graphics.LEFT);
        g.setColor(13369344);
        // Counts unlocked pictures for the header, shown as for example 7/20.
        int unlockedCount = 0;
        for (int i = 0; i < 20; i++) {
            if (eventUnlocked[i]) {
                unlockedCount++;
            }
        }
        g.drawString(String.valueOf(unlockedCount) + "/" + String.valueOf(20), 70, 11, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(currentMenuItem + 1), 155, 11, Graphics.TOP | Graphics.LEFT);
        g.setColor(16247770);
        g.fillRect(8, 59, 160, 109);
        g.setColor(10454108);
        g.drawLine(8, 59, 8, 167);
        g.drawLine(167, 59, 167, 167);
        g.setColor(16577768);
        g.drawLine(9, 59, 9, 167);
        g.setColor(12297087);
        g.drawLine(166, 59, 166, 167);
        for (int i = 0; i < 6; i++) {
            uiSheet.drawFrame(g, 3, 0, 12, 60 + i * 18);
            uiSheet.drawFrame(g, 3, 0, 156, 60 + i * 18);
        }
        // Gallery picture i is titled by text i of the event text pool. A locked picture shows the
        // placeholder label and frame 20 instead.
        String title = textPool.substring(textStart[currentMenuItem], textEnd[currentMenuItem] + 1);
        if (!eventUnlocked[currentMenuItem]) {
            title = eventLabels[2];
        }
        g.setColor(10454108);
        g.drawRect(38, 69, 101, 61);
        eventSheet.drawFrame(g, eventUnlocked[currentMenuItem] ? currentMenuItem : 20, 0, 39, 70);
        g.setColor(13369344);
        g.drawString(title, 89, 144, Graphics.TOP | Graphics.HCENTER);
        // The left and right arrows only appear when there is a picture on that side.
        if (currentMenuItem != 0) {
            drawArrow(g, 28, 149, 1);
        }
        if (currentMenuItem != 19) {
            drawArrow(g, 147, 149, 2);
        }
        uiSheet.drawFrame(g, 2, 0, 2, 48);
        uiSheet.drawFrame(g, 2, 0, 2, 168);
    }

    private void drawLoading(Graphics g) throws Exception {
        if (loadingImage == null) {
            loadingImage = Image.createImage("/l1.png");
        }
        // At stage 2 the second loading picture replaces the first; it is reloaded on every paint
        // while the stage stays at 2.
        if (loadProgress == 2) {
            loadingImage = Image.createImage("/l2.png");
        }
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        g.setColor(13369344);
        g.drawRect(45, 185, 84, 10);
        // One 2-pixel tick per stage, 4 pixels apart from x = 48; stage 9 fills nine ticks.
        for (int i = 1; i <= loadProgress; i++) {
            g.drawRect(i * 4 + 48 - 4, 188, 2, 4);
            g.fillRect(i * 4 + 48 - 4, 188, 2, 4);
        }
        // Up to stage 3 the picture is shown; after that only the loading text is drawn.
        if (loadProgress <= 3) {
            g.drawImage(loadingImage, 88, 104 - loadingImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.drawString("游戏载入中...", 88, 178, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawHelp(Graphics g) throws Exception {
        drawBox(g, 0, 0, 175, 207, 0, false);
        for (int i = 0; i < 12; i++) {
            g.setColor(10454108);
            // Lines starting with a space are body text; any other line is a heading and gets the
            // second colour.
            if (helpLines[i + currentMenuItem].charAt(0) != ' ') {
                g.setColor(13369344);
            }
            g.drawString(helpLines[i + currentMenuItem], 10, i * 15 + 10, Graphics.TOP | Graphics.LEFT);
        }
        // Up and down arrows appear only when there is more text above or below.
        if (currentMenuItem > 0) {
            drawArrow(g, 93, 196, 0);
        }
        if (currentMenuItem < helpLines.length - 12) {
            drawArrow(g, 83, 202, 3);
        }
    }

    /**
     * Replaces the %s% marker with the current on or off label; labels without the marker come
     * back unchanged.
     */
    private static final String formatMusicLabel(String label) {
        return replaceAll(label, "%s%", onOffLabels[SoundPlayer.enabled ? 1 : 0]);
    }

    /**
     * Rebuilds the string around the first match and repeats until none is left; text "a%s%b" with
     * target "%s%" and replacement "x" gives "axb".
     */
    private static final String replaceAll(String text, String target, String replacement) {
        while (text.indexOf(target) > -1) {
            text = text.substring(0, text.indexOf(target)) + replacement
                    + text.substring(text.indexOf(target) + target.length());
        }
        return text;
    }

    /**
     * serviceRepaints waits for the pending paint, which lets loadResources show each loading
     * stage from the game thread while it works.
     */
    final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Loads the four data chunks of x.png in order (quiz 0, poems 1, board puzzles 2, events 3),
     * then the six sprite sheets from chunks 0 to 5 of z.png, repainting after each step so the
     * progress bar advances.
     */
    private void loadResources() {
        try {
            loadProgress = 0;
            refresh();
            loadQuiz();
            loadProgress = 1;
            refresh();
            loadPoems();
            loadProgress = 2;
            refresh();
            loadGoProblems();
            loadProgress = 3;
            refresh();
            loadEvents();
            loadProgress = 4;
            refresh();
            eventSheet = new SpriteSheet(readChunk("z.png", 0));
            eventSheet.loadImages(-1, -1);
            loadProgress = 9;
            refresh();
            backgroundSheet = new SpriteSheet(readChunk("z.png", 1));
            backgroundSheet.loadImages(-1, -1);
            loadProgress = 11;
            refresh();
            characterSheet = new SpriteSheet(readChunk("z.png", 2));
            characterSheet.loadImages(-1, -1);
            loadProgress = 13;
            refresh();
            uiSheet = new SpriteSheet(readChunk("z.png", 3));
            uiSheet.loadImages(-1, -1);
            loadProgress = 15;
            refresh();
            puzzleSheet = new SpriteSheet(readChunk("z.png", 4));
            puzzleSheet.loadImages(-1, -1);
            loadProgress = 17;
            refresh();
            miniGameSheet = new SpriteSheet(readChunk("z.png", 5));
            miniGameSheet.loadImages(-1, -1);
            loadProgress = 20;
            refresh();
            endingIndex = -1;
        } catch (Exception e) {
            // A failure is printed and loading stops at that stage; initGame still sets loaded
            // afterwards.
            e.printStackTrace();
        }
    }

    /**
     * Puts a new game at location 0, on day 1 of month 0, in the action menu. It clears flags and
     * finished events, then sets the starting stats: 20 for stats 0, 1 and 3, 10 for stat 2, full
     * stamina of 1000, and 50 for stats 6 and 7.
     */
    private void initNewGame() {
        currentEvent = -1;
        shownEventImage = -1;
        month = 0;
        day = 1;
        dayTick = 0;
        uiMode = 2;
        showMenu = false;
        showDialog = false;
        lastLocation = 0;
        location = 0;
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        for (int i = 0; i < eventCount; i++) {
            eventDone[i] = false;
        }
        // updateOptions runs before the starting stats are set; location 0 offers none of the
        // stat-gated actions, so the order does not change the menu.
        updateOptions();
        stats[0] = 20;
        stats[1] = 20;
        stats[2] = 10;
        stats[3] = 20;
        stats[5] = 1000;
        stats[6] = 50;
        stats[7] = 50;
    }

    /**
     * Handles one action per frame in priority order: the pause menu, opening it with action 10
     * (not during the ending), paging an open message, answering a script choice, then the current
     * uiMode. Stats are clamped at the end whichever branch ran.
     */
    private void updateGame(int key, int held) throws Exception {
        if (showMenu) {
            switch (key) {
                case 2:
                case 4:
                    // Pause menu entries wrap in both directions.
                    if (--pauseMenuIndex < 0) {
                        pauseMenuIndex = pauseMenuItems.length - 1;
                    }
                    break;
                case 5:
                case 10:
                    switch (pauseMenuIndex) {
                        case 0:
                            showMenu = false;
                            break;
                        case 1:
                            // Saving and returning to the title stores the current date, stats,
                            // flags and finished events in the save store.
                            showMenu = false;
                            saveRecord(false);
                            screen = 2;
                            break;
                        case 2:
                            SoundPlayer.enabled = !SoundPlayer.enabled;
                            if (SoundPlayer.enabled) {
                                SoundPlayer.play(0, true);
                            }
                            if (!SoundPlayer.enabled) {
                                SoundPlayer.stop();
                            }
                            break;
                        case 3:
                            screen = 10;
                            tick = 0L;
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                case 8:
                    if (++pauseMenuIndex > pauseMenuItems.length - 1) {
                        pauseMenuIndex = 0;
                    }
                    break;
                case 11:
                    showMenu = false;
                    break;
                default:
                    break;
            }
        } else if (key == 10 && uiMode != 20) {
            showMenu = true;
        } else if (showDialog) {
            // While an intro message covers the memory or recipe game, its timer keeps restarting,
            // so the countdown starts when the message closes.
            if (uiMode == 10 || uiMode == 13) {
                timerStart = System.currentTimeMillis();
            }
            // Any key turns the page; after the last page, a running event continues with its next
            // command.
            if (key != 15) {
                messagePage++;
                if (messagePage >= messagePageCount) {
                    showDialog = false;
                    if (currentEvent >= 0) {
                        runEvent(true);
                    }
                }
            }
        } else if (currentEvent >= 0 && commandIndex >= 0) {
            // A script is paused on a command here; only choice commands take keys.
            short command;
            if (currentEvent >= 10000) {
                command = subEventCommands[currentEvent - 10000][commandIndex];
            } else {
                command = eventCommands[currentEvent][commandIndex];
            }
            if (commandTypes[command] == 6) {
                switch (key) {
                    case 2:
                    case 4:
                        if (--choiceIndex < 0) {
                            choiceIndex = choiceCount - 1;
                        }
                        break;
                    case 5:
                        // Choosing ends the top-level event for good and jumps to sub-event
                        // commandArgs2 + choiceIndex, read unsigned; argument 4 with the second
                        // option (index 1) runs sub-event 5 as currentEvent 10005.
                        if (currentEvent < 10000) {
                            eventDone[currentEvent] = true;
                        }
                        if (currentEvent < 10000) {
                            currentEvent = 10000 + (commandArgs2[eventCommands[currentEvent][commandIndex]] & 0xff) + choiceIndex;
                        } else {
                            currentEvent = 10000 + (commandArgs2[subEventCommands[currentEvent - 10000][commandIndex]] & 0xff) + choiceIndex;
                        }
                        commandIndex = 0;
                        runEvent(false);
                        break;
                    case 6:
                    case 8:
                        if (++choiceIndex > choiceCount - 1) {
                            choiceIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else if (commandTypes[command] >= 19) {
                // A message command with no message open resumes the script past it.
                runEvent(true);
            }
        } else {
            // The ending starts at month 12 or once flag 19 is set, and uiMode 20 is kept from
            // then on.
            if (month >= 12 && uiMode != 20 || flags[19] && uiMode != 20) {
                uiMode = 20;
                cursor = 0;
                endingFinished = false;
            }
            // Endings are tested in order. 0 needs stat 6 at 1000 and stats 0 to 4 summing to at
            // least 2000; 1 needs stat 7 at 1000, flag 19 clear and the same sum; 2 needs stat 7
            // at 1000 with flag 19; 3 needs flag 16; anything else gives 4. Stat 7 at 1000 with
            // flag 19 clear and a sum of 1900 fails 1 and 2 and falls through.
            if (uiMode == 20) {
                if (stats[6] == 1000 && stats[0] + stats[1] + stats[2] + stats[3] + stats[4] >= 2000) {
                    endingIndex = 0;
                } else if (stats[7] == 1000 && !flags[19] && stats[0] + stats[1] + stats[2] + stats[3] + stats[4] >= 2000) {
                    endingIndex = 1;
                } else if (stats[7] == 1000 && flags[19]) {
                    endingIndex = 2;
                } else if (flags[16]) {
                    endingIndex = 3;
                } else {
                    endingIndex = 4;
                }
            }
            switch (uiMode) {
                case 1:
                    switch (key) {
                        // Arrow actions move the map cursor along mapNeighbors.
                        case 2:
                            cursor = mapNeighbors[cursor][0];
                            break;
                        case 4:
                            cursor = mapNeighbors[cursor][1];
                            break;
                        case 5:
                            // Places 0 to 3 can be entered, and the place becomes both the
                            // location and the backdrop; places 4 to 6 only show a message.
                            if (cursor <= 3) {
                                uiMode = 2;
                                lastLocation = cursor;
                                location = cursor;
                                updateOptions();
                                cursor = 0;
                                break;
                            }
                            if (cursor == 4) {
                                showMessage(dialogues[35], 0);
                                break;
                            }
                            showMessage(dialogues[36], 0);
                            break;
                        case 6:
                            cursor = mapNeighbors[cursor][2];
                            break;
                        case 8:
                            cursor = mapNeighbors[cursor][3];
                            break;
                        default:
                            break;
                    }
                    // Events are checked every frame on the map, pressed key or not, so an event
                    // tied to a map place fires as soon as the cursor rests there.
                    triggerEvents();
                    break;
                case 2:
                    // The shake animation runs down one step per frame whatever key is pressed.
                    if (arrowStep > 0) {
                        arrowStep--;
                    }
                    switch (key) {
                        case 2:
                        case 4:
                            // Moving the cursor restarts the shake from the row just left.
                            previousCursor = cursor;
                            arrowStep = shakeMax;
                            if (--cursor < 0) {
                                cursor = visibleOptions.length - 1;
                            }
                            break;
                        case 5:
                            // Dispatches on the action code of the highlighted entry.
                            switch (locationActions[location][visibleOptions[cursor]]) {
                                case 0:
                                case 1:
                                case 2: {
                                    // Events tied to this location and action get first say; if
                                    // one starts, the action itself is skipped.
                                    actionChosen = true;
                                    triggerEvents();
                                    actionChosen = false;
                                    if (currentEvent >= 0) {
                                        break;
                                    }
                                    // The three social actions need 150 stamina and cost 100; with
                                    // less, only the tired message appears.
                                    if (stats[5] < 150) {
                                        showMessage(dialogues[37], 0);
                                        break;
                                    }
                                    // Maps the location to the per-character stat it raises: 1 and
                                    // 2 to 6 and 7, 3 to 5 to 9 to 11, 6 and 7 to 8. Location 0
                                    // falls back to stat 0.
                                    int statIndex = 0;
                                    switch (location) {
                                        case 1:
                                        case 2:
                                            statIndex = 5 + location;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                            statIndex = 6 + location;
                                            break;
                                        case 6:
                                        case 7:
                                            statIndex = 8;
                                            break;
                                        default:
                                            break;
                                    }
                                    switch (locationActions[location][visibleOptions[cursor]]) {
                                        case 0:
                                            switch (location) {
                                                case 1:
                                                    if (randomInt(2) == 0) {
                                                        showMessage(dialogues[0], -1);
                                                        break;
                                                    }
                                                    showMessage(dialogues[1], -1);
                                                    break;
                                                case 2:
                                                    showMessage(dialogues[4], -1);
                                                    break;
                                                case 3:
                                                    showMessage(dialogues[9], -1);
                                                    break;
                                                case 4:
                                                    showMessage(dialogues[12], -1);
                                                    break;
                                                case 5:
                                                    showMessage(dialogues[10], -1);
                                                    break;
                                                case 6:
                                                case 7:
                                                    showMessage(dialogues[7], -1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 1: {
                                            // Picks the companion named in the shared play
                                            // message: locations 1 to 3 use their own index, while
                                            // 4 and 5 add one.
                                            int characterIndex = 0;
                                            switch (location) {
                                                case 1:
                                                case 2:
                                                case 3:
                                                    characterIndex = location;
                                                    break;
                                                case 4:
                                                case 5:
                                                    characterIndex = location + 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            showMessage(replaceAll(dialogues[41], "%%", characterNames[characterIndex]), -1);
                                            break;
                                        }
                                        case 2:
                                            switch (location) {
                                                case 1:
                                                    if (randomInt(2) == 0) {
                                                        showMessage(dialogues[2], -1);
                                                        break;
                                                    }
                                                    showMessage(dialogues[3], -1);
                                                    break;
                                                case 2:
                                                    showMessage(dialogues[5], -1);
                                                    break;
                                                case 4:
                                                    showMessage(dialogues[13], -1);
                                                    break;
                                                case 5:
                                                    showMessage(dialogues[11], -1);
                                                    break;
                                                case 6:
                                                case 7:
                                                    showMessage(dialogues[8], -1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The gain grows with the action code c: 3(c+1), plus 2(c+1)
                                    // more for stats 10 and 11, plus 5(c+1) with a chance of stat
                                    // 4 in 1000. Code 2 at location 4 gives 15, or 30 on the lucky
                                    // roll.
                                    stats[statIndex] += 3 * (locationActions[location][visibleOptions[cursor]] + 1);
                                    if (statIndex >= 10) {
                                        stats[statIndex] += 2 * (locationActions[location][visibleOptions[cursor]] + 1);
                                    }
                                    if (randomInt(1000) < stats[4]) {
                                        stats[statIndex] += 5 * (locationActions[location][visibleOptions[cursor]] + 1);
                                    }
                                    // advanceTime(0) adds nothing to the half-day count; only the
                                    // rest action moves the calendar.
                                    advanceTime(0);
                                    stats[5] -= 100;
                                    break;
                                }
                                case 3:
                                    actionChosen = true;
                                    triggerEvents();
                                    actionChosen = false;
                                    if (currentEvent >= 0) {
                                        break;
                                    }
                                    // Study needs 250 stamina and costs 200. The intro message's
                                    // speaker is the location's character, and startQuiz switches
                                    // to mode 4 behind the message.
                                    if (stats[5] < 250) {
                                        showMessage(dialogues[37], 0);
                                        break;
                                    }
                                    switch (location) {
                                        case 1:
                                            showMessage(dialogues[14], 1);
                                            startQuiz();
                                            break;
                                        case 2:
                                            showMessage(dialogues[17], 2);
                                            startQuiz();
                                            break;
                                        case 3:
                                            showMessage(dialogues[20], 3);
                                            startQuiz();
                                            break;
                                        case 6:
                                        case 7:
                                            showMessage(dialogues[23], 4);
                                            startQuiz();
                                            break;
                                        default:
                                            break;
                                    }
                                    advanceTime(0);
                                    stats[5] -= 200;
                                    break;
                                case 4:
                                    // Going out opens the map with the cursor on the place just
                                    // left; lastLocation -1 then marks being on the map.
                                    uiMode = 1;
                                    cursor = lastLocation;
                                    lastLocation = -1;
                                    break;
                                case 5:
                                    actionChosen = true;
                                    triggerEvents();
                                    actionChosen = false;
                                    // Resting refills stamina and advances a full day, even when
                                    // an event starts.
                                    stats[5] = 1000;
                                    advanceTime(2);
                                    if (currentEvent >= 0) {
                                        break;
                                    }
                                    showMessage(dialogues[38], 0);
                                    break;
                                case 6:
                                    // Actions 6 to 10 and 15 change the location without changing
                                    // the backdrop place; each rebuilds the menu through
                                    // updateOptions.
                                    actionChosen = true;
                                    triggerEvents();
                                    actionChosen = false;
                                    location = 4;
                                    updateOptions();
                                    break;
                                case 7:
                                    location = 5;
                                    updateOptions();
                                    break;
                                case 8:
                                    actionChosen = true;
                                    triggerEvents();
                                    actionChosen = false;
                                    // When the backdrop place is 2 or below, the location becomes
                                    // 5 plus that place, so place 1 gives location 6.
                                    if (lastLocation <= 2) {
                                        location = 5 + lastLocation;
                                    }
                                    updateOptions();
                                    break;
                                case 9:
                                    location = 1;
                                    updateOptions();
                                    break;
                                case 10:
                                    location = 2;
                                    updateOptions();
                                    break;
                                case 11:
                                    uiMode = 3;
                                    statusPage = 0;
                                    break;
                                case 12:
                                    // The second status page opens behind a message; closing it
                                    // later shows another.
                                    showMessage(dialogues[39], 5);
                                    uiMode = 3;
                                    statusPage = 1;
                                    break;
                                case 13:
                                    // This game starts without an event check, and it is skipped
                                    // while an event runs.
                                    if (currentEvent >= 0) {
                                        break;
                                    }
                                    // Needs 300 stamina and costs 250.
                                    if (stats[5] < 300) {
                                        showMessage(dialogues[37], 0);
                                        break;
                                    }
                                    showMessage(dialogues[29], 6);
                                    startMemory();
                                    stats[5] -= 250;
                                    advanceTime(0);
                                    break;
                                case 14:
                                    actionChosen = true;
                                    triggerEvents();
                                    actionChosen = false;
                                    if (currentEvent >= 0) {
                                        break;
                                    }
                                    if (stats[5] < 300) {
                                        showMessage(dialogues[37], 0);
                                        break;
                                    }
                                    // Board difficulty is stat 3 divided by 200, from 0 to 5: 450
                                    // gives 2, and 1000 gives 5, which startGo treats as any
                                    // problem.
                                    startGo(stats[3] / 200);
                                    showMessage(dialogues[26], 3);
                                    stats[5] -= 250;
                                    advanceTime(0);
                                    break;
                                case 15:
                                    location = 0;
                                    updateOptions();
                                    break;
                                case 16:
                                    if (stats[5] < 300) {
                                        showMessage(dialogues[37], 0);
                                        break;
                                    }
                                    // The race needs 300 stamina and leaves exactly 50 whatever
                                    // the result; the rules message is shown over the race.
                                    startRace();
                                    uiMode = 12;
                                    showMessage(dialogues[32], 4);
                                    stats[5] = 50;
                                    break;
                                case 17:
                                    if (stats[5] < 300) {
                                        showMessage(dialogues[37], 0);
                                        break;
                                    }
                                    // Recipe length follows stat 6: up to 400 gives 4 steps, up to
                                    // 600 five, up to 800 six, up to 900 seven, and above that
                                    // eight.
                                    startMedicine(stats[6] <= 400 ? 4 : stats[6] <= 600 ? 5 : stats[6] <= 800 ? 6 : stats[6] <= 900 ? 7 : 8);
                                    uiMode = 13;
                                    showMessage(dialogues[46], -1);
                                    stats[5] -= 250;
                                    advanceTime(0);
                                    break;
                                case 18:
                                    if (stats[5] < 200) {
                                        showMessage(dialogues[37], 0);
                                        break;
                                    }
                                    // The poem game needs 200 stamina and costs 150.
                                    showMessage(dialogues[6], -1);
                                    startPoem();
                                    stats[5] -= 150;
                                    advanceTime(0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                        case 8:
                            previousCursor = cursor;
                            arrowStep = shakeMax;
                            if (++cursor > visibleOptions.length - 1) {
                                cursor = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Any key leaves the status page; leaving the second page also shows a closing
                    // message.
                    if (key != 15) {
                        uiMode = 2;
                        if (statusPage == 0) {
                            break;
                        }
                        showMessage(dialogues[40], 5);
                    }
                    break;
                case 4:
                    switch (key) {
                        case 2:
                        case 4:
                            if (--cursor < 0) {
                                cursor = 3;
                            }
                            break;
                        case 5:
                            // Answer row cursor shows answer answerOrder[cursor], and 0 is the
                            // right one. A right answer raises the location's character stat and
                            // one base stat by 10 each, plus 5 for the quiz's own stat.
                            if (answerOrder[cursor] == 0) {
                                switch (location) {
                                    case 1:
                                        showMessage(dialogues[15], 1);
                                        stats[6] += 10;
                                        stats[0] += 10;
                                        break;
                                    case 2:
                                        showMessage(dialogues[18], 2);
                                        stats[7] += 10;
                                        stats[1] += 10;
                                        break;
                                    case 3:
                                        showMessage(dialogues[21], 3);
                                        stats[9] += 10;
                                        stats[3] += 10;
                                        break;
                                    case 6:
                                    case 7:
                                        showMessage(dialogues[24], 4);
                                        stats[8] += 10;
                                        stats[2] += 10;
                                        break;
                                    default:
                                        break;
                                }
                                stats[quizStatIndex] += 5;
                            } else {
                                switch (location) {
                                    case 1:
                                        showMessage(dialogues[16], 1);
                                        break;
                                    case 2:
                                        showMessage(dialogues[19], 2);
                                        break;
                                    case 3:
                                        showMessage(dialogues[22], 3);
                                        break;
                                    case 6:
                                    case 7:
                                        showMessage(dialogues[25], 4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Either way the menu returns with the first action highlighted.
                            cursor = 0;
                            uiMode = 2;
                            break;
                        case 6:
                        case 8:
                            if (++cursor > 3) {
                                cursor = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // The picture unrolls over 27 frames before keys count. Select then keeps
                    // picture [1] of the event on screen, restores the saved mode and starts its
                    // commands.
                    if (eventRevealStep < 27) {
                        eventRevealStep++;
                        break;
                    }
                    if (key == 5) {
                        shownEventImage = eventConditions[currentEvent][1];
                        uiMode = previousUiMode;
                        runEvent(true);
                    }
                    break;
                case 6:
                    switch (key) {
                        case 2:
                            // The board cursor wraps over 12 columns and 10 rows.
                            if (--cursorRow < 0) {
                                cursorRow = 9;
                            }
                            break;
                        case 4:
                            if (--cursorColumn < 0) {
                                cursorColumn = 11;
                            }
                            break;
                        case 5:
                            // Cells are 0 for an empty point, 1 and 2 for stones and 3 for the
                            // solution. Choosing an empty point loses, a stone does nothing, and
                            // the solution adds 20 plus the problem's difficulty byte to stat 3.
                            if (goBoard[cursorRow * 12 + cursorColumn] == 0) {
                                showMessage(dialogues[28], 3);
                                uiMode = 2;
                                cursor = 0;
                                break;
                            }
                            if (goBoard[cursorRow * 12 + cursorColumn] == 3) {
                                stats[3] += goBoard[121] + 20;
                                stats[9] += 20;
                                showMessage(dialogues[27], 3);
                                uiMode = 2;
                                cursor = 0;
                            }
                            break;
                        case 6:
                            if (++cursorColumn >= 12) {
                                cursorColumn = 0;
                            }
                            break;
                        case 8:
                            if (++cursorRow >= 10) {
                                cursorRow = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    switch (key) {
                        case 2:
                        case 4:
                            // Options wrap over the four choices.
                            if (--poemChoice < 0) {
                                poemChoice = 3;
                            }
                            break;
                        case 5:
                            // The highlighted option is stored for the current blank. Once all
                            // three are set, the number of zeros (right characters) picks the
                            // reply and reward: 0 gives nothing, 1 gives 3, 2 give 10 and 3 give
                            // 20 to stats 1 and 7.
                            poemAnswers[poemBlank] = poemChoices[poemBlank][poemChoice];
                            poemBlank++;
                            poemChoice = 0;
                            if (poemBlank >= 3) {
                                // Count the blanks filled with the correct character.
                                poemChoice = 0;
                                for (int i = 0; i <= 2; i++) {
                                    if (poemAnswers[i] == 0) {
                                        poemChoice++;
                                    }
                                }
                                switch (poemChoice) {
                                    case 0:
                                        showMessage(dialogues[45], 2);
                                        break;
                                    case 1:
                                        showMessage(dialogues[44], 2);
                                        stats[1] += 3;
                                        stats[7] += 3;
                                        break;
                                    case 2:
                                        showMessage(dialogues[43], 2);
                                        stats[1] += 10;
                                        stats[7] += 10;
                                        break;
                                    case 3:
                                        showMessage(dialogues[42], 2);
                                        stats[1] += 20;
                                        stats[7] += 20;
                                        break;
                                    default:
                                        break;
                                }
                                uiMode = 2;
                            }
                            break;
                        case 6:
                        case 8:
                            if (++poemChoice > 3) {
                                poemChoice = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    // The picture stays for 10 seconds, counted from when the intro message
                    // closed.
                    if (System.currentTimeMillis() - timerStart > 10000L) {
                        uiMode = 11;
                    }
                    break;
                case 11:
                    switch (key) {
                        // The four candidates sit on a 2 by 2 grid; arrows set the row or column
                        // directly rather than stepping.
                        case 2:
                            cursorRow = 0;
                            break;
                        case 4:
                            cursorColumn = 0;
                            break;
                        case 5: {
                            boolean same = true;
                            // Candidate row * 2 + column + 1 must match the memorised picture in
                            // all five parts; only the one startMemory left unchanged does.
                            for (int part = 0; part <= 4; part++) {
                                same = same && memoryPictures[cursorRow * 2 + cursorColumn + 1][part] == memoryPictures[0][part];
                            }
                            if (!same) {
                                showMessage(dialogues[31], 6);
                                uiMode = 2;
                                cursor = 0;
                                break;
                            }
                            // A right pick raises stat 4 by 25 and stat 11 by 20.
                            stats[4] += 25;
                            stats[11] += 20;
                            showMessage(dialogues[30], 6);
                            uiMode = 2;
                            cursor = 0;
                            break;
                        }
                        case 6:
                            cursorColumn = 1;
                            break;
                        case 8:
                            cursorRow = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    // When both horses have reached their targets the race accepts input;
                    // otherwise the code after this block moves them one pixel per frame.
                    if (raceTarget[0] == racePosition[0] && raceTarget[1] == racePosition[1]) {
                        raceBackgroundOffset[0] -= raceScroll[0];
                        raceBackgroundOffset[1] -= raceScroll[1];
                        // After three cards the result is fixed by the sign of the lead, and a tie
                        // (lead 0) counts as a win. The result box then waits for any key, and a
                        // win adds 20 to stat 2 and 15 to stat 8.
                        if (raceTurn >= 3) {
                            if (raceLead >= 0) {
                                raceWon = true;
                            } else {
                                raceWon = false;
                            }
                            raceTurn = 4;
                            if (raceTurn == 4 && key != 15) {
                                uiMode = 2;
                                showMessage(dialogues[raceWon ? 33 : 34], 4);
                                if (raceWon) {
                                    stats[2] += 20;
                                    stats[8] += 15;
                                }
                            }
                            break;
                        }
                        switch (key) {
                            case 2:
                                // The card grid has 2 rows and 5 columns, and the cursor stops at
                                // the edges.
                                if (--cursorRow < 0) {
                                    cursorRow = 0;
                                }
                                break;
                            case 4:
                                if (--cursorColumn < 0) {
                                    cursorColumn = 0;
                                }
                                break;
                            case 5: {
                                // An opened card cannot be picked again. A new card costs a turn
                                // and speeds lane 1's scroll up by 4.
                                if (raceCardOpened[cursorRow * 5 + cursorColumn]) {
                                    break;
                                }
                                raceCardOpened[cursorRow * 5 + cursorColumn] = true;
                                raceTurn++;
                                raceScroll[1] += 4;
                                int move = 0;
                                int bonus = 0;
                                // Card values 0 to 4 move 1 to 5 steps, 5 moves 7, 6 moves 4 with
                                // a 2-step bonus, 7 moves 3 with a 3-step penalty, 8 moves 2, and
                                // 9 moves 4 but ends the race as a loss.
                                switch (raceCards[cursorRow * 5 + cursorColumn]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        move = raceCards[cursorRow * 5 + cursorColumn] + 1;
                                        break;
                                    case 5:
                                        move = 7;
                                        break;
                                    case 6:
                                        move = 4;
                                        bonus = 2;
                                        break;
                                    case 7:
                                        move = 3;
                                        bonus = -3;
                                        break;
                                    case 8:
                                        move = 2;
                                        bonus = 0;
                                        break;
                                    case 9:
                                        move = 4;
                                        bonus = -10;
                                        break;
                                    default:
                                        break;
                                }
                                // Card 2 moves 3 steps, so the lead drops by 1; card 6 raises it
                                // by 2.
                                raceLead = raceLead + move - 4 + bonus;
                                raceScroll[0] += move;
                                // Card 9 sets target -1 for lane 0, which drawRace treats as
                                // hiding that horse, and jumps to the last turn.
                                if (bonus == -10) {
                                    raceTurn = 3;
                                    raceWon = false;
                                    raceLead = -10;
                                    raceTarget[0] = -1;
                                    raceTarget[1] = racePosition[1];
                                } else if (bonus != 0) {
                                    // A bonus or penalty shifts lane 0 at once, 10 pixels per
                                    // step; lane 1 is then placed 10 pixels per step of lead
                                    // behind it.
                                    raceTarget[0] = raceTarget[0] + 10 * bonus;
                                    racePosition[0] = raceTarget[0];
                                    raceTarget[1] = raceTarget[0] - 10 * raceLead;
                                } else {
                                    // Without a bonus the horses are spread around the centre, 10
                                    // pixels per step: a lead of 3 gives half 2, lane 0 at 20 and
                                    // lane 1 at -10.
                                    int half = (raceLead + 1) / 2;
                                    raceTarget[0] = 10 * half;
                                    raceTarget[1] = raceTarget[0] - 10 * raceLead;
                                }
                                raceBackgroundOffset[0] -= raceScroll[0];
                                raceBackgroundOffset[1] -= raceScroll[1];
                                break;
                            }
                            case 6:
                                if (++cursorColumn >= 4) {
                                    cursorColumn = 4;
                                }
                                break;
                            case 8:
                                if (++cursorRow >= 1) {
                                    cursorRow = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // The horses are still moving towards their targets.
                    raceBackgroundOffset[0] -= raceScroll[0];
                    raceBackgroundOffset[1] -= raceScroll[1];
                    // Horses step one pixel a frame toward their targets, and the background
                    // offset moves with them so the scenery keeps pace.
                    if (raceTarget[0] > racePosition[0]) {
                        racePosition[0]++;
                        raceBackgroundOffset[0]++;
                    }
                    if (raceTarget[0] < racePosition[0]) {
                        racePosition[0]--;
                        raceBackgroundOffset[0]--;
                    }
                    if (raceTarget[1] > racePosition[1]) {
                        racePosition[1]++;
                        raceBackgroundOffset[1]++;
                    }
                    if (raceTarget[1] < racePosition[1]) {
                        racePosition[1]--;
                        raceBackgroundOffset[1]--;
                    }
                    break;
                case 13:
                    // The entry count stays 0 while the recipe is shown; after recipeShowSeconds
                    // the input mode starts.
                    recipeInputCount = 0;
                    if (System.currentTimeMillis() - timerStart > recipeShowSeconds * 1000) {
                        uiMode = 14;
                    }
                    break;
                case 14:
                    switch (key) {
                        case 2:
                        case 4:
                            if (--cursorColumn < 0) {
                                cursorColumn = 7;
                            }
                            break;
                        case 5:
                            // Select appends the highlighted ingredient, and action 11 removes the
                            // last one. The check runs when the sequence is full and needs every
                            // position to match; a match adds 8 to stat 0 and 15 to stat 6.
                            recipeInput[recipeInputCount] = cursorColumn;
                            recipeInputCount++;
                            if (recipeInputCount == recipeLength) {
                                boolean correct = true;
                                for (int i = 0; i < recipeLength; i++) {
                                    correct &= recipe[i] == recipeInput[i];
                                }
                                if (!correct) {
                                    showMessage(dialogues[48], -1);
                                    uiMode = 2;
                                    cursor = 0;
                                } else {
                                    stats[0] += 8;
                                    stats[6] += 15;
                                    showMessage(dialogues[47], -1);
                                    uiMode = 2;
                                    cursor = 0;
                                }
                            }
                            break;
                        case 6:
                        case 8:
                            if (++cursorColumn > 7) {
                                cursorColumn = 0;
                            }
                            break;
                        case 11:
                            if (recipeInputCount > 0) {
                                recipeInputCount--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    switch (key) {
                        case 2:
                        case 4:
                            // Scrolls the ending. drawEnding clamps cursor to the text, and select
                            // returns to the title only after the end marker has been shown.
                            cursor--;
                            break;
                        case 5:
                            if (!endingFinished) {
                                break;
                            }
                            screen = 2;
                            break;
                        case 6:
                        case 8:
                            cursor++;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Keep every stat within 0..1000 and cap popularity by the other stats.
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] > 1000) {
                stats[i] = 1000;
            }
            if (stats[i] < 0) {
                stats[i] = 0;
            }
        }
        // With stats 6 and 7 at 500 and 8 to 11 at 0, the cap is 3000 / 10 + 60 = 360; with all of
        // them at 0 it is 60.
        if (stats[4] > (stats[6] * 3 + stats[7] * 3 + stats[8] + stats[9] + stats[10] + stats[11]) / 10 + 60) {
            stats[4] = (stats[6] * 3 + stats[7] * 3 + stats[8] + stats[9] + stats[10] + stats[11]) / 10 + 60;
        }
    }

    /**
     * Reads chunk 3 of x.png. After the length prefix and two unused bytes come the commands, the
     * events with their conditions and command lists, the sub-events, and a text pool of
     * big-endian UTF-16 characters separated by '|'.
     */
    private final void loadEvents() throws Exception {
        DataInputStream stream = openChunk("x.png", 3);
        stream.readShort();
        stream.readByte();
        stream.readByte();
        // Counts are big-endian 16-bit values, and a command stores its second argument only when
        // its type is above 1.
        commandCount = stream.readUnsignedByte() * 256 + stream.readUnsignedByte();
        commandTypes = new byte[commandCount];
        commandArgs1 = new byte[commandCount];
        commandArgs2 = new byte[commandCount];
        for (int i = 0; i < commandCount; i++) {
            commandTypes[i] = stream.readByte();
            commandArgs1[i] = stream.readByte();
            if (commandTypes[i] > 1) {
                commandArgs2[i] = stream.readByte();
            }
        }
        // Event and sub-event counts are read as single signed bytes.
        eventCount = stream.readByte();
        eventConditions = new byte[eventCount][];
        eventCommands = new short[eventCount][];
        eventDone = new boolean[eventCount];
        for (int i = 0; i < eventCount; i++) {
            eventConditions[i] = new byte[21];
            stream.readFully(eventConditions[i]);
            byte length = stream.readByte();
            eventCommands[i] = new short[length];
            for (int j = 0; j < length; j++) {
                // Each command reference is a 16-bit index into the command arrays.
                eventCommands[i][j] = (short) (stream.readUnsignedByte() * 256 + stream.readUnsignedByte());
            }
        }
        subEventCount = stream.readByte();
        subEventCommands = new short[subEventCount][];
        for (int i = 0; i < subEventCount; i++) {
            byte length = stream.readByte();
            subEventCommands[i] = new short[length];
            for (int j = 0; j < length; j++) {
                subEventCommands[i][j] = (short) (stream.readUnsignedByte() * 256 + stream.readUnsignedByte());
            }
        }
        textCount = stream.readUnsignedByte() * 256 + stream.readUnsignedByte();
        int byteLength = stream.readUnsignedByte() * 256 + stream.readUnsignedByte();
        // Each character takes two bytes, high byte first.
        int charCount = byteLength / 2;
        textStart = new short[textCount + 1];
        textEnd = new short[textCount + 1];
        StringBuffer buffer = new StringBuffer();
        byte[] data = new byte[charCount * 2];
        stream.readFully(data);
        for (int i = 0; i < charCount * 2; i += 2) {
            buffer.append((char) (data[i] * 256 + (data[i + 1] & 0xff)));
        }
        // Texts are separated by '|'.
        int entry = 0;
        short last = -1;
        // "ab|c" gives text 0 at 0..1 and text 1 at 3..3; the text after the last '|' is recorded
        // after the loop.
        for (short pos = 0; pos < charCount; pos++) {
            if (buffer.charAt(pos) == '|') {
                textStart[entry] = (short) (last + 1);
                textEnd[entry] = (short) (pos - 1);
                entry++;
                last = pos;
            }
        }
        textStart[entry] = (short) (last + 1);
        textEnd[entry] = (short) (charCount - 1);
        textPool = new String(buffer);
        stream.close();
        System.gc();
    }

    /**
     * Returns true only when every test in the event's condition bytes passes. Unused tests are
     * marked by negative flag bytes, stat codes above 12 other than 20 and 30, and place or
     * location bytes out of range.
     */
    private final boolean checkEventCondition(byte event) throws Exception {
        for (int i = 2; i <= 4; i++) {
            // A non-negative byte tests one flag: bits 1 to 6 give the flag and bit 0 the value
            // required, so 37 requires flag 18 to be set.
            if (eventConditions[event][i] >= 0) {
                int flag = (eventConditions[event][i] & 0x7e) / 2;
                boolean value = (eventConditions[event][i] & 1) == 1;
                if (flags[flag] != value) {
                    return false;
                }
            }
        }
        // The date must lie inside the inclusive window from month [5] day [6] to month [7] day
        // [8]; a start of month 2 day 10 rejects month 2 day 9 and accepts month 3 day 1.
        if (month >= eventConditions[event][5] && (month != eventConditions[event][5] || day >= eventConditions[event][6])) {
            if (month <= eventConditions[event][7] && (month != eventConditions[event][7] || day <= eventConditions[event][8])) {
                for (int i = 0; i <= 2; i++) {
                    // Each triple is a stat code, a minimum and a maximum, compared with the stat
                    // divided by 10; stat 3 at 455 reads as 45 and passes the range 40..50.
                    if (eventConditions[event][i * 3 + 9] < stats.length) {
                        if (stats[eventConditions[event][i * 3 + 9]] / 10 < eventConditions[event][i * 3 + 9 + 1]) {
                            return false;
                        }
                        if (stats[eventConditions[event][i * 3 + 9]] / 10 > eventConditions[event][i * 3 + 9 + 2]) {
                            return false;
                        }
                    }
                    // Code 20 applies the range to every stat from 6 to 11.
                    if (eventConditions[event][i * 3 + 9] == 20) {
                        for (int j = 6; j <= 11; j++) {
                            if (stats[j] / 10 < eventConditions[event][i * 3 + 9 + 1]) {
                                return false;
                            }
                            if (stats[j] / 10 > eventConditions[event][i * 3 + 9 + 2]) {
                                return false;
                            }
                        }
                    }
                    // Code 30 rejects the event whenever its second byte is smaller than its
                    // third.
                    if (eventConditions[event][i * 3 + 9] == 30 && eventConditions[event][i * 3 + 9 + 1] < eventConditions[event][i * 3 + 9 + 2]) {
                        return false;
                    }
                }
                // A valid map place demands map mode with the cursor on that place.
                if (eventConditions[event][18] < mapNeighbors.length) {
                    if (uiMode != 1) {
                        return false;
                    }
                    if (cursor != eventConditions[event][18]) {
                        return false;
                    }
                }
                // A valid location demands that an action was just chosen there and that the
                // highlighted action has code [20].
                if (eventConditions[event][19] < locationActions.length) {
                    if (!actionChosen) {
                        return false;
                    }
                    if (location != eventConditions[event][19]) {
                        return false;
                    }
                    if (locationActions[location][visibleOptions[cursor]] != eventConditions[event][20]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // Runs commands of the current event until one waits for input; returns true when the event has finished.
    private final boolean runEvent(boolean advance) throws Exception {
        // advance steps past the command that was waiting, such as a closed message or the
        // revealed picture.
        if (advance) {
            commandIndex++;
        }
        short[] commands;
        if (currentEvent < 10000) {
            commands = eventCommands[currentEvent];
        } else {
            commands = subEventCommands[currentEvent - 10000];
        }
        while (commandIndex < commands.length) {
            short command = commands[commandIndex];
            switch (commandTypes[command]) {
                case 1:
                    // Type 1 unlocks a gallery picture and saves the gallery store at once.
                    eventUnlocked[commandArgs1[command]] = true;
                    saveRecord(true);
                    break;
                case 2:
                    // Type 2 sets flag argument 1 to whether argument 2 is non-zero.
                    flags[commandArgs1[command]] = commandArgs2[command] != 0;
                    break;
                case 3:
                    // Type 3 moves the player. Inside a place, with argument 1 below 10, it goes
                    // to location argument 2 with place argument 1 as backdrop; otherwise it goes
                    // onto the map with the cursor on place argument 2.
                    if (lastLocation >= 0 && commandArgs1[command] < 10) {
                        uiMode = 2;
                        lastLocation = commandArgs1[command];
                        location = commandArgs2[command];
                        updateOptions();
                        break;
                    }
                    uiMode = 1;
                    cursor = commandArgs2[command];
                    lastLocation = -1;
                    break;
                case 4:
                    // Type 4 adds ten times the signed argument 2 to a stat; updateGame clamps the
                    // result.
                    stats[commandArgs1[command]] += commandArgs2[command] * 10;
                    break;
                case 6: {
                    // Type 6 waits for a choice. Its text holds a title and options separated by
                    // '%', so the '%' count is the option count: "T%A%B" gives 2.
                    choiceText = textPool.substring(textStart[commandArgs1[command]], textEnd[commandArgs1[command]] + 1);
                    choiceCount = 0;
                    int from = 0;
                    choiceIndex = 0;
                    while (choiceText.indexOf("%", from) >= 0) {
                        from = choiceText.indexOf("%", from) + 1;
                        choiceCount++;
                    }
                    return false;
                }
                default: {
                    // Types 19 and above show text number arg1 * 256 + arg2 with speaker type -
                    // 20, so type 19 has no speaker and type 20 uses speaker 0. Other types fall
                    // through and are skipped.
                    if (commandTypes[command] < 19) {
                        break;
                    }
                    int textIndex = (commandArgs1[command] & 0xff) * 256 + (commandArgs2[command] & 0xff);
                    showMessage(textPool.substring(textStart[textIndex], textEnd[textIndex] + 1), commandTypes[command] - 20);
                    return false;
                }
            }
            commandIndex++;
        }
        // Running off the end finishes the event, and only top-level events are marked done.
        if (currentEvent < 10000) {
            eventDone[currentEvent] = true;
        }
        currentEvent = -1;
        shownEventImage = -1;
        return true;
    }

    private final void triggerEvents() throws Exception {
        // Only one event runs at a time.
        if (currentEvent >= 0) {
            return;
        }
        byte count = (byte) eventCount;
        // Events are tried in table order, and the first undone one whose conditions hold starts.
        for (byte event = 0; event < count; event++) {
            if (!eventDone[event] && checkEventCondition(event)) {
                currentEvent = event;
                // With a picture byte other than 99, the event first unrolls its picture in mode 5
                // and saves the mode to return to; commands start after the player confirms.
                if (eventConditions[event][0] != 99) {
                    shownEventImage = eventConditions[event][0];
                    commandIndex = -1;
                    previousUiMode = uiMode;
                    uiMode = 5;
                    eventRevealStep = 0;
                    choiceIndex = 0;
                    return;
                }
                // An event without a picture runs at once; if it finishes without waiting,
                // scanning continues with the next events in the same call.
                commandIndex = 0;
                if (!runEvent(false)) {
                    return;
                }
            }
        }
    }

    private void startRace() {
        // Cards start as 0..9 and get 50 random swaps, and a swap may pick the same card twice.
        for (int i = 0; i < 10; i++) {
            raceCards[i] = i;
            raceCardOpened[i] = false;
        }
        for (int i = 0; i < 50; i++) {
            int first = randomInt(10);
            int second = randomInt(10);
            int swap = raceCards[first];
            raceCards[first] = raceCards[second];
            raceCards[second] = swap;
        }
        raceTurn = 0;
        raceLead = 0;
        for (int i = 0; i < 2; i++) {
            // Both lanes start scrolling at 8 per frame with horses at position 0.
            raceScroll[i] = 8;
            raceTarget[i] = 0;
            racePosition[i] = 0;
            raceBackgroundOffset[i] = 0;
        }
        cursorColumn = 0;
        cursorRow = 0;
        // raceWon starts true and is decided when the race ends.
        raceWon = true;
    }

    private void startMedicine(int recipeLength) {
        this.recipeLength = recipeLength;
        recipeInputCount = 0;
        recipe = new int[this.recipeLength];
        recipeInput = new int[this.recipeLength];
        for (int i = 0; i < this.recipeLength; i++) {
            // Ingredients are drawn independently, so a recipe can repeat one.
            recipe[i] = randomInt(8);
        }
        timerStart = System.currentTimeMillis();
        cursorColumn = 0;
        cursorRow = 0;
    }

    private void startQuiz() {
        // A quiz entry holds five '%'-terminated parts followed by the number of the stat to
        // raise; "Q%A%B%C%D%7" gives question Q, right answer A and stat 7.
        int quiz = randomInt(quizCount);
        String text = quizText.substring(quizStart[quiz], quizEnd[quiz] + 1);
        for (int i = 0; i <= 4; i++) {
            quizParts[i] = text.substring(0, text.indexOf("%"));
            text = text.substring(text.indexOf("%") + 1);
        }
        quizStatIndex = Integer.parseInt(text);
        for (int i = 0; i <= 3; i++) {
            answerOrder[i] = i;
        }
        // Eleven swaps with slot 0 shuffle the display order of the answers.
        for (int i = 0; i <= 10; i++) {
            int other = randomInt(4);
            int swap = answerOrder[0];
            answerOrder[0] = answerOrder[other];
            answerOrder[other] = swap;
        }
        // Sets mode 4 behind the intro message the caller shows.
        cursor = 0;
        uiMode = 4;
    }

    private void startMemory() {
        timerStart = System.currentTimeMillis();
        memoryPictureSet = randomInt(4);
        // Each part is shown or hidden at random, the same in all five pictures.
        for (int part = 0; part <= 4; part++) {
            boolean visible = randomInt(2) == 0;
            for (int picture = 0; picture <= 4; picture++) {
                memoryPictures[picture][part] = visible;
            }
        }
        // Every candidate except the right one differs from the original in two parts.
        int answer = randomInt(4) + 1;
        for (int picture = 1; picture <= 4; picture++) {
            if (picture != answer) {
                int first = randomInt(5);
                int second;
                // The second part is redrawn until it differs from the first, so both flips take
                // effect.
                for (second = randomInt(5); first == second; second = randomInt(5)) {
                }
                memoryPictures[picture][first] = !memoryPictures[picture][first];
                memoryPictures[picture][second] = !memoryPictures[picture][second];
            }
        }
        // Mode 10 shows the picture until its timer runs out.
        uiMode = 10;
        cursorColumn = 0;
        cursorRow = 0;
    }

    private void startGo(int difficulty) {
        // Difficulty 5 becomes -1, which accepts any problem; otherwise problems are drawn at
        // random until one's last byte, its difficulty, matches.
        if (difficulty == 5) {
            difficulty = -1;
        }
        int problem;
        for (problem = randomInt(goProblemCount); goProblems[122 * (problem + 1) - 1] != difficulty && difficulty >= 0; problem = randomInt(goProblemCount)) {
        }
        goBoard = new byte[122];
        // The problem is copied, so the stored puzzles stay intact.
        System.arraycopy(goProblems, problem * 122, goBoard, 0, 122);
        cursorColumn = 0;
        cursorRow = 0;
        uiMode = 6;
    }

    private void startPoem() {
        // Each blank gets options 0..3 shuffled by eleven swaps with slot 0; option 0 is the
        // poem's own character.
        poemIndex = randomInt(poemCount);
        poemBlank = 0;
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j <= 3; j++) {
                poemChoices[i][j] = j;
            }
        }
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j <= 10; j++) {
                int other = randomInt(4);
                int swap = poemChoices[i][0];
                poemChoices[i][0] = poemChoices[i][other];
                poemChoices[i][other] = swap;
            }
        }
        poemChoice = 0;
        uiMode = 7;
    }

    private void loadGoProblems() throws Exception {
        // Chunk 2: after the length prefix, a count and 32 bytes per problem.
        DataInputStream stream = openChunk("x.png", 2);
        stream.readShort();
        goProblemCount = stream.readUnsignedByte();
        byte[] data = new byte[32 * goProblemCount];
        stream.readFully(data);
        goProblems = new byte[122 * goProblemCount];
        // Each byte packs four 2-bit board cells.
        for (int i = 0; i < goProblemCount; i++) {
            for (int j = 0; j < 30; j++) {
                int packed = data[i * 32 + j] & 0xff;
                // Cells are read from the high bits down, so 156 gives 2, 1, 3, 0. Thirty bytes
                // make the 120 cells, and the last two bytes are copied as they are for the prompt
                // index and difficulty.
                goProblems[i * 122 + j * 4] = (byte) (packed / 64);
                goProblems[i * 122 + j * 4 + 1] = (byte) (packed % 64 / 16);
                goProblems[i * 122 + j * 4 + 2] = (byte) (packed % 16 / 4);
                goProblems[i * 122 + j * 4 + 3] = (byte) (packed % 4);
            }
            goProblems[i * 122 + 120] = data[i * 32 + 30];
            goProblems[i * 122 + 120 + 1] = data[i * 32 + 30 + 1];
        }
        stream.close();
    }

    private void loadPoems() throws Exception {
        // Chunk 1: a count, then for each poem 14 layout bytes and 74 bytes of big-endian UTF-16,
        // which is 37 characters.
        DataInputStream stream = openChunk("x.png", 1);
        stream.readShort();
        poemCount = stream.readByte();
        poemLayout = new byte[poemCount * 14];
        poemTexts = new String[poemCount];
        for (int i = 0; i < poemCount; i++) {
            for (int j = 0; j <= 13; j++) {
                poemLayout[i * 14 + j] = stream.readByte();
            }
            byte[] data = new byte[74];
            stream.readFully(data);
            StringBuffer buffer = new StringBuffer();
            for (int j = 0; j < data.length; j += 2) {
                buffer.append((char) (data[j] * 256 + (data[j + 1] & 0xff)));
            }
            poemTexts[i] = new String(buffer);
        }
        System.gc();
        stream.close();
    }

    private void loadQuiz() throws Exception {
        // Chunk 0: a count byte, a 16-bit byte length and '|'-separated big-endian UTF-16 text,
        // indexed the same way as the event texts.
        DataInputStream stream = openChunk("x.png", 0);
        stream.readShort();
        quizCount = stream.readByte();
        int byteLength = stream.readUnsignedByte() * 256 + stream.readUnsignedByte();
        quizStart = new short[quizCount + 1];
        quizEnd = new short[quizCount + 1];
        StringBuffer buffer = new StringBuffer();
        byte[] data = new byte[byteLength];
        stream.readFully(data);
        for (int i = 0; i < byteLength; i += 2) {
            buffer.append((char) (data[i] * 256 + (data[i + 1] & 0xff)));
        }
        byte entry = 0;
        short last = -1;
        for (short pos = 0; pos < byteLength / 2; pos++) {
            if (buffer.charAt(pos) == '|') {
                quizStart[entry] = (short) (last + 1);
                quizEnd[entry] = (short) (pos - 1);
                entry++;
                last = pos;
            }
        }
        quizStart[entry] = (short) (last + 1);
        quizEnd[entry] = (short) (byteLength / 2 - 1);
        quizText = new String(buffer);
        System.gc();
        stream.close();
    }

    /**
     * Rebuilds visibleOptions for the current location and resets cursor, so it must run after any
     * change to the location or to the stats, flags or day that the menu depends on.
     */
    private void updateOptions() {
        int loc = this.location;
        int length = locationActions[loc].length;
        boolean[] visible = new boolean[length];
        for (int i = 0; i < length; i++) {
            visible[i] = true;
            // Actions 1, 2, 14, 16, 17 and 18 depend on the location's character stat, using the
            // same mapping updateGame uses for gains; action 2 needs 600, the rest 150.
            switch (locationActions[loc][i]) {
                case 1:
                case 2:
                case 14:
                case 16:
                case 17:
                case 18: {
                    int affection = 0;
                    switch (loc) {
                        case 1:
                        case 2:
                            affection = stats[5 + loc];
                            break;
                        case 3:
                        case 4:
                        case 5:
                            affection = stats[6 + loc];
                            break;
                        case 6:
                        case 7:
                            affection = stats[8];
                            break;
                        default:
                            break;
                    }
                    if (locationActions[loc][i] != 2 && affection < 150) {
                        visible[i] = false;
                    }
                    if (locationActions[loc][i] == 2 && affection < 600) {
                        visible[i] = false;
                    }
                    break;
                }
                case 7:
                    // Action 7 disappears once flag 16 is set.
                    if (flags[16]) {
                        visible[i] = false;
                    }
                    break;
                case 8:
                    // Action 8 is offered up to day 24. With flag 20 set it alternates every six
                    // days between locations 2 and 1 (days 1-6 at 2, 7-12 at 1, and so on);
                    // without it only location 2 has it.
                    if (day > 24) {
                        visible[i] = false;
                        break;
                    }
                    if (flags[20]) {
                        visible[i] = 2 - (day - 1) / 6 % 2 == loc;
                        break;
                    }
                    if (loc == 2) {
                        visible[i] = true;
                        break;
                    }
                    visible[i] = false;
                    break;
                default:
                    break;
            }
        }
        // Compacts the visible columns, in order, into a new array.
        int visibleCount = length;
        for (int i = 0; i < length; i++) {
            if (!visible[i]) {
                visibleCount--;
            }
        }
        visibleOptions = new int[visibleCount];
        int next = 0;
        for (int i = 0; i < length; i++) {
            if (visible[i]) {
                visibleOptions[next] = i;
                next++;
            }
        }
        cursor = 0;
    }

    /**
     * Two half days make a day, so amount 2 on day 30 of a 30-day month moves to day 1 of the next
     * month; an amount of 0 leaves the date unchanged.
     */
    private void advanceTime(int amount) {
        dayTick += amount;
        if (dayTick >= 2) {
            dayTick = 0;
            day++;
            if (day > daysPerMonth[month]) {
                month++;
                day = 1;
            }
        }
    }

    /**
     * Counts 11-character rows, with each '%' forcing a new row; segments of 23 and 5 characters
     * give 3 + 1 = 4, and an empty segment still counts as one row.
     */
    private int countEndingLines(String text) {
        int split;
        if ((split = text.indexOf("%")) >= 0) {
            return countEndingLines(text.substring(0, split)) + countEndingLines(text.substring(split + 1));
        }
        return (text.length() - 1) / 11 + 1;
    }

    /**
     * Returns one row of the wrapped text by recursing into the segment that holds it; rows past
     * the end give an empty string.
     */
    private String getEndingLine(String text, int line) {
        if (line >= countEndingLines(text)) {
            return "";
        }
        int split;
        if ((split = text.indexOf("%")) <= 0) {
            if (line == countEndingLines(text) - 1) {
                return text.substring(line * 11);
            }
            return text.substring(line * 11, (line + 1) * 11);
        }
        if (countEndingLines(text.substring(0, split)) <= line) {
            return getEndingLine(text.substring(split + 1), line - countEndingLines(text.substring(0, split)));
        }
        return getEndingLine(text.substring(0, split), line);
    }

    /**
     * Same wrapping as the ending but with 26 characters per page, the two 13-character lines
     * drawMessage shows.
     */
    private int countMessagePages(String text) {
        int split;
        if ((split = text.indexOf("%")) >= 0) {
            return countMessagePages(text.substring(0, split)) + countMessagePages(text.substring(split + 1));
        }
        return (text.length() - 1) / 26 + 1;
    }

    /**
     * Finds a page the same way getEndingLine finds a row.
     */
    private String getMessagePage(String text, int page) {
        if (page >= countMessagePages(text)) {
            return "";
        }
        int split;
        if ((split = text.indexOf("%")) <= 0) {
            if (page == countMessagePages(text) - 1) {
                return text.substring(page * 13 * 2);
            }
            return text.substring(page * 13 * 2, (page + 1) * 13 * 2);
        }
        if (countMessagePages(text.substring(0, split)) <= page) {
            return getMessagePage(text.substring(split + 1), page - countMessagePages(text.substring(0, split)));
        }
        return getMessagePage(text.substring(0, split), page);
    }

    /**
     * Speaker -1 means no name. Otherwise the name and a full-width colon are added before pages
     * are counted, so the name takes room on the first page.
     */
    private void showMessage(String text, int speaker) {
        this.showDialog = true;
        this.messagePage = 0;
        if (speaker >= 0) {
            text = (new StringBuffer(text)).insert(0, "：").insert(0, characterNames[speaker]).toString();
        }
        this.messagePageCount = this.countMessagePages(text);
        this.messageText = text;
    }

    // The calendar starts in the seventh lunar month.
    private String formatDate() {
        // Month 0 is shown as month 7 and the count wraps after 12: month 5 gives 12 and month 6
        // gives 1.
        int monthNumber;
        if ((monthNumber = month + 7) > 12) {
            monthNumber -= 12;
        }
        String text = calendarChars[0].charAt(monthNumber - 1) + calendarChars[2];
        String result;
        // Days 10, 20 and 30 use two fixed characters from entry 1. Other days use character 10 +
        // tens and then the ones digit if non-zero, so day 15 uses characters 11 and 5 and day 3
        // uses 10 and 3.
        if (day == 10) {
            result = text + calendarChars[1].charAt(10) + calendarChars[1].charAt(0);
        } else if (day == 20) {
            result = text + calendarChars[1].charAt(2) + calendarChars[1].charAt(0);
        } else if (day == 30) {
            result = text + calendarChars[1].charAt(3) + calendarChars[1].charAt(0);
        } else {
            int tens = day / 10;
            result = text + calendarChars[1].charAt(10 + tens);
            int ones;
            if ((ones = day % 10) > 0) {
                result = result + calendarChars[1].charAt(ones);
            }
        }
        return result;
    }

    private void drawGame(Graphics g) throws Exception {
        // Each mode draws its base scene, most of them skipping their overlay while the pause menu
        // or a message covers it. Choice boxes, messages and the pause menu are drawn on top
        // afterwards.
        switch (uiMode) {
            case 1:
                drawMap(g);
                if (showMenu) {
                    break;
                }
                if (currentEvent < 0) {
                    drawDateBox(g);
                }
                if (shownEventImage >= 0) {
                    drawEventImage(g);
                }
                break;
            case 2:
                drawBackdrop(g);
                if (showMenu) {
                    break;
                }
                if (currentEvent < 0 && !showDialog) {
                    drawActionMenu(g);
                    drawDateBox(g);
                }
                if (shownEventImage >= 0) {
                    drawEventImage(g);
                }
                break;
            case 3:
                drawBackdrop(g);
                if (showMenu || showDialog) {
                    break;
                }
                drawStatus(g);
                break;
            case 4:
                drawBackdrop(g);
                if (showMenu || showDialog) {
                    break;
                }
                drawQuiz(g);
                break;
            case 5:
                // During an event picture the scene behind is the map when the player is on it,
                // and the place backdrop otherwise.
                if (lastLocation == -1) {
                    drawMap(g);
                } else {
                    drawBackdrop(g);
                }
                if (showMenu || eventRevealStep < 0) {
                    break;
                }
                drawEventImage(g);
                break;
            case 6:
                drawBackdrop(g);
                if (showMenu || showDialog) {
                    break;
                }
                drawGo(g);
                break;
            case 7:
                drawBackdrop(g);
                if (showMenu || showDialog) {
                    break;
                }
                drawPoem(g);
                break;
            case 10:
                drawBackdrop(g);
                if (showMenu || showDialog) {
                    break;
                }
                drawMemoryPicture(g);
                break;
            case 11:
                drawBackdrop(g);
                drawMemoryChoices(g);
                break;
            case 12:
                if (showDialog) {
                    drawBackdrop(g);
                    break;
                }
                drawRace(g);
                break;
            case 13:
                drawBackdrop(g);
                if (showMenu || showDialog) {
                    break;
                }
                drawRecipe(g);
                break;
            case 14:
                drawBackdrop(g);
                drawMedicineInput(g);
                break;
            case 20:
                drawMap(g);
                drawEnding(g);
                break;
            default:
                break;
        }
        if (!showMenu) {
            // A choice box appears while the waiting command is a choice, for top-level events and
            // sub-events alike.
            if (currentEvent >= 0 && currentEvent < 10000 && commandTypes[eventCommands[currentEvent][commandIndex]] == 6) {
                drawChoice(g);
            }
            if (currentEvent >= 10000 && commandTypes[subEventCommands[currentEvent - 10000][commandIndex]] == 6) {
                drawChoice(g);
            }
            if (showDialog) {
                drawMessage(g);
            }
        }
        if (showMenu) {
            drawPauseMenu(g);
        }
    }

    // direction: 0 up, 1 left, 2 right, 3 down.
    private void drawArrow(Graphics g, int x, int y, int direction) {
        // sign flips the shape for the right and down arrows. Left and right arrows are built
        // along x and up and down arrows along y, each in three colour layers.
        int sign = direction <= 1 ? 1 : -1;
        if (direction != 0 && direction != 3) {
            g.setColor(12692102);
            g.drawLine(x, y, x + 4 * sign, y - 4);
            g.drawLine(x + 6 * sign, y - 4, x + 4 * sign, y - 4);
            g.drawLine(x, y, x + 4 * sign, y + 4);
            g.drawLine(x + 6 * sign, y + 4, x + 4 * sign, y + 4);
            g.drawLine(x + 6 * sign, y - 4, x + 6 * sign, y + 4);
            g.setColor(16247770);
            g.drawLine(x + sign, y, x + 4 * sign, y - 3);
            g.drawLine(x + sign, y, x + 4 * sign, y + 3);
            g.drawLine(x + 5 * sign, y - 3, x + 5 * sign, y + 3);
            g.setColor(10454108);
            g.drawLine(x + 2 * sign, y, x + 2 * sign, y);
            g.drawLine(x + 3 * sign, y - 1, x + 3 * sign, y + 1);
            g.drawLine(x + 4 * sign, y - 2, x + 4 * sign, y + 2);
            return;
        }
        g.setColor(12692102);
        g.drawLine(x, y, x - 4, y + 4 * sign);
        g.drawLine(x - 4, y + 6 * sign, x - 4, y + 4 * sign);
        g.drawLine(x, y, x + 4, y + 4 * sign);
        g.drawLine(x + 4, y + 6 * sign, x + 4, y + 4 * sign);
        g.drawLine(x - 4, y + 6 * sign, x + 4, y + 6 * sign);
        g.setColor(16247770);
        g.drawLine(x, y + sign, x - 3, y + 4 * sign);
        g.drawLine(x, y + sign, x + 3, y + 4 * sign);
        g.drawLine(x - 3, y + 5 * sign, x + 3, y + 5 * sign);
        g.setColor(10454108);
        g.drawLine(x, y + 2 * sign, x, y + 2 * sign);
        g.drawLine(x - 1, y + 3 * sign, x + 1, y + 3 * sign);
        g.drawLine(x - 2, y + 4 * sign, x + 2, y + 4 * sign);
    }

    // style: 0 framed panel, -1 highlight bar, 1 and 2 scroll-like borders.
    private void drawBox(Graphics g, int left, int top, int right, int bottom, int style, boolean shadow) {
        // Fills the interior first, then draws the border for the style; shadow adds a one-pixel
        // line right of and below the box.
        g.setColor(16247770);
        g.fillRect(left + 1, top + 1, right - left + 1 - 2, bottom - top + 1 - 2);
        if (style == 0) {
            g.setColor(10454108);
            g.drawRect(left, top, right - left, bottom - top);
            g.setColor(14273204);
            // Style 0 adds an inner frame and marks in the top-left and bottom-right corners.
            g.drawRect(left + 2, top + 2, right - left + 1 - 5, bottom - top + 1 - 5);
            g.setColor(12692102);
            g.drawLine(left + 2, top + 2, left + 7, top + 2);
            g.drawLine(left + 2, top + 2, left + 2, top + 7);
            g.drawLine(left + 4, top + 3, left + 3, top + 4);
            g.drawLine(right - 2, bottom - 2, right - 7, bottom - 2);
            g.drawLine(right - 2, bottom - 2, right - 2, bottom - 7);
            g.drawLine(right - 4, bottom - 3, right - 3, bottom - 4);
            if (shadow) {
                g.setColor(11379864);
                g.drawLine(right + 1, top + 1, right + 1, bottom + 1);
                g.drawLine(left + 1, bottom + 1, right + 1, bottom + 1);
            }
            return;
        }
        if (style == -1) {
            // Style -1 is a bevelled bar with cut corners, drawn behind highlighted options.
            g.setColor(15193011);
            g.fillRect(left + 1, top + 1, right - left + 1 - 2, bottom - top + 1 - 2);
            g.setColor(10454108);
            g.drawLine(left + 2, top, left, top + 2);
            g.drawLine(left + 2, bottom, left, bottom - 2);
            g.drawLine(right - 2, top, right, top + 2);
            g.drawLine(right - 2, bottom, right, bottom - 2);
            g.drawLine(left + 2, top, right - 2, top);
            g.drawLine(left + 2, bottom, right - 2, bottom);
            g.drawLine(left, top + 2, left, bottom - 2);
            g.drawLine(right, top + 2, right, bottom - 2);
            g.setColor(14273204);
            g.drawLine(left + 2, top + 1, right - 2, top + 1);
            g.drawLine(left + 2, bottom - 1, right - 2, bottom - 1);
            g.drawLine(left + 1, top + 2, left + 1, bottom - 2);
            g.drawLine(right - 1, top + 2, right - 1, bottom - 2);
            return;
        }
        // Styles 1 and 2 share the top-left and bottom-right scroll ends; style 1 adds matching
        // ends on the other corners, and style 2 straight edges.
        g.setColor(10454108);
        g.drawLine(left, top, left, top + 4);
        g.drawLine(left + 4, top + 4, left, top + 4);
        g.drawLine(left + 4, top + 4, left + 4, top + 2);
        g.drawLine(left, top, right - 6, top);
        g.drawLine(left + 2, top + 2, right - 6, top + 2);
        g.drawLine(left + 1, top + 5, left + 1, bottom - 5);
        g.drawLine(left + 3, top + 5, left + 3, bottom - 5);
        g.drawLine(right, bottom, right, bottom - 4);
        g.drawLine(right - 4, bottom - 4, right, bottom - 4);
        g.drawLine(right - 4, bottom - 4, right - 4, bottom - 2);
        g.drawLine(right, bottom, left + 6, bottom);
        g.drawLine(right - 2, bottom - 2, left + 6, bottom - 2);
        g.drawLine(right - 1, bottom - 5, right - 1, top + 5);
        g.drawLine(right - 3, bottom - 5, right - 3, top + 5);
        if (style == 1) {
            g.drawLine(right, top, right, top + 4);
            g.drawLine(right - 4, top + 4, right, top + 4);
            g.drawLine(right - 4, top + 4, right - 4, top + 2);
            g.drawLine(right, top, left + 6, top);
            g.drawLine(right - 2, top + 2, left + 6, top + 2);
            g.drawLine(right - 1, top + 5, right - 1, bottom - 5);
            g.drawLine(right - 3, top + 5, right - 3, bottom - 5);
            g.drawLine(left, bottom, left, bottom - 4);
            g.drawLine(left + 4, bottom - 4, left, bottom - 4);
            g.drawLine(left + 4, bottom - 4, left + 4, bottom - 2);
            g.drawLine(left, bottom, right - 6, bottom);
            g.drawLine(left + 2, bottom - 2, right - 6, bottom - 2);
            g.drawLine(left + 1, bottom - 5, left + 1, top + 5);
            g.drawLine(left + 3, bottom - 5, left + 3, top + 5);
            if (shadow) {
                g.setColor(11379864);
                g.drawLine(right + 1, top + 2, right + 1, top + 5);
                g.drawLine(right, top + 5, right, bottom - 5);
                g.drawLine(right + 1, bottom + 1, right + 1, bottom - 5);
                g.drawLine(right + 1, bottom + 1, left + 1, bottom + 1);
                return;
            }
        } else {
            g.drawLine(left, top, right - 1, top);
            g.drawLine(left + 2, top + 2, right - 3, top + 2);
            g.drawLine(left + 1, bottom, left + 1, top + 6);
            g.drawLine(left + 3, bottom - 2, left + 3, top + 6);
            g.drawLine(right, bottom, left + 1, bottom);
            g.drawLine(right - 2, bottom - 2, left + 3, bottom - 2);
            g.drawLine(right - 1, top, right - 1, bottom - 6);
            g.drawLine(right - 3, top + 2, right - 3, bottom - 6);
            if (shadow) {
                g.setColor(11379864);
                g.drawLine(right, top + 1, right, bottom - 5);
                g.drawLine(right + 1, bottom + 1, right + 1, bottom - 5);
                g.drawLine(right + 1, bottom + 1, left + 2, bottom + 1);
            }
        }
    }

    private void drawOutlinedText(Graphics g, String text, int x, int y, int textColor, int outlineColor) {
        // Four copies shifted one pixel left, right, up and down form the outline; the text itself
        // is drawn last, 6 pixels above y.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 6, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x + 1, y - 6, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x, y - 6 - 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, x, y - 6 + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(textColor);
        g.drawString(text, x, y - 6, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawRace(Graphics g) throws Exception {
        int[] laneY = {0, 138};
        // Adding 100 then taking the remainder keeps each offset in 0..99 for offsets above -100,
        // matching the 100-pixel repeat of the scenery.
        raceBackgroundOffset[0] += 100;
        raceBackgroundOffset[1] += 100;
        raceBackgroundOffset[0] = raceBackgroundOffset[0] % 100;
        raceBackgroundOffset[1] = raceBackgroundOffset[1] % 100;
        g.setColor(11750400);
        g.fillRect(0, 70, 176, 68);
        g.setColor(16763904);
        g.drawLine(0, 70, 176, 70);
        g.drawLine(0, 137, 176, 137);
        for (int i = 0; i <= 5; i++) {
            g.setColor(16763904);
            g.drawLine(i * 35, 70, i * 35, 137);
            g.drawRect(i * 35 - 1, 103, 2, 1);
            g.setColor(16776960);
            g.drawLine(i * 35, 70, i * 35, 70);
            g.drawLine(i * 35, 137, i * 35, 137);
        }
        // Lane 0 is drawn at the top and lane 1 from y 138, with the card grid between them.
        for (int lane = 0; lane <= 1; lane++) {
            g.setColor(10078178);
            g.fillRect(0, laneY[lane] + 0, 176, 5);
            g.setColor(11194341);
            g.fillRect(0, laneY[lane] + 5, 176, 5);
            g.setColor(11588584);
            g.fillRect(0, laneY[lane] + 10, 176, 6);
            g.setColor(11524593);
            g.fillRect(0, laneY[lane] + 16, 176, 35);
            g.setColor(15846550);
            g.fillRect(0, laneY[lane] + 51, 176, 8);
            g.setColor(16703913);
            g.drawLine(0, laneY[lane] + 52, 176, laneY[lane] + 52);
            g.setColor(14792574);
            g.drawLine(0, laneY[lane] + 56, 176, laneY[lane] + 56);
            g.fillRect(0, laneY[lane] + 59, 176, 2);
            g.setColor(13345125);
            g.fillRect(0, laneY[lane] + 61, 176, 9);
            g.setColor(12358746);
            g.drawLine(0, laneY[lane] + 67, 176, laneY[lane] + 67);
            // Scenery is drawn in three copies, at -100, 0 and +100, so the wrapped offset never
            // leaves a gap.
            for (int repeat = -1; repeat <= 1; repeat++) {
                for (int item = 0; item < raceScenery.length / 3; item++) {
                    miniGameSheet.drawFrame(g, 19 + raceScenery[item * 3], 0,
                            raceScenery[item * 3 + 1] + raceBackgroundOffset[lane] + repeat * 100, raceScenery[item * 3 + 2] + laneY[lane]);
                }
            }
            // A target of -1 hides the horse; otherwise frame lane * 4 + tick % 4 animates it at x
            // 58 plus its position.
            if (raceTarget[lane] != -1) {
                miniGameSheet.drawFrame(g, (int) (lane * 4 + tick % 4L), 0, 58 + racePosition[lane], laneY[lane] + 25);
            }
        }
        for (int card = 0; card <= 9; card++) {
            // Card i sits at column i % 5 and row i / 5, 35 by 32 pixels apart. Closed cards show
            // frame 8, and opened cards show frame 9 plus their value, centred in the card.
            int x = card % 5 * 35 + 2;
            int y = card / 5 * 32 + 72;
            g.setColor(7824981);
            g.drawLine(x + 1, y, x + 30, y);
            g.drawLine(x + 1, y + 31, x + 30, y + 31);
            g.drawLine(x, y + 1, x, y + 30);
            g.drawLine(x + 31, y + 1, x + 31, y + 30);
            g.setColor(16247770);
            g.fillRect(x + 1, y + 1, 30, 30);
            g.setColor(12692102);
            g.drawRect(x + 2, y + 2, 27, 27);
            g.drawLine(x + 1, y + 1, x + 1, y + 1);
            g.drawLine(x + 30, y + 1, x + 30, y + 1);
            g.drawLine(x + 1, y + 30, x + 1, y + 30);
            g.drawLine(x + 30, y + 30, x + 30, y + 30);
            int frameWidth = miniGameSheet.getFrameWidth(raceCardOpened[card] ? raceCards[card] + 9 : 8);
            int frameHeight = miniGameSheet.getFrameHeight(raceCardOpened[card] ? raceCards[card] + 9 : 8);
            miniGameSheet.drawFrame(g, raceCardOpened[card] ? raceCards[card] + 9 : 8, 0, x + 16 - frameWidth / 2, y + 16 - frameHeight / 2);
        }
        // The card cursor shows only while the horses are at rest and the race is not over.
        if (raceTurn != 4 && raceTarget[0] == racePosition[0] && raceTarget[1] == racePosition[1]) {
            g.setColor(13369344);
            g.drawRect(cursorColumn * 35 + 4, cursorRow * 32 + 74, 27, 27);
            g.drawRect(cursorColumn * 35 + 4 + 1, cursorRow * 32 + 74 + 1, 25, 25);
        }
        if (raceTurn == 4) {
            drawBox(g, 48, 94, 128, 114, 0, true);
            g.setColor(10454108);
            g.drawString(raceWon ? "\u8d3e\u5b9d\u7389\u83b7\u80dc" : "\u53f2\u6e58\u4e91\u83b7\u80dc", 88, 98, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawMap(Graphics g) throws Exception {
        // During the ending only the map background is drawn.
        uiSheet.drawFrame(g, 0, 0, 0, 0);
        if (uiMode == 20) {
            return;
        }
        uiSheet.drawFrame(g, 1, 0, mapLabelPositions[cursor * 2] - 3, mapLabelPositions[cursor * 2 + 1]);
        int outlineColor = 10066329;
        int textColor = 10027008;
        // Enterable places 0 to 3, and any place while an event runs, get the brighter name
        // colours.
        if (cursor <= 3) {
            outlineColor = 16777215;
            textColor = 16711680;
        }
        if (currentEvent >= 0) {
            outlineColor = 16777215;
            textColor = 16711680;
        }
        drawOutlinedText(g, placeNames[cursor], mapLabelPositions[cursor * 2], mapLabelPositions[cursor * 2 + 1] - 3 - 6, textColor, outlineColor);
    }

    private void drawChoice(Graphics g) {
        // A trailing '%' lets every part, the title and each option, be cut at the next '%'.
        String text = choiceText + "%";
        String[] parts = new String[choiceCount + 1];
        for (int i = 0; i <= choiceCount; i++) {
            parts[i] = text.substring(0, text.indexOf("%"));
            text = text.substring(text.indexOf("%") + 1);
        }
        // The title wraps at 9 characters and the box is centred vertically; 2 options and a
        // 12-character title give 2 title rows, a box 84 high and a top of 62.
        int titleLines = (parts[0].length() - 1) / 9 + 1;
        int contentHeight = 16 * choiceCount + titleLines * 14 + 10;
        int boxHeight = contentHeight + 14;
        int top = (208 - boxHeight) / 2;
        int bottom = top + boxHeight - 1;
        drawBox(g, 27, top, 148, bottom, 0, true);
        g.setColor(10454108);
        for (int line = 0; line < titleLines; line++) {
            g.drawString(line == titleLines - 1 ? parts[0].substring(line * 9) : parts[0].substring(line * 9, (line + 1) * 9), 34,
                    top + 7 + 14 * line, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < choiceCount; i++) {
            g.drawString(parts[i + 1], 39, top + i * 16 + titleLines * 14 + 12, Graphics.TOP | Graphics.LEFT);
        }
        // The highlighted option gets a bar, then is redrawn over it in the highlight colour.
        drawBox(g, 34, top + choiceIndex * 16 + titleLines * 14 + 12 - 3, 141, top + choiceIndex * 16 + titleLines * 14 + 12 + 12 + 2, -1, false);
        g.setColor(13369344);
        g.drawString(parts[choiceIndex + 1], 39, top + choiceIndex * 16 + titleLines * 14 + 12, Graphics.TOP | Graphics.LEFT);
    }

    private void drawQuiz(Graphics g) {
        // Same layout as drawChoice with four answers in answerOrder; a 20-character question
        // takes 3 rows, giving a box 130 high with a top of 39.
        int titleLines = (quizParts[0].length() - 1) / 9 + 1;
        int contentHeight = 64 + titleLines * 14 + 10;
        int boxHeight = contentHeight + 14;
        int top = (208 - boxHeight) / 2;
        int bottom = top + boxHeight - 1;
        drawBox(g, 27, top, 148, bottom, 0, true);
        g.setColor(10454108);
        for (int line = 0; line < titleLines; line++) {
            g.drawString(line == titleLines - 1 ? quizParts[0].substring(line * 9) : quizParts[0].substring(line * 9, (line + 1) * 9), 34,
                    top + 7 + 14 * line, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i <= 3; i++) {
            g.drawString(quizParts[answerOrder[i] + 1], 39, top + i * 16 + titleLines * 14 + 12, Graphics.TOP | Graphics.LEFT);
        }
        drawBox(g, 34, top + cursor * 16 + titleLines * 14 + 12 - 3, 141, top + cursor * 16 + titleLines * 14 + 12 + 12 + 2, -1, false);
        g.setColor(13369344);
        g.drawString(quizParts[answerOrder[cursor] + 1], 39, top + cursor * 16 + titleLines * 14 + 12, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBackdrop(Graphics g) throws Exception {
        // The place backdrop is frame lastLocation. The board and the quiz hide the character
        // unless a message is open.
        backgroundSheet.drawFrame(g, lastLocation, 0, 0, 0);
        if (!showDialog && (uiMode == 6 || uiMode == 4)) {
            return;
        }
        if (showMenu) {
            return;
        }
        int character = -1;
        // Locations 1 to 3 show character frames 0 to 2, 4 and 5 their own index, and 6 and 7
        // frame 3; location 0 shows none.
        switch (location) {
            case 1:
            case 2:
            case 3:
                character = location - 1;
                break;
            case 4:
            case 5:
                character = location;
                break;
            case 6:
            case 7:
                character = 3;
                break;
            default:
                break;
        }
        if (character >= 0) {
            characterSheet.drawFrame(g, character, 0, 0, 208 - characterSheet.getFrameHeight(character));
        }
    }

    private void drawDateBox(Graphics g) {
        drawBox(g, 5, 5, 65, 29, 2, true);
        g.setColor(10454108);
        g.drawString(formatDate(), 11, 11, Graphics.TOP | Graphics.LEFT);
    }

    private void drawActionMenu(Graphics g) {
        for (int i = 0; i < visibleOptions.length; i++) {
            // indent centres names of up to four characters, assuming 12 pixels per character, so
            // a two-character name shifts 12 pixels.
            int indent = (4 - actionNames[locationActions[location][visibleOptions[i]]].length()) * 12 / 2;
            drawBox(g, 113, 28 * i + 5, 171, 28 * i + 5 + 23, 0, false);
            // The row just left shrinks back as arrowStep counts down, while the new row grows by
            // shakeMax - arrowStep, giving a short pop.
            if (i == previousCursor && arrowStep > 0) {
                drawBox(g, 113 - arrowStep * 2, 28 * i + 5 - arrowStep, 171, 28 * i + 5 + 23 + arrowStep, 0, false);
            }
            g.setColor(10454108);
            if (i == previousCursor && arrowStep > 0) {
                g.drawString(actionNames[locationActions[location][visibleOptions[i]]], 118 - arrowStep + indent, 28 * i + 5 + 5, Graphics.TOP | Graphics.LEFT);
            } else if (i != cursor) {
                g.drawString(actionNames[locationActions[location][visibleOptions[i]]], 118 + indent, 28 * i + 5 + 5, Graphics.TOP | Graphics.LEFT);
            }
            // The selected row is drawn with its grown box and a shadow copy of the text one pixel
            // right and down.
            if (i == cursor) {
                drawBox(g, 113 - (shakeMax - arrowStep) * 2, 28 * i + 5 - (shakeMax - arrowStep), 171, 28 * i + 5 + 23 + (shakeMax - arrowStep), 0, false);
                g.setColor(14273204);
                g.drawString(actionNames[locationActions[location][visibleOptions[i]]], 119 - (shakeMax - arrowStep) + indent, 28 * i + 5 + 5 + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(13369344);
                g.drawString(actionNames[locationActions[location][visibleOptions[i]]], 118 - (shakeMax - arrowStep) + indent, 28 * i + 5 + 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawRecipe(Graphics g) {
        // Slots are 20 pixels wide with a gap that narrows for longer recipes; 4 steps give gap 9,
        // step 29 and a left edge of 30, and 8 steps give gap 1 and left 4.
        int gap = 17 - recipeLength * 2;
        int left = (176 - (20 + gap) * recipeLength) / 2;
        drawBox(g, 0, 158, 175, 207, 0, true);
        for (int i = 0; i < recipeLength; i++) {
            g.setColor(16247770);
            g.fillRect(left + i * (20 + gap), 168, 20, 20);
            g.setColor(7824981);
            g.drawRect(left + i * (20 + gap), 168, 19, 19);
            g.setColor(12692102);
            g.drawRect(left + i * (20 + gap) + 2, 170, 15, 15);
            miniGameSheet.drawFrame(g, 22 + recipe[i], 0, left + i * (20 + gap) + (10 - miniGameSheet.getFrameWidth(22 + recipe[i]) / 2),
                    168 + (10 - miniGameSheet.getFrameHeight(22 + recipe[i]) / 2));
        }
        g.setColor(10454108);
        g.drawString("还剩", 78, 201, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawString("秒", 98, 201, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(13369344);
        // Countdown in whole seconds from recipeShowSeconds.
        g.drawString(String.valueOf((int) (recipeShowSeconds - (System.currentTimeMillis() - timerStart) / 1000L)), 88, 201, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawMedicineInput(Graphics g) {
        int gap = 17 - recipeLength * 2;
        int left = (176 - (20 + gap) * recipeLength) / 2;
        drawBox(g, 0, 118, 175, 207, 0, true);
        for (int i = 0; i < recipeLength; i++) {
            g.setColor(16247770);
            g.fillRect(left + i * (20 + gap), 128, 20, 20);
            g.setColor(7824981);
            g.drawRect(left + i * (20 + gap), 128, 19, 19);
            g.setColor(12692102);
            g.drawRect(left + i * (20 + gap) + 2, 130, 15, 15);
            // Filled slots show the chosen ingredient, the next slot shows frame 30, and later
            // slots stay empty.
            if (i < recipeInputCount) {
                miniGameSheet.drawFrame(g, 22 + recipeInput[i], 0, left + i * (20 + gap) + (10 - miniGameSheet.getFrameWidth(22 + recipeInput[i]) / 2),
                        128 + (10 - miniGameSheet.getFrameHeight(22 + recipeInput[i]) / 2));
            } else if (i == recipeInputCount) {
                miniGameSheet.drawFrame(g, 30, 0, left + i * (20 + gap) + (10 - miniGameSheet.getFrameWidth(30) / 2), 128 + (10 - miniGameSheet.getFrameHeight(30) / 2));
            }
        }
        // The eight ingredients are frames 22 to 29, 21 pixels apart, and the highlighted one gets
        // a double border.
        for (int i = 0; i < 8; i++) {
            g.setColor(16247770);
            g.fillRect(4 + i * 21, 178, 20, 20);
            g.setColor(7824981);
            g.drawRect(4 + i * 21, 178, 19, 19);
            g.setColor(12692102);
            g.drawRect(4 + i * 21 + 2, 180, 15, 15);
            if (cursorColumn == i) {
                g.setColor(13369344);
                g.drawRect(4 + i * 21 + 2, 180, 15, 15);
                g.drawRect(4 + i * 21 + 3, 181, 13, 13);
            }
            miniGameSheet.drawFrame(g, 22 + i, 0, 4 + i * 21 + (10 - miniGameSheet.getFrameWidth(22 + i) / 2), 178 + (10 - miniGameSheet.getFrameHeight(22 + i) / 2));
        }
        g.setColor(10454108);
        g.drawString("\u8bf7\u9009\u62e9\u5408\u9002\u7684\u836f", 88, 167, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawMemoryPicture(Graphics g) {
        drawBox(g, 33, 39, 142, 168, 0, true);
        g.setColor(10454108);
        g.drawRect(53, 59, 71, 71);
        // Base frame memoryPictureSet * 6 first, then each shown part as frame base + part + 1 at
        // its offset.
        puzzleSheet.drawFrame(g, memoryPictureSet * 6, 0, 54, 60);
        for (int part = 0; part <= 4; part++) {
            if (memoryPictures[0][part]) {
                puzzleSheet.drawFrame(g, memoryPictureSet * 6 + part + 1, 0, 54 + memoryPartOffsets[memoryPictureSet][part * 2],
                        60 + memoryPartOffsets[memoryPictureSet][part * 2 + 1]);
            }
        }
        g.drawString("还剩", 78, 144, Graphics.TOP | Graphics.RIGHT);
        g.drawString("秒", 98, 144, Graphics.TOP | Graphics.LEFT);
        g.setColor(13369344);
        // Countdown from 10 seconds, the same span updateGame waits.
        g.drawString(String.valueOf((int) (10L - (System.currentTimeMillis() - timerStart) / 1000L)), 88, 144, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawMemoryChoices(Graphics g) {
        drawBox(g, 3, 9, 172, 198, 0, true);
        g.setColor(10454108);
        for (int column = 0; column <= 1; column++) {
            for (int row = 0; row <= 1; row++) {
                // Candidate row * 2 + column + 1 is drawn at 80-pixel steps, the same index
                // updateGame compares.
                g.drawRect(13 + column * 80, 19 + row * 80, 71, 71);
                puzzleSheet.drawFrame(g, memoryPictureSet * 6, 0, 13 + column * 80 + 1, 19 + row * 80 + 1);
                for (int part = 0; part <= 4; part++) {
                    if (memoryPictures[row * 2 + column + 1][part]) {
                        puzzleSheet.drawFrame(g, memoryPictureSet * 6 + part + 1, 0, 13 + column * 80 + 1 + memoryPartOffsets[memoryPictureSet][part * 2],
                                19 + row * 80 + 1 + memoryPartOffsets[memoryPictureSet][part * 2 + 1]);
                    }
                }
            }
        }
        g.drawString("\u8bf7\u9009\u62e9\u521a\u624d\u7684\u56fe", 88, 179, Graphics.TOP | Graphics.HCENTER);
        g.setColor(13369344);
        g.drawRect(13 + cursorColumn * 80 - 5, 19 + cursorRow * 80 - 5, 81, 81);
        g.drawRect(13 + cursorColumn * 80 - 4, 19 + cursorRow * 80 - 4, 79, 79);
    }

    private void drawStatus(Graphics g) {
        if (statusPage == 0) {
            drawBox(g, 13, 36, 162, 170, 0, true);
            uiSheet.drawFrame(g, 9, 0, 23, 46);
            for (int i = 0; i < 5; i++) {
                g.setColor(10454108);
                g.drawString(statNames[i], 23, 86 + i * 15, Graphics.TOP | Graphics.LEFT);
                g.drawRect(53, 86 + i * 15 + 3, 101, 7);
                g.setColor(13369344);
                // Bars are stat / 10 pixels long, 0 to 100 for a stat in 0..1000; stamina uses /
                // 20, up to 50.
                g.fillRect(54, 86 + i * 15 + 4, stats[i] / 10, 6);
            }
            g.setColor(10454108);
            int mood;
            if (stats[5] > 800) {
                mood = 0;
            } else if (stats[5] > 500) {
                mood = 1;
            } else if (stats[5] > 200) {
                mood = 2;
            } else {
                mood = 3;
            }
            g.drawString(staminaLabels[mood], 103, 51, Graphics.TOP | Graphics.HCENTER);
            g.drawRect(78, 69, 51, 7);
            g.setColor(13369344);
            g.fillRect(79, 70, stats[5] / 20, 6);
            return;
        }
        drawBox(g, 33, 54, 142, 153, 0, true);
        uiSheet.drawFrame(g, 10, 0, 41, 65);
        uiSheet.drawFrame(g, 11, 0, 105, 111);
        // The second page draws ten empty hearts per row, then one full heart per 100 points of
        // stats 6 and 7.
        for (int i = 0; i <= 9; i++) {
            uiSheet.drawFrame(g, 7, 0, 77 + i % 5 * 12, 68 + i / 5 * 12);
            uiSheet.drawFrame(g, 7, 0, 40 + i % 5 * 12, 117 + i / 5 * 12);
        }
        for (int i = 0; i < stats[6] / 100; i++) {
            uiSheet.drawFrame(g, 8, 0, 77 + i % 5 * 12, 68 + i / 5 * 12);
        }
        int partialWidth;
        // The remainder fills part of the next heart through a clip: 350 shows 3 full hearts and 5
        // pixels of the fourth. The clip is then reset to the whole canvas.
        if ((partialWidth = stats[6] % 100 * 11 / 100) > 0) {
            g.setClip(77 + stats[6] / 100 % 5 * 12, 68 + stats[6] / 100 / 5 * 12, partialWidth, 12);
            uiSheet.drawFrame(g, 8, 0, 77 + stats[6] / 100 % 5 * 12, 68 + stats[6] / 100 / 5 * 12);
            g.setClip(0, 0, 176, 208);
        }
        for (int i = 0; i < stats[7] / 100; i++) {
            uiSheet.drawFrame(g, 8, 0, 40 + i % 5 * 12, 117 + i / 5 * 12);
        }
        if ((partialWidth = stats[7] % 100 * 11 / 100) > 0) {
            g.setClip(40 + stats[7] / 100 % 5 * 12, 117 + stats[7] / 100 / 5 * 12, partialWidth, 12);
            uiSheet.drawFrame(g, 8, 0, 40 + stats[7] / 100 % 5 * 12, 117 + stats[7] / 100 / 5 * 12);
            g.setClip(0, 0, 176, 208);
        }
    }

    private void drawEventImage(Graphics g) throws Exception {
        if (shownEventImage == -1) {
            return;
        }
        // The scroll unrolls over the first 27 frames.
        if (eventRevealStep < 27) {
            // The clip grows 4 pixels a frame, reaching 108 of the 109-pixel panel at step 27.
            g.setClip(8, 29, 160, eventRevealStep * 4);
        }
        g.setColor(16247770);
        g.fillRect(8, 29, 160, 109);
        g.setColor(10454108);
        g.drawLine(8, 29, 8, 137);
        g.drawLine(167, 29, 167, 137);
        g.setColor(16577768);
        g.drawLine(9, 29, 9, 137);
        g.setColor(12297087);
        g.drawLine(166, 29, 166, 137);
        for (int i = 0; i < 6; i++) {
            uiSheet.drawFrame(g, 3, 0, 12, 30 + i * 18);
            uiSheet.drawFrame(g, 3, 0, 156, 30 + i * 18);
        }
        // The title is text shownEventImage of the event text pool, centred under the picture.
        String title = textPool.substring(textStart[shownEventImage], textEnd[shownEventImage] + 1);
        int lines = (title.length() - 1) / 10 + 1;
        if (lines > 4 && choiceIndex > lines - 4) {
            choiceIndex = lines - 4;
        }
        g.setColor(10454108);
        g.drawRect(38, 39, 101, 61);
        eventSheet.drawFrame(g, shownEventImage, 0, 39, 40);
        g.setColor(13369344);
        g.drawString(title, 88, 114, Graphics.TOP | Graphics.HCENTER);
        if (eventRevealStep < 27) {
            g.setClip(0, 0, 176, 208);
        }
        uiSheet.drawFrame(g, 2, 0, 2, 18);
        // The lower roller follows the clip edge while unrolling and rests at y 138 afterwards.
        uiSheet.drawFrame(g, 2, 0, 2, eventRevealStep < 27 ? eventRevealStep * 4 + 29 : 138);
    }

    private void drawGo(Graphics g) throws Exception {
        drawBox(g, 3, 23, 172, 192, 0, true);
        g.setColor(0);
        // Lines are 12 pixels apart, 12 vertical and 10 horizontal, starting from x 18 and y 43.
        for (int i = 0; i <= 11; i++) {
            g.drawLine(18 + i * 12, 37, 18 + i * 12, 151);
        }
        g.drawLine(17, 37, 17, 152);
        for (int i = 0; i <= 9; i++) {
            g.drawLine(18, 43 + i * 12, 156, 43 + i * 12);
        }
        g.drawLine(18, 152, 156, 152);
        g.drawRect(53, 42, 2, 2);
        g.drawRect(125, 42, 2, 2);
        g.drawRect(53, 114, 2, 2);
        g.drawRect(125, 114, 2, 2);
        g.setColor(10454108);
        g.drawString(goPrompts[goBoard[120]] + goPrompts[4], 18, 165, Graphics.TOP | Graphics.LEFT);
        for (int row = 0; row <= 9; row++) {
            for (int column = 0; column <= 11; column++) {
                // Stones 1 and 2 use frames 4 and 5, centred on the point; 0 and 3 draw nothing,
                // so the solution cell looks empty.
                byte stone = goBoard[row * 12 + column];
                int x = 18 + column * 12;
                int y = 43 + row * 12;
                if (stone == 1) {
                    uiSheet.drawFrame(g, 4, 0, x - 4, y - 4);
                }
                if (stone == 2) {
                    uiSheet.drawFrame(g, 5, 0, x - 4, y - 4);
                }
                if (cursorColumn == column && cursorRow == row) {
                    g.setColor(13369344);
                    // The corner marks pulse between 2 and 3 pixels out every three frames.
                    int pulse = (int) (tick / 3L % 2L) + 2;
                    g.drawLine(x - pulse, y - pulse, x - pulse - 4, y - pulse);
                    g.drawLine(x - pulse, y - pulse, x - pulse, y - pulse - 4);
                    g.drawLine(x + pulse, y - pulse, x + pulse, y - pulse - 4);
                    g.drawLine(x + pulse, y - pulse, x + pulse + 4, y - pulse);
                    g.drawLine(x + pulse, y + pulse, x + pulse + 4, y + pulse);
                    g.drawLine(x + pulse, y + pulse, x + pulse, y + pulse + 4);
                    g.drawLine(x - pulse, y + pulse, x - pulse, y + pulse + 4);
                    g.drawLine(x - pulse, y + pulse, x - pulse - 4, y + pulse);
                }
            }
        }
    }

    private void drawPoem(Graphics g) {
        drawBox(g, 3, 23, 171, 192, 0, true);
        for (int row = 0; row <= 3; row++) {
            for (int column = 0; column <= 6; column++) {
                if (poemTexts[poemIndex].charAt(row * 7 + column) != '\u3002') {
                    int x = poemLayout[row * 2 + 14 * poemIndex];
                    int y = poemLayout[row * 2 + 1 + 14 * poemIndex];
                    if (row < 2) {
                        x += column;
                    } else {
                        y += column;
                    }
                    // When a cell is a blank, its true character is recorded in poemSolution. The
                    // blanks are painted over below, so this loop must run before them.
                    for (int blank = 4; blank <= 6; blank++) {
                        if (x == poemLayout[blank * 2 + 14 * poemIndex] && y == poemLayout[blank * 2 + 1 + 14 * poemIndex]) {
                            poemSolution[blank - 4] = poemTexts[poemIndex].charAt(row * 7 + column);
                        }
                    }
                    g.setColor(16247770);
                    g.fillRect(10 + x * 14, 30 + y * 15, 14, 15);
                    g.setColor(0);
                    g.drawRect(10 + x * 14, 30 + y * 15, 14, 15);
                    g.drawString(poemTexts[poemIndex].substring(row * 7 + column, row * 7 + column + 1), 10 + x * 14 + 2,
                            30 + y * 15 + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int blank = 4; blank <= 6; blank++) {
            byte x = poemLayout[blank * 2 + 14 * poemIndex];
            byte y = poemLayout[blank * 2 + 1 + 14 * poemIndex];
            g.setColor(16247770);
            g.fillRect(10 + x * 14 + 1, 30 + y * 15 + 1, 13, 14);
            g.setColor(13369344);
            // Filled blanks show the option picked: option n above 0 is character 28 + blank * 3 +
            // n - 1, and 0 is the recorded true character; blank 1 with option 2 shows character
            // 32.
            if (blank < poemBlank + 4) {
                int answer;
                char character;
                if ((answer = poemAnswers[blank - 4]) > 0) {
                    character = poemTexts[poemIndex].charAt(28 + (blank - 4) * 3 + answer - 1);
                } else {
                    character = poemSolution[blank - 4];
                }
                g.drawString(String.valueOf(character), 10 + x * 14 + 2, 30 + y * 15 + 2, Graphics.TOP | Graphics.LEFT);
            }
            // The blank being filled gets an outline that pulses inward every three frames.
            if (blank == poemBlank + 4) {
                int pulse = (int) (tick / 3L % 2L);
                g.drawRect(10 + x * 14 + 2 + pulse, 30 + y * 15 + 2 + pulse, 10 - 2 * pulse, 12 - 2 * pulse - 1);
            }
        }
        // The four options for the current blank are drawn 20 pixels apart, resolved the same way
        // as filled blanks.
        for (int choice = 0; choice <= 3; choice++) {
            int option;
            char character;
            if ((option = poemChoices[poemBlank][choice]) > 0) {
                character = poemTexts[poemIndex].charAt(28 + poemBlank * 3 + option - 1);
            } else {
                character = poemSolution[poemBlank];
            }
            g.setColor(10454108);
            if (choice == poemChoice) {
                drawBox(g, 30 + 20 * choice - 3, 167, 30 + 20 * choice + 11 + 3, 185, -1, false);
                g.setColor(13369344);
            }
            g.drawString(String.valueOf(character), 30 + 20 * choice, 170, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawPauseMenu(Graphics g) {
        // Box height is 17 per item plus 13, centred vertically; with four items it is 81 high
        // with a top of 63.
        int height = 17 * pauseMenuItems.length + 13;
        int top = (208 - height) / 2;
        drawBox(g, 28, top, 147, (208 - height) / 2 + height - 1, 1, false);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            g.setColor(10454108);
            String label = formatMusicLabel(pauseMenuItems[i]);
            g.drawString(label, 88 - font.stringWidth(label) / 2, top + 17 * i + 9, Graphics.TOP | Graphics.LEFT);
            if (i == pauseMenuIndex) {
                drawBox(g, 38, top + 17 * i + 9 - 3, 137, top + 17 * i + 9 + 12 + 3, -1, false);
                g.setColor(13369344);
                g.drawString(label, 88 - font.stringWidth(label) / 2, top + 17 * i + 9, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawMessage(Graphics g) {
        this.drawBox(g, 1, 169, 174, 206, 1, true);
        String page = this.getMessagePage(this.messageText, this.messagePage);
        g.setColor(10454108);
        // A page holds up to 26 characters, split into two 13-character lines.
        if (page.length() > 13) {
            g.drawString(page.substring(0, 13), 9, 175, Graphics.TOP | Graphics.LEFT);
            g.drawString(page.substring(13), 9, 189, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(page, 9, 175, Graphics.TOP | Graphics.LEFT);
        }
        // The speaker's name before the colon is drawn in red.
        if (page.indexOf("：") >= 0) {
            g.setColor(13369344);
            g.drawString(page.substring(0, page.indexOf("：") + 1), 9, 175, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawEnding(Graphics g) {
        // One row is added for the end marker, and cursor is clamped so the last seven rows fill
        // the box; 20 rows allow a top row of 13.
        int lineCount = countEndingLines(endings[endingIndex]) + 1;
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor > lineCount - 7) {
            cursor = lineCount - 7;
        }
        this.drawBox(g, 14, 39, 160, 168, 0, true);
        for (int i = 0; i < 7; i++) {
            // A row past the text draws the end marker and marks the ending as read, which enables
            // select.
            if (i + cursor < lineCount - 1) {
                g.setColor(10454108);
                g.drawString(getEndingLine(endings[endingIndex], i + cursor), 21, i * 15 + 39 + 8, Graphics.TOP | Graphics.LEFT);
            } else {
                endingFinished = true;
                g.setColor(13369344);
                g.drawString(endings[endings.length - 1], 88, i * 15 + 39 + 8, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Arrows show when more rows lie above or below.
        if (cursor > 0) {
            this.drawArrow(g, 93, 157, 0);
        }
        if (cursor + 7 < lineCount) {
            this.drawArrow(g, 83, 163, 3);
        }
    }

    private final boolean hasRecord(boolean gallery) {
        // Opens the gallery or save store without creating it; any failure to open counts as no
        // record.
        boolean found = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(gallery ? "RMS_StoneStoryCG" : "RMS_StoneStory", false);
        } catch (Exception e) {
            found = false;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return found;
    }

    private final void saveRecord(boolean gallery) {
        RecordStore store = null;
        try {
            // The store is deleted and recreated, so it holds a single record, the one loadRecord
            // reads as record 1.
            RecordStore.deleteRecordStore(gallery ? "RMS_StoneStoryCG" : "RMS_StoneStory");
        } catch (Exception e) {
        }
        try {
            store = RecordStore.openRecordStore(gallery ? "RMS_StoneStoryCG" : "RMS_StoneStory", true);
            if (gallery) {
                byte[] data = new byte[20];
                for (int i = 0; i < 20; i++) {
                    data[i] = eventUnlocked[i] ? (byte) 1 : (byte) 0;
                }
                store.addRecord(data, 0, data.length);
            } else {
                // Save layout: month, day, half-day, then each stat as hundreds and remainder (537
                // as 5 and 37, 1000 as 10 and 0), then one byte per flag and one byte per event.
                byte[] data = new byte[3 + stats.length * 2 + flags.length + eventCount];
                int index = 0;
                data[index++] = (byte) month;
                data[index++] = (byte) day;
                data[index++] = (byte) dayTick;
                for (int i = 0; i < stats.length; i++) {
                    data[index++] = (byte) (stats[i] / 100);
                    data[index++] = (byte) (stats[i] % 100);
                }
                for (int i = 0; i < flags.length; i++) {
                    data[index++] = (byte) (flags[i] ? 1 : 0);
                }
                for (int i = 0; i < eventCount; i++) {
                    data[index++] = (byte) (eventDone[i] ? 1 : 0);
                }
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private final void loadRecord(boolean gallery) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(gallery ? "RMS_StoneStoryCG" : "RMS_StoneStory", false);
            // Reads record 1 and restores it in the layout saveRecord writes; a failure stops the
            // restore where it happened.
            byte[] record = store.getRecord(1);
            if (gallery) {
                for (int i = 0; i < 20; i++) {
                    eventUnlocked[i] = record[i] == 1;
                }
            } else {
                int index = 0;
                month = record[index++];
                day = record[index++];
                dayTick = record[index++];
                for (int i = 0; i < stats.length; i++) {
                    // Each stat comes back as hundreds * 100 plus the remainder byte.
                    stats[i] = record[index++] * 100;
                    stats[i] += record[index++];
                }
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = record[index++] == 1;
                }
                for (int i = 0; i < eventCount; i++) {
                    eventDone[i] = record[index++] == 1;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
