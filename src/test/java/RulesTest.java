/*
 * Checks the game's rules against a single game shared by all tests. The class setup starts the
 * game, begins a new game, waits one frame and pauses it, so only the tests change the canvas.
 * Before each test, initNewGame resets the state and the running event is cleared. The script
 * tables are captured once and put back after each test, because some tests replace them with
 * their own arrays. Each updateGame(action, 0) call acts as one frame with that action; 15 is the
 * no-key value that Phone waits for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run through GameCanvas's own methods on a game whose loop is paused,
 * so that only the test changes its state.
 */
public class RulesTest {
    /**
     * Static because all tests share one running MIDlet, which is stopped once after the class.
     */
    static Phone phone;
    static Object[] script;
    /**
     * These are the names of the canvas fields that hold the event script; they are read here in
     * this order and restored in the same order.
     */
    static final String[] SCRIPT = {"commandTypes", "commandArgs1", "commandArgs2", "eventCommands", "subEventCommands", "eventConditions"};

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.start();
        phone.newGame();
        // One frame runs before pausing so that the new game is fully set up.
        phone.frames(1);
        phone.set("paused", true);
        script = new Object[SCRIPT.length];
        for (int i = 0; i < SCRIPT.length; i++) {
            // The original arrays themselves are kept; tests install new arrays instead of writing
            // into these, so restoring the references undoes their changes.
            script[i] = phone.get(SCRIPT[i]);
        }
    }

    @AfterClass
    public static void stopGame() throws Exception {
        phone.stop();
    }

    @Before
    public void freshGame() throws Exception {
        phone.call("initNewGame");
        phone.set("currentEvent", -1);
    }

    @After
    public void restoreScript() throws Exception {
        for (int i = 0; i < SCRIPT.length; i++) {
            phone.set(SCRIPT[i], script[i]);
        }
    }

    int[] stats() {
        return phone.ints("stats");
    }

    boolean[] flags() {
        return phone.bools("flags");
    }

    String dialogue(int index) {
        return ((String[]) phone.get("dialogues"))[index];
    }

    /** Event 0's condition record: nothing tested, but for the given index,value pairs. */
    boolean holds(int... pairs) throws Exception {
        // In this condition record, 99 means an entry is not tested. Entries 1 to 4 hold flag
        // checks (-1 for none); entries 5 to 8 hold a date window from month 0 day 1 to month 12
        // day 30. Entries 9, 12 and 15 each start a stat check made of an index, a low bound and a
        // high bound. Entry 18 is a map place, and entries 19 and 20 are a location and an option.
        byte[] record = {99, -1, -1, -1, -1, 0, 1, 12, 30, 99, 0, 0, 99, 0, 0, 99, 0, 0, 99, 99, 0};
        for (int i = 0; i < pairs.length; i += 2) {
            record[pairs[i]] = (byte) pairs[i + 1];
        }
        // The conditions table is copied before entry 0 is replaced, so the saved script stays
        // unchanged.
        byte[][] conditions = ((byte[][]) script[5]).clone();
        conditions[0] = record;
        phone.set("eventConditions", conditions);
        return (Boolean) phone.call("checkEventCondition", (byte) 0);
    }

    void date(int month, int day) throws Exception {
        phone.set("month", month);
        phone.set("day", day);
    }

    @Test
    public void eventCondition_flagsAndDateWindow() throws Exception {
        assertTrue(holds());
        // A flag check holds 2f + 1 to require flag f set and 2f to require it clear. So 11 needs
        // flags[5] set and 10 needs it clear.
        assertFalse(holds(2, 5 * 2 + 1));
        flags()[5] = true;
        assertTrue(holds(2, 5 * 2 + 1));
        assertFalse(holds(4, 5 * 2));
        // The window runs from month 1 day 5 to month 2 day 3, both ends included; dates before or
        // after it, even by one day or one month, fail.
        int[] window = {5, 1, 6, 5, 7, 2, 8, 3};
        date(1, 4);
        assertFalse(holds(window));
        date(1, 5);
        assertTrue(holds(window));
        date(1, 30);
        assertTrue(holds(window));
        date(2, 3);
        assertTrue(holds(window));
        date(2, 4);
        assertFalse(holds(window));
        date(0, 30);
        assertFalse(holds(window));
        date(3, 1);
        assertFalse(holds(window));
    }

    @Test
    public void eventCondition_statRangesAndIndexes20And30() throws Exception {
        // Stat 12 is checked in tens: the value divided by 10 must lie between 20 and 40. So 199
        // gives 19 and fails, 409 gives 40 and holds, and 410 gives 41 and fails.
        int[] range = {12, 12, 13, 20, 14, 40};
        stats()[12] = 199;
        assertFalse(holds(range));
        stats()[12] = 200;
        assertTrue(holds(range));
        stats()[12] = 409;
        assertTrue(holds(range));
        stats()[12] = 410;
        assertFalse(holds(range));
        for (int i = 6; i <= 11; i++) {
            stats()[i] = 50;
        }
        // Index 20 checks stats[6] to stats[11] together. With all six at 50, a low bound of 5
        // holds; lowering stats[9] to 49 makes the check fail.
        assertTrue(holds(15, 20, 16, 5, 17, 100));
        stats()[9] = 49;
        assertFalse(holds(15, 20, 16, 5, 17, 100));
        // Index 30 is checked on the stats left by the lines above: a low bound of 1 fails, while
        // 2 and 3 hold.
        assertFalse(holds(9, 30, 10, 1, 11, 2));
        assertTrue(holds(9, 30, 10, 2, 11, 2));
        assertTrue(holds(9, 30, 10, 3, 11, 2));
    }

    @Test
    public void eventCondition_mapPlaceAndLocationAction() throws Exception {
        // A map place check holds only on the map (uiMode 1) and only when the cursor is on that
        // place.
        phone.set("uiMode", 1);
        phone.set("cursor", 3);
        assertTrue(holds(18, 3));
        phone.set("cursor", 2);
        assertFalse(holds(18, 3));
        phone.set("uiMode", 2);
        phone.set("cursor", 3);
        assertFalse(holds(18, 3));

        phone.set("location", 1);
        phone.call("updateOptions");
        assertEquals("聊天,学习,出门", phone.shownActions());
        // A location and option check needs actionChosen to be set. With 配药 and 亲昵 hidden, the
        // second row at location 1 shows option 3 (学习), so entry 20 matches option numbers, not
        // rows.
        assertFalse(holds(19, 1, 20, 0));
        phone.set("actionChosen", true);
        assertTrue(holds(19, 1, 20, 0));
        assertFalse(holds(19, 1, 20, 3));
        assertFalse(holds(19, 2, 20, 0));
        phone.set("cursor", 1);
        assertTrue(holds(19, 1, 20, 3));
        phone.set("actionChosen", false);
    }

    /** Installs a script of commands (type, arg1, arg2 each), events and sub-events. */
    void script(int[][] commands, short[][] events, short[][] subs) throws Exception {
        // Turns each command's type, arg1 and arg2 into three parallel byte columns, one per
        // script field.
        byte[][] columns = new byte[3][commands.length];
        for (int i = 0; i < commands.length; i++) {
            for (int j = 0; j < 3; j++) {
                columns[j][i] = (byte) commands[i][j];
            }
        }
        phone.set("commandTypes", columns[0]);
        phone.set("commandArgs1", columns[1]);
        phone.set("commandArgs2", columns[2]);
        // Each event and sub-event is a list of command indexes, run in order.
        phone.set("eventCommands", events);
        phone.set("subEventCommands", subs);
    }

    boolean run(int event, boolean advance) throws Exception {
        // Without advance, the event starts from its first command; with advance, it continues
        // after a closed message. The result is true once the event has ended.
        if (!advance) {
            phone.set("currentEvent", event);
            phone.set("commandIndex", 0);
        }
        return (Boolean) phone.call("runEvent", advance);
    }

    @Test
    public void runEvent_eachCommandAndAChoiceIntoItsSubEvent() throws Exception {
        byte[] oldTypes = (byte[]) script[0];
        int choiceText = 0;
        // The text argument of the last existing choice command is reused, so the choice installed
        // below has real text.
        for (int i = 0; i < oldTypes.length; i++) {
            if (oldTypes[i] == 6) {
                choiceText = ((byte[]) script[1])[i];
            }
        }
        // Event 0 unlocks event 7, sets flags[9], lowers stats[0] by 5 tens (200 to 150), shows
        // text 25 for 林黛玉 and stops there, then moves to location 6 with lastLocation 1. Events 1
        // and 2 move the map cursor to places 4 and 5. Event 3 offers a choice; picking answer 1
        // runs sub-event 2, which shows text 3 and clears flags[9].
        script(new int[][]{{1, 7, 0}, {2, 9, 1}, {4, 0, -5}, {5, 0, 0}, {21, 0, 25}, {3, 1, 6}, {3, 10, 4}, {3, 2, 5},
                {6, choiceText, 1}, {19, 0, 3}, {2, 9, 0}},
                new short[][]{{0, 1, 2, 3, 4, 5}, {6}, {7}, {8}, {}, {}}, new short[][]{{10}, {10}, {9, 10}});
        String[] texts = texts();
        phone.bools("eventUnlocked")[7] = false;
        stats()[0] = 200;

        assertFalse(run(0, false));
        assertTrue(phone.bools("eventUnlocked")[7]);
        phone.bools("eventUnlocked")[7] = false;
        phone.call("loadRecord", true);
        // The unlock is written to the record at once: clearing the flag in memory and loading the
        // record brings it back.
        assertTrue("the unlock is saved at once", phone.bools("eventUnlocked")[7]);
        assertTrue(flags()[9]);
        assertEquals(150, stats()[0]);
        // commandIndex stops at the message command (index 4) until the message is closed.
        assertEquals(4, phone.i("commandIndex"));
        assertEquals("林黛玉：" + texts[25], phone.message());

        // Clearing showDialog closes the message, as the last FIRE press would, so advancing can
        // go on.
        phone.set("showDialog", false);
        assertTrue(run(0, true));
        assertEquals(1, phone.i("lastLocation"));
        assertEquals(6, phone.i("location"));
        assertEquals(2, phone.i("uiMode"));
        assertEquals("聊天,学习,找林黛玉,出门", phone.shownActions());
        assertTrue(phone.bools("eventDone")[0]);
        assertEquals(-1, phone.i("currentEvent"));

        assertTrue(run(1, false));
        assertEquals(1, phone.i("uiMode"));
        assertEquals(4, phone.i("cursor"));
        assertEquals("the map move leaves the place", -1, phone.i("lastLocation"));
        assertTrue(run(2, false));
        assertEquals(1, phone.i("uiMode"));
        assertEquals(5, phone.i("cursor"));

        // This recreates event 1's fully unrolled picture over the menu: uiMode 5, previous mode
        // 2, reveal step 27 and commandIndex -1. Selecting ends the picture, and the map move
        // still takes effect, leaving uiMode at 1 instead of the previous 2.
        phone.set("lastLocation", 1);
        phone.set("uiMode", 5);
        phone.set("previousUiMode", 2);
        phone.set("eventRevealStep", 27);
        phone.set("currentEvent", 1);
        phone.set("commandIndex", -1);
        phone.call("updateGame", 5, 0);
        assertEquals("a map move right after the picture stands", 1, phone.i("uiMode"));

        assertFalse(run(3, false));
        assertEquals(2, phone.i("choiceCount"));
        // Action 8 moves the choice to answer 1; selecting then marks event 3 done and enters
        // sub-event 10000 + 2.
        phone.call("updateGame", 8, 0);
        assertEquals(1, phone.i("choiceIndex"));
        phone.call("updateGame", 5, 0);
        assertTrue(phone.bools("eventDone")[3]);
        assertEquals(10002, phone.i("currentEvent"));
        assertEquals(texts[3], phone.message());
        phone.set("showDialog", false);
        assertTrue(run(10002, true));
        assertFalse(flags()[9]);
        assertEquals(-1, phone.i("currentEvent"));
    }

    String[] texts() {
        String pool = (String) phone.get("textPool");
        short[] start = (short[]) phone.get("textStart");
        short[] end = (short[]) phone.get("textEnd");
        String[] texts = new String[start.length];
        for (int i = 0; i < start.length; i++) {
            // textEnd is inclusive, hence the + 1.
            texts[i] = pool.substring(start[i], end[i] + 1);
        }
        return texts;
    }

    @Test
    public void saveRecord_roundTripKeepsStatsAsHundredsAndRemainder() throws Exception {
        date(3, 17);
        phone.set("dayTick", 1);
        // The saved values are chosen so that each stat splits into hundreds and a remainder,
        // covering 0, 99, 100, 999, 1000 and 357, and all must come back the same.
        int[] saved = {357, 1000, 0, 99, 100, 1, 999, 50, 7, 0, 0, 0, 250};
        System.arraycopy(saved, 0, stats(), 0, saved.length);
        flags()[63] = true;
        phone.bools("eventDone")[5] = true;
        phone.call("saveRecord", false);
        phone.call("initNewGame");
        assertFalse(flags()[63]);
        phone.call("loadRecord", false);
        assertArrayEquals(saved, stats());
        assertEquals(3, phone.i("month"));
        assertEquals(17, phone.i("day"));
        assertEquals(1, phone.i("dayTick"));
        assertTrue(flags()[63]);
        assertFalse(flags()[62]);
        assertTrue(phone.bools("eventDone")[5]);
        assertFalse(phone.bools("eventDone")[4]);
    }

    @Test
    public void formatDate_daysAndMonthWrap() throws Exception {
        // Month 0 is 七月. Days up to 10 are written with 初, 20 is written 二十, and days 21 to 29 use
        // 廿.
        String[] expected = {"七月初一", "七月初十", "七月十五", "七月二十", "七月廿一", "七月三十"};
        int[] days = {1, 10, 15, 20, 21, 30};
        for (int i = 0; i < days.length; i++) {
            date(0, days[i]);
            assertEquals(expected[i], phone.call("formatDate"));
        }
        // Month 4 is 冬月 and month 5 is 腊月, and month 6 wraps the names to 正月.
        date(4, 2);
        assertEquals("冬月初二", phone.call("formatDate"));
        date(5, 2);
        assertEquals("腊月初二", phone.call("formatDate"));
        date(6, 2);
        assertEquals("正月初二", phone.call("formatDate"));
    }

    @Test
    public void paging_messagesAndEndingLines() throws Exception {
        String thirty = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // A page holds 26 characters, so 30 characters make two pages and page 2 is empty. %
        // forces a page break, so 甲%乙% followed by 26 characters makes three pages.
        assertEquals(2, phone.call("countMessagePages", thirty));
        assertEquals(thirty.substring(0, 26), phone.call("getMessagePage", thirty, 0));
        assertEquals(thirty.substring(26), phone.call("getMessagePage", thirty, 1));
        assertEquals("", phone.call("getMessagePage", thirty, 2));
        assertEquals(3, phone.call("countMessagePages", "甲%乙%" + thirty.substring(0, 26)));
        assertEquals("乙", phone.call("getMessagePage", "甲%乙%丙", 1));
        assertEquals("丙", phone.call("getMessagePage", "甲%乙%丙", 2));
        // showMessage makes two pages even from 24 characters.
        phone.call("showMessage", thirty.substring(0, 24), 0);
        assertEquals(2, phone.i("messagePageCount"));

        String text = thirty.substring(0, 23) + "%甲乙";
        assertEquals(4, phone.call("countEndingLines", text));
        assertEquals(thirty.substring(11, 22), phone.call("getEndingLine", text, 1));
        assertEquals(thirty.substring(22, 23), phone.call("getEndingLine", text, 2));
        assertEquals("甲乙", phone.call("getEndingLine", text, 3));
        assertEquals("", phone.call("getEndingLine", text, 4));
    }

    int ending(int love6, int love7, int each, boolean flag16, boolean flag19) throws Exception {
        phone.call("initNewGame");
        for (int i = 0; i <= 4; i++) {
            stats()[i] = each;
        }
        stats()[6] = love6;
        stats()[7] = love7;
        flags()[16] = flag16;
        flags()[19] = flag19;
        // Month 12 reaches the end by date; with flags[19] set, month 3 checks that the flag ends
        // the game early. One frame with no key chooses the ending.
        phone.set("month", flag19 ? 3 : 12);
        phone.call("updateGame", 15, 0);
        assertEquals(20, phone.i("uiMode"));
        return phone.i("endingIndex");
    }

    @Test
    public void ending_choiceOrder() throws Exception {
        // Ending 0 needs all these at their highest; love6 at 999 without flags[19] gives 1. Stats
        // of 399 with flags[16] clear and flags[19] set give 2, as do low love6 and zero stats.
        // Stats of 399 with only flags[16] set give 3; anything else gives 4.
        assertEquals(0, ending(1000, 1000, 400, true, true));
        assertEquals(1, ending(999, 1000, 400, true, false));
        assertEquals(2, ending(1000, 1000, 399, false, true));
        assertEquals(2, ending(50, 1000, 0, true, true));
        assertEquals(3, ending(1000, 1000, 399, true, false));
        assertEquals(4, ending(999, 999, 1000, false, false));
    }

    @Test
    public void stats_clampedAndPopularityCapped() throws Exception {
        // One frame clamps stats to 0 to 1000 and caps stats[4] according to stats[8]. From the
        // new game it caps at 90; with stats[8] at 100 the value 100 stands, and at 90 it is cut
        // to 99.
        stats()[0] = 1200;
        stats()[1] = -5;
        stats()[4] = 500;
        phone.call("updateGame", 15, 0);
        assertEquals(1000, stats()[0]);
        assertEquals(0, stats()[1]);
        assertEquals(90, stats()[4]);
        stats()[8] = 100;
        stats()[4] = 100;
        phone.call("updateGame", 15, 0);
        assertEquals(100, stats()[4]);
        stats()[8] = 90;
        phone.call("updateGame", 15, 0);
        assertEquals(99, stats()[4]);
    }

    String actionsAt(int location) throws Exception {
        phone.set("location", location);
        phone.call("updateOptions");
        return phone.shownActions();
    }

    @Test
    public void updateOptions_gatesByAffectionFlagsAndDay() throws Exception {
        // 配药 at location 1 appears once stats[6] reaches 150, and 亲昵 once it reaches 600;
        // flags[16] removes 找晴雯 at location 0.
        stats()[6] = 149;
        assertEquals("聊天,学习,出门", actionsAt(1));
        stats()[6] = 150;
        assertEquals("聊天,配药,学习,出门", actionsAt(1));
        stats()[6] = 599;
        assertFalse(actionsAt(1).contains("亲昵"));
        stats()[6] = 600;
        assertEquals("聊天,配药,亲昵,学习,出门", actionsAt(1));

        assertEquals("找袭人,找晴雯,休息,出门", actionsAt(0));
        flags()[16] = true;
        assertEquals("找袭人,休息,出门", actionsAt(0));

        // Before flags[20] is set, 找史湘云 is at location 2 through day 24 and gone from day 25.
        // After it is set, the place alternates in six-day blocks: day 7 gives (7 - 1) / 6 % 2 =
        // 1, which is location 1.
        date(0, 24);
        assertTrue(actionsAt(2).contains("找史湘云"));
        assertFalse(actionsAt(1).contains("找史湘云"));
        date(0, 25);
        assertFalse(actionsAt(2).contains("找史湘云"));
        flags()[20] = true;
        for (int day : new int[]{1, 6, 7, 12, 13, 24}) {
            date(0, day);
            boolean second = (day - 1) / 6 % 2 == 1;
            assertEquals("day " + day, !second, actionsAt(2).contains("找史湘云"));
            assertEquals("day " + day, second, actionsAt(1).contains("找史湘云"));
        }
    }

    /** Opens card (the race settled first), as select does in the race. */
    void openCard(int card) throws Exception {
        int[] target = phone.ints("raceTarget");
        // Copying the target into the position makes the horses count as settled, so selecting
        // opens the card.
        System.arraycopy(target, 0, phone.ints("racePosition"), 0, 2);
        phone.set("cursorRow", card / 5);
        phone.set("cursorColumn", card % 5);
        phone.call("updateGame", 5, 0);
    }

    @Test
    public void race_cardMoves() throws Exception {
        // Card values are set to their indexes so that card c gives move value c.
        phone.call("startRace");
        phone.set("uiMode", 12);
        int[] cards = phone.ints("raceCards");
        for (int i = 0; i < 10; i++) {
            cards[i] = i;
        }
        // Value 5 moves the lead by 3 and sets a new target and scroll. Opening the same card
        // again only leaves turn 1 and lead 3 unchanged; value 6 adds 2 and value 7 takes away 4.
        openCard(5);
        assertEquals(3, phone.i("raceLead"));
        assertArrayEquals(new int[]{20, -10}, phone.ints("raceTarget"));
        assertArrayEquals(new int[]{15, 12}, phone.ints("raceScroll"));
        openCard(5);
        assertEquals(1, phone.i("raceTurn"));
        assertEquals(3, phone.i("raceLead"));
        openCard(6);
        assertEquals(5, phone.i("raceLead"));
        assertEquals(40, phone.ints("racePosition")[0]);
        assertArrayEquals(new int[]{40, -10}, phone.ints("raceTarget"));
        openCard(7);
        assertEquals(1, phone.i("raceLead"));
        assertArrayEquals(new int[]{10, 0}, phone.ints("raceTarget"));

        phone.call("startRace");
        for (int i = 0; i < 10; i++) {
            cards[i] = i;
        }
        // Value 9 jumps to turn 3 with the lead at -10. The next card ends the race as lost, with
        // dialogue 34 and no stat change.
        openCard(9);
        assertEquals(3, phone.i("raceTurn"));
        assertEquals(-10, phone.i("raceLead"));
        assertEquals(-1, phone.ints("raceTarget")[0]);
        int[] before = stats().clone();
        openCard(0);
        assertEquals(2, phone.i("uiMode"));
        assertFalse(phone.b("raceWon"));
        assertEquals("史湘云：" + dialogue(34), phone.message());
        assertArrayEquals(before, stats());
    }

    void pick(int ingredient) throws Exception {
        phone.set("cursorColumn", ingredient);
        phone.call("updateGame", 5, 0);
    }

    @Test
    public void medicine_recipeCheckAndTakeBack() throws Exception {
        // startMedicine(4) begins a four-ingredient recipe, and uiMode 14 is input; the recipe is
        // set to 1, 2, 3, 4.
        phone.call("startMedicine", 4);
        phone.set("uiMode", 14);
        System.arraycopy(new int[]{1, 2, 3, 4}, 0, phone.ints("recipe"), 0, 4);
        pick(7);
        // Taking back twice after one pick leaves the count at 0, not below.
        phone.call("updateGame", 11, 0);
        phone.call("updateGame", 11, 0);
        assertEquals(0, phone.i("recipeInputCount"));
        for (int ingredient : new int[]{1, 2, 3, 5}) {
            pick(ingredient);
        }
        // A wrong fourth ingredient shows dialogue 48 and leaves stats[0] at 20. Taking back the
        // wrong 6 and then finishing 2, 3, 4 gives dialogue 47, raises stats[0] to 28 and stats[6]
        // by 15.
        assertEquals(dialogue(48), phone.message());
        assertEquals(20, stats()[0]);
        phone.set("showDialog", false);
        phone.call("startMedicine", 4);
        phone.set("uiMode", 14);
        System.arraycopy(new int[]{1, 2, 3, 4}, 0, phone.ints("recipe"), 0, 4);
        pick(1);
        pick(6);
        phone.call("updateGame", 11, 0);
        for (int ingredient : new int[]{2, 3, 4}) {
            pick(ingredient);
        }
        assertEquals(dialogue(47), phone.message());
        assertEquals(28, stats()[0]);
        assertEquals(65, stats()[6]);
    }

    @Test
    public void poem_oneAndTwoRight() throws Exception {
        int[] rewards = {3, 10};
        int[] messages = {44, 43};
        for (int right = 1; right <= 2; right++) {
            phone.call("initNewGame");
            phone.call("startPoem");
            int[][] choices = (int[][]) phone.get("poemChoices");
            for (int blank = 0; blank < 3; blank++) {
                // The first right blanks get the right candidate (0) under the cursor and the rest
                // get 1. One right adds 3 to stats[1] and stats[7]; two right add 10.
                choices[blank] = new int[]{blank < right ? 0 : 1, 2, 3, 0};
                phone.set("poemChoice", 0);
                phone.call("updateGame", 5, 0);
            }
            assertEquals("薛宝钗：" + dialogue(messages[right - 1]), phone.message());
            assertEquals(20 + rewards[right - 1], stats()[1]);
            assertEquals(50 + rewards[right - 1], stats()[7]);
            phone.set("showDialog", false);
        }
    }

    @Test(timeout = 20000)
    public void go_everyDifficultyHasAProblem() throws Exception {
        for (int difficulty = 0; difficulty <= 5; difficulty++) {
            phone.call("startGo", difficulty);
            byte[] board = (byte[]) phone.get("goBoard");
            if (difficulty < 5) {
                assertEquals(difficulty, board[121]);
            }
            assertTrue(board[120] >= 0 && board[120] <= 3);
            String points = Arrays.toString(Arrays.copyOf(board, 120));
            for (String kind : new String[]{"1", "2", "3"}) {
                assertTrue(points, points.contains(kind));
            }
        }
    }
}
