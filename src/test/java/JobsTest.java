/*
 * Plays each job through a fresh MIDlet: the @Before method boots the game to its title menu
 * through Phone, and each test presses key codes, then checks canvas fields read by reflection and
 * the text one paint draws. The helpers enter, answer, fillPoem and finishEnding build larger
 * moves from Phone's primitives. Tests depend on call order: newGame must come before any room
 * action, and closeMessage must follow each action that opens a message, because choose and press
 * act on whatever screen is current. Only the exit test ends the MIDlet itself, so the teardown
 * checks first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of shared/JOBS.md, played through the running MIDlet. */
public class JobsTest {
    /**
     * Copies Phone's key codes so the tests can name keys without the class prefix.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
    /**
     * Replaced by a second Phone inside the exit test, so the teardown always sees the most recent
     * MIDlet.
     */
    Phone phone;

    @Before
    public void start() throws Exception {
        // Blocks until the new MIDlet's canvas reaches the title screen (screen 2), or throws
        // after 20 seconds.
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception {
        // The exit test ends its MIDlet through the menu, so the game loop may already be gone;
        // stop is only run while this phone's MIDlet is still the current one.
        if (MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.stop();
        }
    }

    String dialogue(int index) {
        // Reads the canvas's dialogues array on each call, so the expected text always comes from
        // the running game.
        return ((String[]) phone.get("dialogues"))[index];
    }

    /** From location 0: 出门, then the map moves, then select. */
    void enter(int... moves) throws Exception {
        // From location 0 the action 出门 opens the map. Each move steps the cursor to a
        // neighbouring place, and FIRE enters the place under it; uiMode 2 is the room's action
        // menu.
        phone.choose("出门");
        phone.press(moves);
        phone.press(FIRE);
        assertEquals(2, phone.i("uiMode"));
    }

    @Test
    public void start_showsLoadingThenTitleWithMusic() throws Exception {
        assertTrue(phone.sawLoading);
        // The loading screen (screen 8) was seen during start, and its progress counter stops at
        // 20.
        assertEquals(20, phone.i("loadProgress"));
        assertTrue(phone.screenText().contains("开始游戏"));
        assertTrue((Boolean) phone.sound("enabled"));
        assertTrue(phone.musicPlaying());
    }

    @Test
    public void titleMenu_wrapsAndSkipsContinueWithoutSave() throws Exception {
        // From item 0, DOWN lands on 2 because item 1 (continue) is skipped when there is no save.
        // UP returns to 0, UP again wraps to the last item 5, and DOWN from 5 wraps back to 0.
        phone.press(DOWN);
        assertEquals(2, phone.i("currentMenuItem"));
        assertTrue(phone.screenText().contains("事件图鉴"));
        phone.press(UP);
        assertEquals(0, phone.i("currentMenuItem"));
        phone.press(UP);
        assertEquals(5, phone.i("currentMenuItem"));
        phone.press(DOWN);
        assertEquals(0, phone.i("currentMenuItem"));
    }

    @Test
    public void newGame_startsAtFirstHouseOnFirstDay() throws Exception {
        phone.newGame();
        assertEquals(0, phone.i("location"));
        assertEquals(2, phone.i("uiMode"));
        String text = phone.screenText();
        assertTrue(text, text.contains("七月初一"));
        // A new game shows four actions at location 0, and the loop below checks that every one of
        // them is drawn.
        assertEquals("找袭人,找晴雯,休息,出门", phone.shownActions());
        for (String action : phone.shownActions().split(",")) {
            assertTrue(text.contains(action));
        }
    }

    @Test
    public void continue_restoresTheSavedGame() throws Exception {
        phone.newGame();
        phone.choose("休息");
        phone.closeMessage();
        // These writes go into the live arrays, so the save below stores them.
        phone.ints("stats")[0] = 357;
        phone.bools("flags")[16] = true;
        phone.bools("eventDone")[1] = true;
        // STAR opens the in-game menu and DOWN moves to its second item, 存盘返回. FIRE saves and
        // returns to the title (screen 2).
        phone.press(Phone.STAR, DOWN, FIRE);
        assertEquals(2, phone.i("screen"));
        // Now that a record exists, DOWN from item 0 stops on item 1 (continue) instead of
        // skipping it.
        phone.press(DOWN);
        assertEquals(1, phone.i("currentMenuItem"));
        phone.press(FIRE);
        assertEquals(1, phone.i("screen"));
        assertEquals(2, phone.i("day"));
        assertEquals(357, phone.ints("stats")[0]);
        assertTrue(phone.bools("flags")[16]);
        // flags[16] hides 找晴雯 at location 0, so this action list also proves the flag came back
        // from the save.
        assertEquals("找袭人,休息,出门", phone.shownActions());
        assertTrue(phone.bools("eventDone")[1]);
        assertFalse(phone.bools("eventDone")[0]);
    }

    @Test
    public void gallery_showsUnlockedTitleAndDashesForLocked() throws Exception {
        // Only the stored record unlocks event 0: saveRecord(true) writes it, and the in-memory
        // flag is cleared again, so the gallery must read the record to show the title.
        phone.bools("eventUnlocked")[0] = true;
        phone.call("saveRecord", true);
        phone.bools("eventUnlocked")[0] = false;
        // DOWN takes the title menu from item 0 to item 2, the gallery, which is screen 3.
        phone.press(DOWN, FIRE);
        assertEquals(3, phone.i("screen"));
        String text = phone.screenText();
        // The first gallery page reads 1/20 and shows the unlocked event's title.
        assertTrue(text, text.contains("1/20") && text.contains("花下初逢"));
        // LEFT on the first entry does not wrap; the gallery stays on entry 0.
        phone.press(LEFT);
        assertEquals(0, phone.i("currentMenuItem"));
        phone.press(RIGHT);
        text = phone.screenText();
        // The next entry is locked, so it is drawn as dashes and its title is not shown.
        assertTrue(text, text.contains("————————") && !text.contains("蘅芜论诗"));
        // POUND leaves the gallery and returns to the title with the gallery item (2) still
        // selected.
        phone.press(Phone.POUND);
        assertEquals(2, phone.i("screen"));
        assertEquals(2, phone.i("currentMenuItem"));
    }

    @Test
    public void music_switchesOnTitleAndInGameMenu() throws Exception {
        // Two DOWN presses go 0, then 2 (continue skipped), then 3, which is the music item.
        phone.press(DOWN, DOWN);
        assertTrue(phone.screenText().contains("游戏音乐：开"));
        phone.press(FIRE);
        assertFalse((Boolean) phone.sound("enabled"));
        assertFalse(phone.musicPlaying());
        assertTrue(phone.screenText().contains("游戏音乐：关"));
        phone.press(FIRE);
        assertTrue(phone.musicPlaying());
        phone.newGame();
        // In the in-game menu the music item is the third entry, so two DOWN presses reach it. It
        // still shows 关 from the title, so the setting is shared.
        phone.press(Phone.STAR, DOWN, DOWN, FIRE);
        assertFalse(phone.musicPlaying());
        assertTrue(phone.screenText().contains("游戏音乐：关"));
        phone.press(FIRE);
        assertTrue(phone.musicPlaying());
    }

    @Test
    public void help_scrollsTwelveLines() throws Exception {
        String[] lines = (String[]) phone.get("helpLines");
        // UP, UP from item 0 wraps to 5 and then reaches 4, the help item, which opens screen 6.
        phone.press(UP, UP, FIRE);
        assertEquals(6, phone.i("screen"));
        String text = phone.screenText();
        assertTrue(text.startsWith(lines[0] + "\n") && !text.contains(lines[12]));
        phone.press(DOWN);
        text = phone.screenText();
        assertTrue(text.startsWith(lines[1] + "\n") && text.contains(lines[12]));
        phone.press(Phone.POUND);
        assertEquals(2, phone.i("screen"));
        assertEquals(4, phone.i("currentMenuItem"));
    }

    @Test
    public void exit_endsTheMidletFromTitleAndFromGameMenu() throws Exception {
        // UP from item 0 wraps to the last item, 退出游戏.
        phone.press(UP, FIRE);
        phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertFalse(phone.musicPlaying());
        // A second game is started for the in-game menu case; the teardown sees it ended and does
        // not stop it.
        phone = Phone.start();
        phone.newGame();
        // UP from the menu's first item wraps to its last, 退出游戏.
        phone.press(Phone.STAR, UP, FIRE);
        phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void gameMenu_resumesAndSavesAndReturns() throws Exception {
        phone.newGame();
        phone.press(Phone.STAR);
        String text = phone.screenText();
        for (String item : new String[]{"继续游戏", "存盘返回", "游戏音乐：开", "退出游戏"}) {
            assertTrue(text, text.contains(item));
        }
        // POUND closes the menu. STAR then FIRE picks its first item, 继续游戏, which also closes it
        // without saving, so hasRecord is still false until 存盘返回.
        phone.press(Phone.POUND);
        assertFalse(phone.b("showMenu"));
        phone.press(Phone.STAR, FIRE);
        assertFalse(phone.b("showMenu"));
        assertEquals(false, phone.call("hasRecord", false));
        phone.press(Phone.STAR, DOWN, FIRE);
        assertEquals(2, phone.i("screen"));
        assertEquals(true, phone.call("hasRecord", false));
    }

    @Test
    public void pause_onlyPoundResumes() throws Exception {
        phone.newGame();
        // hideNotify sets paused and stops the music. While paused, press skips its frame wait,
        // because the loop does not advance.
        phone.call("hideNotify");
        assertTrue(phone.b("paused"));
        assertFalse(phone.musicPlaying());
        assertTrue(phone.screenText().contains("暂停(#)"));
        // Pressing FIRE while paused changes nothing, and location stays 0; only POUND resumes the
        // game and the music.
        phone.press(FIRE);
        assertTrue(phone.b("paused"));
        assertEquals(0, phone.i("location"));
        phone.press(Phone.POUND);
        assertFalse(phone.b("paused"));
        assertTrue(phone.musicPlaying());
    }

    @Test
    public void map_movesByNeighboursAndEntersPlaces() throws Exception {
        phone.newGame();
        // Opening the map from a room leaves lastLocation at -1 and shows the map places.
        phone.choose("出门");
        assertEquals(1, phone.i("uiMode"));
        assertEquals(-1, phone.i("lastLocation"));
        assertTrue(phone.screenText().contains("怡红院"));
        // The cursor follows each place's neighbours instead of a grid, so RIGHT then UP from the
        // start ends on place 5.
        phone.press(RIGHT, UP);
        assertEquals(5, phone.i("cursor"));
        phone.press(FIRE);
        // Places 5 and 4 do not let the player in; selecting either one shows a line from 贾宝玉
        // (dialogue 36 or 35) and keeps the map open.
        assertEquals("贾宝玉：" + dialogue(36), phone.message());
        phone.closeMessage();
        phone.press(DOWN, RIGHT);
        assertEquals(4, phone.i("cursor"));
        phone.press(FIRE);
        assertEquals("贾宝玉：" + dialogue(35), phone.message());
        phone.closeMessage();
        // LEFT from place 4 reaches place 1. Entering it sets both location and lastLocation to 1
        // and shows its action menu.
        phone.press(LEFT, FIRE);
        assertEquals(2, phone.i("uiMode"));
        assertEquals(1, phone.i("location"));
        assertEquals(1, phone.i("lastLocation"));
    }

    @Test
    public void roomActions_changeAffectionStaminaAndShownActions() throws Exception {
        phone.newGame();
        // 找袭人 moves to location 4, whose menu starts without 玩耍.
        phone.choose("找袭人");
        assertEquals(4, phone.i("location"));
        assertEquals("聊天,查看状态,查看好感,回自己屋", phone.shownActions());
        phone.choose("聊天");
        // The message's first page (13 characters here) is on screen while the message is open.
        assertEquals(dialogue(12), phone.message());
        assertTrue(phone.screenText().contains(dialogue(12).substring(0, 13)));
        phone.closeMessage();
        // One chat raises stats[10] to 5 and leaves stats[5] at 900.
        assertEquals(5, phone.ints("stats")[10]);
        assertEquals(900, phone.ints("stats")[5]);
        // Key code 48 (the digit 0 key) is pressed to show that it does not change stamina.
        phone.press(48);
        assertEquals("key 0 leaves stamina as it is", 900, phone.ints("stats")[5]);
        // With stats[5] at 100, the chat is refused with dialogue 37 and stats[10] stays at 5.
        phone.ints("stats")[5] = 100;
        phone.choose("聊天");
        assertEquals("贾宝玉：" + dialogue(37), phone.message());
        phone.closeMessage();
        assertEquals(5, phone.ints("stats")[10]);
        // Setting stats[10] to 150 and re-entering the room adds 玩耍 to the menu; the menu is only
        // rebuilt on entry.
        phone.ints("stats")[10] = 150;
        phone.choose("回自己屋");
        assertEquals(0, phone.i("location"));
        phone.choose("找袭人");
        assertEquals("聊天,玩耍,查看状态,查看好感,回自己屋", phone.shownActions());
    }

    @Test
    public void rest_refillsStaminaAndTurnsTheCalendar() throws Exception {
        phone.newGame();
        // Stamina is lowered first to show that rest sets it back to 1000 and moves the day
        // forward by one.
        phone.ints("stats")[5] = 300;
        phone.choose("休息");
        assertEquals(1000, phone.ints("stats")[5]);
        assertEquals(2, phone.i("day"));
        assertEquals("贾宝玉：" + dialogue(38), phone.message());
        phone.closeMessage();
        assertTrue(phone.screenText().contains("七月初二"));
        // Months have 30 days: resting on day 30 of month 0 moves to day 1 of month 1, which is
        // drawn as 八月初一.
        phone.set("day", 30);
        phone.choose("休息");
        phone.closeMessage();
        assertEquals(1, phone.i("month"));
        assertEquals(1, phone.i("day"));
        assertTrue(phone.screenText().contains("八月初一"));
    }

    @Test
    public void status_showsStatsAndAffection() throws Exception {
        phone.newGame();
        phone.choose("找袭人");
        // 查看状态 opens the status view (uiMode 3), and FIRE closes it back to the menu.
        phone.choose("查看状态");
        assertEquals(3, phone.i("uiMode"));
        String text = phone.screenText();
        assertTrue(text, text.contains("灵气") && text.contains("人缘") && text.contains("神采飞扬"));
        phone.press(FIRE);
        assertEquals(2, phone.i("uiMode"));
        // 查看好感 first shows a message; closing it opens status page 1. FIRE on that page returns to
        // the menu with a second message, dialogue 40.
        phone.choose("查看好感");
        assertEquals("袭人：" + dialogue(39), phone.message());
        phone.closeMessage();
        assertEquals(3, phone.i("uiMode"));
        assertEquals(1, phone.i("statusPage"));
        phone.press(FIRE);
        assertEquals(2, phone.i("uiMode"));
        assertEquals("袭人：" + dialogue(40), phone.message());
    }

    /** Moves the cursor to the row that shows stored answer 0 (right) or another (wrong), and selects it. */
    void answer(boolean right) throws Exception {
        // answerOrder gives, for each shown row, the stored answer it displays. Stored answer 0 is
        // the right one, so the first loop finds the first row that matches the wanted kind.
        int[] order = phone.ints("answerOrder");
        int row = 0;
        while ((order[row] == 0) != right) {
            row++;
        }
        // The cursor is only moved down, so this needs DOWN presses to reach the row.
        while (phone.i("cursor") != row) {
            phone.press(DOWN);
        }
        phone.press(FIRE);
    }

    @Test
    public void quiz_rewardsTheRightAnswer() throws Exception {
        phone.newGame();
        // One RIGHT on the map leads to the place where 学习 is offered.
        enter(RIGHT);
        phone.choose("学习");
        assertEquals(4, phone.i("uiMode"));
        assertEquals("林黛玉：" + dialogue(14), phone.message());
        phone.closeMessage();
        // quizParts[1] to quizParts[4] are the four answers drawn with the question.
        String[] parts = (String[]) phone.get("quizParts");
        String text = phone.screenText();
        for (int i = 1; i <= 4; i++) {
            assertTrue(text, text.contains(parts[i]));
        }
        // A right answer adds 10 to both stats[6] and stats[0], and the stat at quizStatIndex gets
        // 5 more. For example, if quizStatIndex is 6, stats[6] rises by 15 and stats[0] by 10.
        int statIndex = phone.i("quizStatIndex");
        int[] before = phone.ints("stats").clone();
        answer(true);
        assertEquals("林黛玉：" + dialogue(15), phone.message());
        int[] stats = phone.ints("stats");
        assertEquals(before[6] + 10 + (statIndex == 6 ? 5 : 0), stats[6]);
        assertEquals(before[0] + 10 + (statIndex == 0 ? 5 : 0), stats[0]);
        phone.closeMessage();
        phone.choose("学习");
        phone.closeMessage();
        before = phone.ints("stats").clone();
        // A wrong answer shows dialogue 16 and leaves every stat unchanged.
        answer(false);
        assertEquals("林黛玉：" + dialogue(16), phone.message());
        assertArrayEquals(before, phone.ints("stats"));
    }

    @Test
    public void go_rightPointRewardsAndEmptyPointFails() throws Exception {
        phone.newGame();
        // These stats are set before entering, so 手谈 is offered and the problem has difficulty 2,
        // as asserted on board[121].
        phone.ints("stats")[9] = 150;
        phone.ints("stats")[3] = 450;
        enter(UP);
        phone.choose("手谈");
        assertEquals(6, phone.i("uiMode"));
        assertEquals("妙玉：" + dialogue(26), phone.message());
        phone.closeMessage();
        // goBoard holds 120 points in rows of 12. Entry 120 is the prompt index and entry 121 is
        // the difficulty. Points of kind 3 are right answers.
        byte[] board = (byte[]) phone.get("goBoard");
        assertEquals(2, board[121]);
        assertTrue(phone.screenText().contains(((String[]) phone.get("goPrompts"))[board[120]]));
        int point = 0;
        // The first kind-3 point is reached from the top-left corner. For example, point 27 takes
        // 27 % 12 = 3 RIGHT presses and 27 / 12 = 2 DOWN presses.
        while (board[point] != 3) {
            point++;
        }
        for (int k = 0; k < point % 12; k++) {
            phone.press(RIGHT);
        }
        for (int k = 0; k < point / 12; k++) {
            phone.press(DOWN);
        }
        phone.press(FIRE);
        assertEquals("妙玉：" + dialogue(27), phone.message());
        // A right point adds 22 to stats[3] (450 to 472) and 20 to stats[9] (150 to 170).
        assertEquals(472, phone.ints("stats")[3]);
        assertEquals(170, phone.ints("stats")[9]);
        phone.closeMessage();
        phone.choose("手谈");
        phone.closeMessage();
        // Pressing FIRE at once selects the point the cursor starts on, which fails with dialogue
        // 28. stats[3] is unchanged and the game returns to the menu.
        phone.press(FIRE);
        assertEquals("妙玉：" + dialogue(28), phone.message());
        assertEquals(472, phone.ints("stats")[3]);
        assertEquals(2, phone.i("uiMode"));
    }

    /** Fills the three blanks with the right (or wrong) candidates. */
    void fillPoem(boolean right) throws Exception {
        // poemChoices[blank] lists the candidates for each blank, and the candidate stored as 0 is
        // the right one.
        int[][] choices = (int[][]) phone.get("poemChoices");
        for (int blank = 0; blank < 3; blank++) {
            int choice = 0;
            // poemChoice is only moved right, so the wanted candidate must be reachable by RIGHT
            // presses from where the cursor is.
            while ((choices[blank][choice] == 0) != right) {
                choice++;
            }
            while (phone.i("poemChoice") != choice) {
                phone.press(RIGHT);
            }
            phone.press(FIRE);
        }
    }

    @Test
    public void poem_threeRightOrNoneRight() throws Exception {
        phone.newGame();
        // stats[7] is set to 150 before entering; that is the value at which this run sees 填诗
        // offered.
        phone.ints("stats")[7] = 150;
        // This path on the map ends at location 2.
        enter(UP, RIGHT, UP, UP);
        assertEquals(2, phone.i("location"));
        phone.choose("填诗");
        assertEquals(7, phone.i("uiMode"));
        phone.closeMessage();
        assertTrue(phone.screenText().contains("春"));
        fillPoem(true);
        assertEquals("薛宝钗：" + dialogue(42), phone.message());
        // Three right blanks raise stats[1] to 40 and stats[7] by 20, to 170. With no right blank,
        // dialogue 45 is shown and stats[1] stays at 40.
        assertEquals(40, phone.ints("stats")[1]);
        assertEquals(170, phone.ints("stats")[7]);
        phone.closeMessage();
        phone.choose("填诗");
        phone.closeMessage();
        fillPoem(false);
        assertEquals("薛宝钗：" + dialogue(45), phone.message());
        assertEquals(40, phone.ints("stats")[1]);
    }

    @Test
    public void memory_pictureForTenSecondsThenMatch() throws Exception {
        phone.newGame();
        phone.choose("找晴雯");
        phone.choose("心有灵犀");
        assertEquals(10, phone.i("uiMode"));
        phone.closeMessage();
        // The time is taken when the message closes, because the picture's countdown starts from
        // then.
        long shown = System.currentTimeMillis();
        // After 8 frames the picture is still up, with its remaining time drawn.
        phone.frames(8);
        assertEquals(10, phone.i("uiMode"));
        assertTrue(phone.screenText().contains("还剩"));
        phone.await("the four pictures", () -> phone.i("uiMode") == 11);
        // The switch to the four choices (uiMode 11) comes no sooner than about ten seconds after
        // the picture appeared.
        assertTrue(System.currentTimeMillis() - shown >= 9800);
        // memoryPictures[0] is the picture that was shown, and entries 1 to 4 are the choices in a
        // 2-by-2 grid. Choice k sits at column (k - 1) % 2 and row (k - 1) / 2, so choice 4 takes
        // one RIGHT and one DOWN.
        boolean[][] pictures = (boolean[][]) phone.get("memoryPictures");
        int same = 1;
        while (!java.util.Arrays.equals(pictures[same], pictures[0])) {
            same++;
        }
        if ((same - 1) % 2 == 1) {
            phone.press(RIGHT);
        }
        if ((same - 1) / 2 == 1) {
            phone.press(DOWN);
        }
        phone.press(FIRE);
        assertEquals("晴雯：" + dialogue(30), phone.message());
        assertEquals(25, phone.ints("stats")[4]);
        assertEquals(20, phone.ints("stats")[11]);
    }

    @Test
    public void race_threeGoodCardsWin() throws Exception {
        phone.newGame();
        // stats[8] is set to 150 so that 赛马 is offered at location 7; starting the race leaves
        // stats[5] at 50.
        phone.ints("stats")[8] = 150;
        enter(UP, RIGHT, UP, UP);
        phone.choose("找史湘云");
        assertEquals(7, phone.i("location"));
        phone.choose("赛马");
        assertEquals(12, phone.i("uiMode"));
        assertEquals(50, phone.ints("stats")[5]);
        phone.closeMessage();
        // raceCards holds ten values laid out as 2 rows of 5, so card c is at row c / 5 and column
        // c % 5.
        int[] cards = phone.ints("raceCards");
        for (int value : new int[]{5, 6, 4}) {
            int card = 0;
            while (cards[card] != value) {
                card++;
            }
            // Each pick waits until the horses reach raceTarget, as openCard in RulesTest also
            // does before selecting.
            phone.await("the horses", () -> phone.ints("raceTarget")[0] == phone.ints("racePosition")[0]
                    && phone.ints("raceTarget")[1] == phone.ints("racePosition")[1]);
            // The cursor is moved toward the card's row and column in whichever direction is
            // shorter, then the card is opened.
            while (phone.i("cursorRow") != card / 5) {
                phone.press(card / 5 > phone.i("cursorRow") ? DOWN : UP);
            }
            while (phone.i("cursorColumn") != card % 5) {
                phone.press(card % 5 > phone.i("cursorColumn") ? RIGHT : LEFT);
            }
            phone.press(FIRE);
            assertTrue(phone.bools("raceCardOpened")[card]);
        }
        // Cards 5, 6 and 4 move the lead by 3, 2 and 1, which gives 6. raceTurn reaching 4 shows
        // the winner, and FIRE pays out to stats[2] and stats[8].
        assertEquals(6, phone.i("raceLead"));
        phone.await("the result", () -> phone.i("raceTurn") == 4);
        assertTrue(phone.screenText().contains("贾宝玉获胜"));
        phone.press(FIRE);
        assertEquals(2, phone.i("uiMode"));
        assertEquals("史湘云：" + dialogue(33), phone.message());
        assertEquals(30, phone.ints("stats")[2]);
        assertEquals(165, phone.ints("stats")[8]);
    }

    @Test
    public void medicine_recipeEnteredAgainWithTakeBack() throws Exception {
        phone.newGame();
        phone.ints("stats")[6] = 150;
        enter(RIGHT);
        // 配药 opens uiMode 13, which shows the recipe. It stays on screen across frames until the
        // loop hides it and switches to uiMode 14 for input.
        phone.choose("配药");
        assertEquals(13, phone.i("uiMode"));
        assertEquals(dialogue(46), phone.message());
        phone.closeMessage();
        phone.frames(2);
        assertEquals(13, phone.i("uiMode"));
        phone.await("the recipe to be hidden", () -> phone.i("uiMode") == 14);
        int[] recipe = phone.ints("recipe");
        assertEquals(4, recipe.length);
        // FIRE adds one ingredient and POUND takes it back, so recipeInputCount goes from 1 back
        // to 0.
        phone.press(FIRE);
        assertEquals(1, phone.i("recipeInputCount"));
        phone.press(Phone.POUND);
        assertEquals(0, phone.i("recipeInputCount"));
        for (int ingredient : recipe) {
            // The cursor is only moved right to each recipe ingredient.
            while (phone.i("cursorColumn") != ingredient) {
                phone.press(RIGHT);
            }
            phone.press(FIRE);
        }
        assertEquals(dialogue(47), phone.message());
        // The right recipe raises stats[0] to 28 and stats[6] by 15, to 165.
        assertEquals(28, phone.ints("stats")[0]);
        assertEquals(165, phone.ints("stats")[6]);
    }

    @Test
    public void storyEvents_pictureChoiceAndRoomMove() throws Exception {
        phone.newGame();
        // Two rests bring the date to the third day, which the map's picture event needs.
        for (int k = 0; k < 2; k++) {
            phone.choose("休息");
            phone.closeMessage();
        }
        phone.choose("出门");
        phone.press(RIGHT);
        // Moving the map cursor starts event 0's picture (uiMode 5). FIRE only takes effect once
        // eventRevealStep reaches 27.
        phone.await("the picture event", () -> phone.i("uiMode") == 5);
        assertEquals(0, phone.i("shownEventImage"));
        assertTrue(phone.screenText().contains("花下初逢"));
        phone.await("the picture to unroll", () -> phone.i("eventRevealStep") == 27);
        phone.press(FIRE);
        // Closing the picture unlocks event 0, writes the record at once, and sets flags[1],
        // before its message runs.
        assertTrue(phone.bools("eventUnlocked")[0]);
        assertEquals(true, phone.call("hasRecord", true));
        assertTrue(phone.bools("flags")[1]);
        assertEquals(100, phone.ints("stats")[6]);
        assertTrue(phone.message().startsWith("细雨初歇"));
        phone.closeMessage();
        assertEquals(1, phone.i("uiMode"));
        assertEquals(-1, phone.i("currentEvent"));

        // From the map, UP three times reaches location 2. Chatting there runs an event that
        // offers a choice between two answers.
        phone.press(UP, UP, UP, FIRE);
        assertEquals(2, phone.i("location"));
        phone.choose("聊天");
        assertTrue(phone.message().startsWith("薛宝钗："));
        phone.closeMessage();
        assertTrue(phone.screenText().contains("细细品评"));
        assertEquals(2, phone.i("choiceCount"));
        phone.press(FIRE);
        // Picking the first answer runs sub-event 0, numbered 10000 + 0. It sets flags[2] and
        // raises stats[7] to 80.
        assertEquals(10000, phone.i("currentEvent"));
        assertTrue(phone.bools("flags")[2]);
        assertEquals(80, phone.ints("stats")[7]);
        phone.closeMessage();
        assertEquals(-1, phone.i("currentEvent"));

        phone.choose("出门");
        // Resting back at location 0 runs an event that moves the player to location 6 and sets
        // lastLocation to 1 and flags[20]. Location 6 shows 找林黛玉, which leads to location 1.
        phone.press(LEFT, LEFT, LEFT, DOWN, FIRE);
        assertEquals(0, phone.i("location"));
        phone.choose("休息");
        assertTrue(phone.message().startsWith("袭人："));
        phone.closeMessage();
        assertEquals(6, phone.i("location"));
        assertEquals(1, phone.i("lastLocation"));
        assertTrue(phone.bools("flags")[20]);
        assertEquals("聊天,学习,找林黛玉,出门", phone.shownActions());
        String text = phone.screenText();
        assertTrue(text, text.contains("找林黛玉"));
        phone.choose("找林黛玉");
        assertEquals(1, phone.i("location"));
    }

    /** Scrolls the ending to its closing line and returns to the title. */
    void finishEnding(int ending) throws Exception {
        // An ending starts with its picture (uiMode 20), which shows the first 11 characters of
        // its text, one ending line.
        phone.await("the ending", () -> phone.i("uiMode") == 20);
        assertEquals(ending, phone.i("endingIndex"));
        String first = ((String[]) phone.get("endings"))[ending].substring(0, 11);
        assertTrue(phone.screenText().contains(first));
        phone.press(FIRE);
        assertEquals(1, phone.i("screen"));
        // On the ending screen (screen 1), DOWN scrolls one line and a frame is waited after each
        // press, until endingFinished is set and -=完=- is drawn.
        while (!phone.b("endingFinished")) {
            phone.press(DOWN);
            phone.frames(1);
        }
        assertTrue(phone.screenText().contains("-=完=-"));
        phone.press(FIRE);
        assertEquals(2, phone.i("screen"));
    }

    @Test
    public void ending_afterTheLastMonth() throws Exception {
        phone.newGame();
        // Resting on day 29 of month 11 moves the date into month 12, which leads to ending 4.
        phone.set("month", 11);
        phone.set("day", 29);
        phone.choose("休息");
        phone.closeMessage();
        // month reads 12 here, so the month count runs past the last month instead of wrapping.
        assertEquals(12, phone.i("month"));
        finishEnding(4);
    }

    @Test
    public void ending_whenAnEventSetsFlag19() throws Exception {
        phone.newGame();
        // flags[1], flags[16] and stats[6] at 800 make 亲昵 available at the place one RIGHT leads
        // to. Its event sets flags[19], which leads to ending 3.
        phone.bools("flags")[1] = true;
        phone.bools("flags")[16] = true;
        phone.ints("stats")[6] = 800;
        enter(RIGHT);
        phone.choose("亲昵");
        phone.await("the picture to unroll", () -> phone.i("eventRevealStep") == 27);
        phone.press(FIRE);
        phone.closeMessage();
        assertTrue(phone.bools("flags")[19]);
        finishEnding(3);
    }
}
