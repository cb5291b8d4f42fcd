/*
 * Runs a small story game on a 128 by 128 full-screen MIDP canvas. A thread started by the
 * constructor calls updateState about every 125 ms and then repaintNow, so paint() draws the state
 * that update just left. Key events arrive on the UI thread and only record an action number that
 * the next tick reads and clears. The top-level screen (loading, menu, gallery, help, game, exit)
 * selects both the update and the draw path, and during play a second state, mode, drives
 * handleInput and drawScene in parallel. Story scenes are loaded from resource sections and run by
 * a small event interpreter. Progress is kept in two record stores, one for gallery unlocks and
 * one for the saved game.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class StoneStoryCanvas extends Canvas implements Runnable {

	/**
	 * Set on the Graphics at the start of every paint; drawSaveMenu also uses its stringWidth to
	 * centre labels, so text metrics depend on this small proportional face.
	 */
	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	static {
		// The medium font is requested here and the result is not kept anywhere in this class.
		Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
	}

	/**
	 * Receives notifyDestroyed once the run loop ends.
	 */
	GameMidlet midlet;

	/**
	 * Entries 0 and 1 are the two captions on the gallery screen; entry 2 replaces the event
	 * caption while the selected entry is still locked.
	 */
	static final String[] galleryLabels = {
		"\u4e8b\u4ef6\u5df2\u5b8c\u6210\uff1a",
		"\u5f53\u524d\u663e\u793a\u4e8b\u4ef6\uff1a",
		"\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014",
	};

	/**
	 * The order is fixed by updateState: cursor 0 starts a new game, 1 continues a save, 2 opens
	 * the gallery, 3 toggles music, 4 opens help and 5 exits. Entry 3 holds the "%s%" marker that
	 * formatMusicLabel fills in.
	 */
	static final String[] menuItems = new String[]{
		"\u5f00\u59cb\u6e38\u620f",
		"\u7ee7\u7eed\u6e38\u620f",
		"\u4e8b\u4ef6\u56fe\u9274",
		"\u6e38\u620f\u97f3\u4e50\uff1a%s%",
		"\u5e2e\u52a9\u8bf4\u660e",
		"\u9000\u51fa\u6e38\u620f",
	};

	/**
	 * Pause menu entries in the order handleInput expects: 0 resumes, 1 saves and returns to the
	 * main menu, 2 toggles music, 3 exits. Entry 2 carries the same "%s%" marker.
	 */
	static final String[] saveMenuItems = new String[]{
		"\u7ee7\u7eed\u6e38\u620f",
		"\u5b58\u76d8\u8fd4\u56de",
		"\u6e38\u620f\u97f3\u4e50\uff1a%s%",
		"\u9000\u51fa\u6e38\u620f",
	};

	/**
	 * Indexed 1 when SoundPlayer.enabled is true and 0 otherwise.
	 */
	static final String[] soundStateLabels = {"\u5173","\u5f00"};

	/**
	 * drawHelp shows eight consecutive entries starting at cursor and draws an entry in red when
	 * its first character is not a space, so every entry must be non-empty and body lines start
	 * with a space.
	 */
	static final String[] helpLines = {
		"\u3010\u6e38\u620f\u4ecb\u7ecd\u3011",
		" \u3000\u3000\u300a\u7ea2\u697c\u68a6\u300b\u662f\u4e00",
		" \u6b3e\u4ee5\u6211\u56fd\u56db\u5927\u53e4\u5178\u540d",
		" \u8457\u4e4b\u9996\u7684\u7ea2\u697c\u68a6\u4e3a\u80cc",
		" \u666f\u7684\u53e4\u5178\u6587\u5316\u6e38\u620f\u3002",
		" \u3000\u3000\u6e38\u620f\u901a\u8fc7\u5b9d\u7389\u7684",
		" \u89c6\u89d2\uff0c\u529b\u56fe\u771f\u5b9e\u518d\u73b0",
		" \u5305\u62ec\u201c\u9edb\u7389\u846c\u82b1\u201d\u3001",
		" \u201c\u6d77\u68e0\u7ed3\u793e\u201d\u3001\u201c\u96c5",
		" \u5236\u706f\u8c1c\u201d\u3001\u201c\u9edb\u7389\u711a",
		" \u7a3f\u201d\u7b49\u5728\u5185\u7684\u4e66\u4e2d\u4e8b",
		" \u4ef6\u3002\u89e6\u53d1\u4e8b\u4ef6\u540e\u8fd8\u6709",
		" \u7cbe\u7f8e\u56fe\u9274\u4f9b\u73a9\u5bb6\u968f\u65f6",
		" \u89c2\u8d4f\u3002",
		" \u3000\u3000\u6e38\u620f\u540c\u65f6\u5305\u542b\u591a",
		" \u4e2a\u5999\u8da3\u6a2a\u751f\u4e14\u5145\u6ee1\u6587",
		" \u5316\u5185\u6db5\u7684\u5c0f\u6e38\u620f\uff0c\u5305",
		" \u62ec\u624b\u8c08\uff0c\u7b54\u9898\uff0c\u586b\u8bd7",
		" \uff0c\u8d5b\u9a6c\uff0c\u914d\u836f\u7b49\u3002\u753b",
		" \u9762\u7cbe\u7f8e\uff0c\u5bf9\u767d\u7cbe\u5f69\uff0c",
		" \u5b9e\u5c5e\u4fee\u8eab\u517b\u6027\uff0c\u4f11\u95f2",
		" \u5a31\u4e50\u4e4b\u4f73\u54c1\u3002",
		" ",
		"\u3010\u64cd\u4f5c\u8bf4\u660e\u3011",
		" \u3000\u3000\u5728\u83dc\u5355\u64cd\u4f5c\u65f6\uff0c",
		" \u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2\u3001",
		" 4\u30016\u30018\u6765\u79fb\u52a8\u83dc\u5355",
		" \u9009\u9879\u5185\u5bb9\uff0c\u786e\u5b9a\u952e\u6216",
		" \u6570\u5b57\u952e5\u9009\u62e9\u83dc\u5355\u9009",
		" \u9879\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u4e0a\u4e00",
		" \u7ea7\u83dc\u5355\u3002\u6e38\u620f\u8fdb\u884c\u8fc7",
		" \u7a0b\u4e2d\uff0c\u901a\u8fc7\u5de6\u8f6f\u952e\u5f39",
		" \u51fa\u83dc\u5355\uff0c\u65b9\u5411\u952e\u6216\u6570",
		" \u5b57\u952e2\u30014\u30016\u30018\u6765",
		" \u79fb\u52a8\uff0c\u786e\u5b9a\u952e\u6216\u6570\u5b57",
		" \u952e5\u8868\u793a\u786e\u5b9a\u3002",
		" ",
		"\u3010\u5ba2\u670d\u4fe1\u606f\u3011",
		" \u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c",
		" games.example",
		" \u5ba2\u670d\u7535\u8bdd",
		" 010-00000000",
		" \u5ba2\u670d\u90ae\u4ef6",
		" support@",
		" mail.example",
		" ",
		"\u3010\u7248\u6743\u6240\u6709\u3011",
		" \u793a\u4f8b\u79d1\u6280",
		" www.studio.example",
	};

	/**
	 * Twenty gallery flags, set by scene opcode 1 and stored as one byte each in the gallery
	 * record store.
	 */
	static boolean[] unlockedEvents;

	/**
	 * Loop condition for run(); screen 10 clears it, which ends the thread.
	 */
	private boolean running;

	/**
	 * Created and seeded in startGame; randomBelow needs it, so no game logic may run before
	 * loading has finished.
	 */
	static Random random;

	/**
	 * Top-level screen: 8 loading, 2 main menu, 1 in game, 3 gallery, 6 help, 10 exit. Both
	 * updateState and paint switch on it.
	 */
	int screen = 0;

	/**
	 * Ticks spent on the loading screen; startGame runs when it reaches 1.
	 */
	int screenTimer = 0;

	/**
	 * Shared cursor for the main menu item, the gallery entry (0 to 19) and the first visible help
	 * line; each screen change sets it.
	 */
	int cursor = 0;

	/**
	 * Lazily loaded splash image, released once the loading screen is left.
	 */
	Image loadingImage;

	/**
	 * Frame counter incremented by every updateState call; tick/3%2 gives the blink phase and
	 * tick%4 the horse animation frame.
	 */
	private long tick = 0;

	/**
	 * Becomes true when startGame has finished, which lets the loading screen hand over to the
	 * menu.
	 */
	boolean ready = false;

	/**
	 * Bit mask of actions whose keys are down, one bit per action number from keyToAction.
	 */
	int heldKeys = 0;

	/**
	 * Action from the most recent key press, read once by the next tick and reset to 15 (none) at
	 * the end of updateState.
	 */
	int pressedKey = 15;

	/**
	 * 0 or 1, chosen once at start; it picks the background frame (variant + 1) and the character
	 * frame on the main menu.
	 */
	int titleVariant;

	/**
	 * Strip image drawn behind the menu label; entering the game sets it to null so it is loaded
	 * again on return.
	 */
	Image pageImage;

	/**
	 * Loading progress from 0 to 20, drawn as one bar segment per step by drawLoading.
	 */
	int loadStep = 0;

	/**
	 * In-game state read by handleInput and drawScene: 1 map, 2 room menu, 3 status, 4 quiz, 5
	 * event picture, 6 go problem, 7 poem puzzle, 12 horse race, 13 memorising, 14 repeating the
	 * sequence, 20 ending.
	 */
	int mode;

	/**
	 * Row of actionTable shown as the room menu; it also selects the character figure and which
	 * affection stat room actions raise.
	 */
	int category;

	/**
	 * Map location whose room is open, used as the background frame; -1 means the player is on the
	 * map.
	 */
	int returnCategory;

	/**
	 * Cursor of the current mode: map location, index into visibleOptions, quiz answer row or
	 * first ending line.
	 */
	int selection;

	/**
	 * Month counter starting at 0; it indexes daysPerMonth and reaching 12 starts the ending.
	 */
	int chapter;

	/**
	 * Day of the month, from 1 to daysPerMonth[chapter].
	 */
	int day;

	/**
	 * Half of a day, 0 or 1; advanceTime turns two halves into a new day.
	 */
	int timeSlot;

	/**
	 * Mode to restore after an event picture has been dismissed.
	 */
	int returnMode;

	/**
	 * While true, the pause menu takes every key and is drawn over everything else.
	 */
	boolean inSaveMenu;

	/**
	 * While true, any key turns a message page instead of reaching the current mode.
	 */
	boolean inText;

	int saveMenuCursor;

	/**
	 * Number of pages in currentText, computed by countMessagePages.
	 */
	int messagePageCount;

	int messagePage;

	/**
	 * 0 shows the attribute and energy bars, 1 shows the affection hearts.
	 */
	int statusPage;

	/**
	 * Reveal step of the event picture from 0 to 20; each step uncovers 4 more pixels.
	 */
	int animStep;

	/**
	 * Start of the memorising phase in milliseconds, shared by the mode 13 timeout and
	 * drawCountdown.
	 */
	long startTime;

	/**
	 * Message being shown, including any speaker prefix added by showMessage.
	 */
	String currentText;

	/**
	 * Indexes into actionTable[category] of the entries refreshOptions left visible; selection
	 * indexes this array, not the table row.
	 */
	int[] visibleOptions;

	/**
	 * Thirteen values kept between 0 and 1000 by the end of handleInput. From the code: 0 to 3 are
	 * the attributes drawn as bars, 4 is the bonus chance out of 1000, 5 is energy and 6 to 11 are
	 * affection values tied to rooms.
	 */
	int[] stats = new int[13];

	/**
	 * Length of each month; advanceTime indexes it by chapter, and since chapter 12 starts the
	 * ending, entry 12 is the last one read.
	 */
	int[] daysPerMonth = {30,29,30,30,29,30,29,30,29,29,30,29,30};

	/**
	 * Entries 0 to 3 are chosen by byte 120 of the go problem; entry 4 is appended to every
	 * caption.
	 */
	static final String[] goPrompts = {"\u9ed1\u5148\u6d3b","\u767d\u5148\u6d3b","\u9ed1\u5148\u6740","\u767d\u5148\u6740","\uff0c\u8be5\u600e\u6837\u843d\u5b50"};

	/**
	 * Chosen by energy: above 800, above 500, above 200, or at most 200.
	 */
	static final String[] energyLabels = {"\u795e\u91c7\u98de\u626c","\u7cbe\u529b\u5145\u6c9b","\u7cbe\u795e\u5026\u6020","\u7cbe\u75b2\u529b\u5c3d"};

	/**
	 * dateLabel picks the month character from entry 0 by month number minus one, day characters
	 * from entry 1, and appends entry 2 after the month.
	 */
	static final String[] calendarNames = {"\u6b63\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u51ac\u814a","\u5341\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u521d\u5341\u5eff\u5345","\u6708","\u65e5",};

	/**
	 * One name per map location, in the same order as transitionTable rows and mapPositions pairs.
	 */
	static final String[] houseNames = {"\u6021\u7ea2\u9662","\u6f47\u6e58\u9986","\u8605\u829c\u9662","\u680a\u7fe0\u5eb5","\u79cb\u723d\u658b","\u6696\u9999\u575e","\u7261\u4e39\u4ead",};

	/**
	 * Speaker names; showMessage prefixes the one at imageIndex, and the play action fills the
	 * "%%" gap in dialogTexts[41] with one of them.
	 */
	static final String[] characterNames = {"\u8d3e\u5b9d\u7389","\u6797\u9edb\u7389","\u859b\u5b9d\u9497","\u5999\u7389","\u53f2\u6e58\u4e91","\u88ad\u4eba","\u6674\u96ef","\u8b66\u5e7b\u4ed9\u59d1","\u83ba\u513f","\u8d3e\u653f","\u6e05\u5ba2","\u8d3e\u6bcd","\u63a2\u6625","\u674e\u7ea8","\u859b\u5b9d\u7434","\u7d2b\u9e43","\u5c0f\u4e2b\u73af"};

	/**
	 * Labels indexed by the action codes stored in actionTable.
	 */
	static final String[] actionNames = {"\u804a\u5929","\u73a9\u800d","\u4eb2\u6635","\u5b66\u4e60","\u51fa\u95e8","\u4f11\u606f","\u627e\u88ad\u4eba","\u627e\u6674\u96ef","\u627e\u53f2\u6e58\u4e91","\u627e\u6797\u9edb\u7389","\u627e\u859b\u5b9d\u9497","\u67e5\u770b\u72b6\u6001","\u67e5\u770b\u597d\u611f","\u5fc3\u6709\u7075\u7280","\u624b\u8c08","\u56de\u81ea\u5df1\u5c4b","\u8d5b\u9a6c","\u914d\u836f","\u586b\u8bd7"};

	/**
	 * Only the first four are drawn, as labels of the stat bars.
	 */
	static final String[] statNames = {"\u7075\u6c14","\u5b66\u4e1a","\u8c6a\u6c14","\u624d\u534e","\u4eba\u7f18","\u4f53\u529b"};

	/**
	 * handleInput picks these by fixed index, so reordering changes which text each action shows.
	 * A '%' splits a text into parts that page separately, and "%%" in entry 41 is replaced by a
	 * name.
	 */
	static final String[] dialogTexts = {
		"\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u53c8\u5728\u7761\u89c9\uff1f%\u6797\u9edb\u7389\uff1a\u8d77\u5148\u6709\u4e9b\u4e0d\u9002\uff0c\u5982\u4eca\u5df2\u5927\u597d\u4e86\uff0c\u4f60\u4e14\u5750\u4e0b\u6162\u6162\u804a\u3002",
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
		"\u6709\u4e00\u9898\u8003\u4f60\u4e00\u8003\u3002",
		"\u5bf9\u3002",
		"\u9519\u3002",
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
		"\u4e09\u59b9\u59b9\u4e0d\u5728\uff0c\u8fd8\u662f\u6539\u65e5\u518d\u6765\u5427\u3002",
		"\u7a7a\u8361\u8361\u7684\u8fde\u4e2a\u4eba\u4e5f\u6ca1\u6709\uff0c\u6211\u8fd8\u662f\u53bb\u522b\u5904\u597d\u4e86\u3002",
		"\u597d\u5026\u554a\u2026\u2026\u770b\u6765\u9700\u8981\u56de\u53bb\u4f11\u606f\u4f1a\u513f\u4e86\u3002",
		"\u597d\u7761\u554a\u597d\u7761\u2026\u2026\u4e00\u89c9\u9192\u6765\u771f\u662f\u795e\u6e05\u6c14\u723d\uff0c\u4e14\u51fa\u53bb\u8d70\u8d70\u3002",
		"\u55ef\uff0c\u5b9d\u59d1\u5a18\u548c\u6797\u59d1\u5a18\u5bf9\u5c0f\u7956\u5b97\u7684\u770b\u6cd5\u662f\u8fd9\u6837\u7684:",
		"\u5c0f\u7956\u5b97\u5982\u4eca\u4e5f\u5927\u4e86\uff0c\u548c\u4f60\u90a3\u4e9b\u59d0\u59d0\u59b9\u59b9\uff0c\u8fd8\u662f\u907f\u4e9b\u5acc\u7591\u7684\u597d\u3002\u514d\u5f97\u4eba\u5bb6\u98ce\u8a00\u98ce\u8bed\u3002",
		"\u65f6\u5149\u98de\u901d\uff0c\u4f60\u548c%%\u5f00\u5fc3\u7684\u73a9\u800d\u7740\uff0c\u4e0d\u89c9\u5df2\u662f\u7ea2\u65e5\u897f\u6c89\u3002",
		"\u7b54\u5f97\u4e0d\u9519\uff0c\u4f60\u5929\u5206\u672c\u662f\u9ad8\u7684\uff0c\u5982\u80fd\u7528\u529f\uff0c\u4e0d\u6101\u6ca1\u6709\u91d1\u699c\u9898\u540d\u4e4b\u65e5\u3002",
		"\u9a6c\u9a6c\u864e\u864e\uff0c\u5bf9\u4e86\u4e24\u4e2a\uff0c\u8fd8\u8981\u7ee7\u7eed\u52aa\u529b\u3002",
		"\u7b54\u9519\u4e86\u4e24\u4e2a\uff0c\u770b\u6765\u8fd8\u9700\u7ee7\u7eed\u7528\u529f\u554a\u3002",
		"\u5168\u90fd\u9519\u4e86\uff0c\u4f60\u6700\u8fd1\u53c8\u6ca1\u597d\u597d\u770b\u4e66\u3002",
		"\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u53c8\u8981\u5403\u836f\uff1f\u4e0d\u5982\u6211\u6765\u5e2e\u4f60\u714e\u836f\u5427\u3002%\u7d2b\u9e43\uff1a\u96be\u5f97\u4e8c\u7237\u6709\u8fd9\u4efd\u5fc3\uff0c\u4f60\u5148\u770b\u6211\u914d\u4e00\u904d\u836f\uff0c\u7136\u540e\u987a\u5e8f\u4f9d\u6837\u846b\u82a6\u5c31\u53ef\u4ee5\u4e86\u3002%\u8d3e\u5b9d\u7389\uff1a\u597d\u3002",
		"\u7d2b\u9e43\uff1a\u4e0d\u9519\u3002\u4e8c\u7237\u771f\u662f\u5929\u8d4b\u8fc7\u4eba\uff0c\u5a62\u5b50\u8fd9\u5c31\u7ed9\u59d1\u5a18\u7aef\u53bb\u3002",
		"\u7d2b\u9e43\uff1a\u4e0d\u6210\uff0c\u8fd8\u662f\u5a62\u5b50\u6765\u5427\uff0c\u4e8c\u7237\u6709\u8fd9\u4efd\u5fc3\u59d1\u5a18\u5c31\u5f88\u9ad8\u5174\u4e86\u3002",
	};

	/**
	 * endingIndex 0 to 4 selects one of the first five texts; the last entry is the closing line
	 * drawEnding shows once the text has run out.
	 */
	static final String[] endingTexts = {
		"\u3000\u3000\u8fd9\u4e00\u65e5\u5b9d\u7389\u6b63\u5728\u9edb\u7389\u623f\u4e2d\u95f2\u5750\uff0c\u5ffd\u7136\u9053\u201c\u597d\u59b9\u59b9\uff0c\u6211\u4eec\u4e00\u751f\u4e00\u4e16\u4e5f\u4e0d\u8981\u5206\u79bb\uff0c\u597d\u4e0d\u597d\uff1f\u201d%\u3000\u3000\u9edb\u7389\u8fd8\u672a\u7b54\u8bdd\uff0c\u5ffd\u7136\u5929\u7a7a\u4e2d\u4f20\u6765\u4e00\u9635\u7f25\u7f08\u7684\u4ed9\u4e50\uff0c\u82e5\u6709\u82e5\u65e0\u3002%\u3000\u3000\u5b9d\u7389\u5374\u8df3\u4e86\u8d77\u6765\uff0c\u5bf9\u7740\u7a7a\u4e2d\u558a\u9053\u201c\u795e\u4ed9\u59d0\u59d0\uff0c\u662f\u4f60\u4e48\uff1f\u201d%\u3000\u3000\u201c\u4e00\u4e2a\u662f\u9606\u82d1\u4ed9\u8469\uff0c\u4e00\u4e2a\u662f\u7f8e\u7389\u65e0\u7455\u3002\u82e5\u8bf4\u6ca1\u5947\u7f18\uff0c\u4eca\u751f\u504f\u53c8\u9047\u7740\u4ed6\uff0c\u82e5\u8bf4\u6709\u5947\u7f18\uff0c\u5982\u4f55\u5fc3\u4e8b\u7ec8\u865a\u5316\uff1f\u4e00\u4e2a\u6789\u81ea\u55df\u5440\uff0c\u4e00\u4e2a\u7a7a\u52b3\u7275\u6302\u3002\u4e00\u4e2a\u662f\u6c34\u4e2d\u6708\uff0c\u4e00\u4e2a\u662f\u955c\u4e2d\u82b1\u3002\u60f3\u773c\u4e2d\u80fd\u6709\u591a\u5c11\u6cea\u73e0\u513f\uff0c\u600e\u7ecf\u5f97\u79cb\u6d41\u5230\u51ac\u5c3d\uff0c\u6625\u6d41\u5230\u590f\uff01\u201d\u7a7a\u4e2d\u5e76\u65e0\u4eba\u7b54\u8bdd\uff0c\u5374\u4f20\u6765\u8fd9\u4e48\u4e00\u6bb5\u3002%\u3000\u3000\u4e00\u66f2\u300a\u6789\u51dd\u7709\u300b\u7f62\uff0c\u4e8c\u4eba\u7686\u90fd\u6d41\u4e0b\u6cea\u6765\u3002\u90a3\u4ed9\u4e50\u5374\u8fd8\u4e0d\u80af\u505c\uff0c\u5ffd\u53c8\u4e00\u4eba\u65a5\u9053\u201c\u788c\u788c\u7ea2\u5c18\uff0c\u604b\u65e0\u53ef\u604b\uff0c\u4f55\u4e0d\u901f\u5f52\uff01\u201d%\u3000\u3000\u7b2c\u4e8c\u65e5\uff0c\u56ed\u5185\u904d\u5bfb\u4e0d\u89c1\u5b9d\u9edb\u4e8c\u4eba\u7684\u8e2a\u5f71\uff0c\u95ee\u8d77\u7d2b\u9e43\uff0c\u8bf4\u9053\u4e8c\u4eba\u643a\u624b\u98de\u5347\u53bb\u4e86\uff0c\u4f17\u4eba\u867d\u4e0d\u80af\u4fe1\uff0c\u4f46\u8fd9\u7d2b\u9e43\u662f\u4e2a\u4e0d\u80af\u8bf4\u8c0e\u7684\uff0c\u53c8\u51e0\u65e5\u5bfb\u4e0d\u5230\uff0c\u53ea\u5f97\u7531\u5b83\u53bb\u4e86\u3002",
		"\u3000\u3000\u5374\u8bf4\u8fd9\u5b9d\u7389\u548c\u5b9d\u9497\u611f\u60c5\u65e5\u6df1\uff0c\u8d3e\u6bcd\u770b\u5728\u5fc3\u91cc\uff0c\u5e73\u65e5\u4e5f\u6b22\u559c\u8fd9\u5b9d\u9497\u7684\u6301\u91cd\uff0c\u4e8e\u662f\u62e9\u4e86\u4e2a\u65e5\u5b50\uff0c\u4fbf\u8981\u4ee4\u4e8c\u4eba\u5b8c\u5a5a\u3002%\u3000\u3000\u4f17\u4eba\u8d77\u521d\u8fd8\u62c5\u5fc3\u90a3\u9edb\u7389\uff0c\u8c01\u77e5\u5979\u542c\u4e86\u4e4b\u540e\uff0c\u53ea\u6de1\u6de1\u9053\u4e86\u58f0\u8d3a\u559c\uff0c\u4fbf\u4e0d\u518d\u6709\u5176\u4ed6\u8868\u793a\u3002%\u3000\u3000\u8fd9\u65e5\u4e8c\u4eba\u5f85\u5165\u6d1e\u623f\u4e4b\u9645\uff0c\u5ffd\u7136\u4e0d\u77e5\u4f55\u5904\u4f20\u6765\u4e00\u9635\u4e50\u58f0\uff0c\u4f3c\u6709\u4eba\u4f4e\u58f0\u541f\u5531\u201c\u90fd\u9053\u662f\u91d1\u7389\u826f\u59fb\uff0c\u4ffa\u53ea\u5ff5\u6728\u77f3\u524d\u76df\u3002\u7a7a\u5bf9\u7740\uff0c\u5c71\u4e2d\u9ad8\u58eb\u6676\u83b9\u96ea\uff0c\u7ec8\u4e0d\u5fd8\uff0c\u4e16\u5916\u4ed9\u59dd\u5bc2\u5bde\u6797\u3002\u53f9\u4eba\u95f4\uff0c\u7f8e\u4e2d\u4e0d\u8db3\u4eca\u65b9\u4fe1\u3002\u7eb5\u7136\u662f\u9f50\u7709\u4e3e\u6848\uff0c\u5230\u5e95\u610f\u96be\u5e73\u3002\u201d%\u3000\u3000\u5b9d\u9497\u770b\u90a3\u5b9d\u7389\u65f6\uff0c\u5df2\u662f\u75f4\u75f4\u542c\u5f97\u5165\u4e86\u795e\uff0c\u5fc3\u5934\u4e5f\u96be\u514d\u60c6\u6005\u201c\u5728\u4ed6\u5fc3\u91cc\uff0c\u7ec8\u662f\u96be\u653e\u4e0b\u6797\u59b9\u59b9\u7684\u4e86\u3002\u201d\u4e00\u5ff5\u53ca\u6b64\uff0c\u66f4\u89c9\u5f53\u60dc\u53d6\u773c\u524d\u4eba\uff0c\u4e8e\u662f\u7275\u4e86\u4e0b\u5b9d\u7389\u7684\u624b\uff0c\u4f4e\u58f0\u8bf4\u201c\u6211\u4eec\u8fdb\u53bb\u5427\u3002\u201d",
		"\u3000\u3000\u5374\u8bf4\u8fd9\u7d2b\u9e43\u6c14\u6025\uff0c\u4e5f\u987e\u4e0d\u5f97\u4ec0\u4e48\u4fbf\u5077\u5077\u6e9c\u5230\u6021\u7ea2\u9662\u91cc\uff0c\u60f3\u770b\u770b\u8fd9\u5b9d\u7389\u5982\u4eca\u662f\u4ec0\u4e48\u6a21\u6837\u3002%\u3000\u3000\u5374\u8bf4\u5b9d\u7389\u867d\u7136\u5931\u7389\u660f\u8069\uff0c\u4f46\u51e4\u59d0\u6b64\u8ba1\u679c\u7136\u6b79\u6bd2\uff0c\u4ed6\u5982\u4eca\u53ea\u5f53\u8981\u8fce\u5a36\u9edb\u7389\uff0c\u771f\u4e43\u662f\u4ece\u53e4\u81f3\u4eca\u5929\u4e0a\u4eba\u95f4\u7b2c\u4e00\u4ef6\u7545\u5fc3\u6ee1\u610f\u7684\u4e8b\u4e86\uff0c\u90a3\u8eab\u5b50\u987f\u89c9\u5065\u65fa\u8d77\u6765\uff0c\u7d2b\u9e43\u770b\u5230\uff0c\u53c8\u662f\u751f\u6c14\u53c8\u662f\u4f24\u5fc3\u3002%\u3000\u3000\u5f85\u5230\u5b9d\u7389\u5b9d\u9497\u62dc\u8fc7\u5802\u884c\u8fc7\u793c\uff0c\u5c06\u5165\u6d1e\u623f\u4e4b\u65f6\uff1b\u5ffd\u95fb\u95e8\u5916\u6709\u54c0\u53f7\u4e4b\u58f0\uff0c\u8fd9\u5b9d\u7389\u867d\u7136\u660f\u8069\uff0c\u5374\u4e5f\u5403\u4e86\u4e00\u60ca\uff0c\u5fd9\u62e6\u4f4f\u4e00\u4e2a\u4e2b\u73af\u95ee\u9053\u201c\u5916\u9762\u8fd9\u662f\u600e\u4e48\u4e86\uff1f\u201d%\u3000\u3000\u5374\u4e5f\u662f\u5de7\uff0c\u8fd9\u4e2b\u73af\u6070\u662f\u96ea\u96c1\u2014\u2014\u5f53\u65f6\u51e4\u59d0\u547d\u5979\u6276\u65b0\u4eba\u51fa\u6765\uff0c\u597d\u6559\u5b9d\u7389\u4e0d\u7591\uff0c\u53ea\u56e0\u5979\u662f\u9edb\u7389\u4ece\u5bb6\u91cc\u5e26\u6765\u7684\u3002\u5f53\u4e0b\u96ea\u96c1\u5fc3\u4e2d\u607c\u6781\u5b9d\u7389\uff0c\u6ca1\u597d\u6c14\u5730\u7b54\u9053\uff1a\u201c\u6797\u59b9\u59b9\u5f52\u5929\u5566\uff01\u8c05\u4f60\u4e5f\u4e0d\u653e\u5728\u5fc3\u4e0a\uff0c\u597d\u597d\u7684\u505a\u4f60\u7684\u65b0\u90ce\u5b98\u7f62\uff01\u201d%\u3000\u3000\u5b9d\u7389\u542c\u5f97\uff0c\u53ea\u6014\u5f97\u4e00\u6014\uff0c\u4fbf\u660f\u8ff7\u8fc7\u53bb\u3002",
		"\u3000\u3000\u5374\u8bf4\u81ea\u6674\u96ef\u6b7b\u540e\uff0c\u5b9d\u7389\u4fbf\u9547\u65e5\u5fc3\u795e\u4e0d\u5b81\uff0c\u8336\u996d\u4e0d\u601d\u3002\u8fde\u5b9d\u9497\u6216\u9edb\u7389\u6765\u627e\u4ed6\uff0c\u4e5f\u5e38\u5e38\u88ab\u4ed6\u63a8\u800c\u4e0d\u89c1\u3002%\u3000\u3000\u8fd9\u65e5\u665a\u996d\u65f6\u5206\uff0c\u88ad\u4eba\u7167\u4f8b\u53bb\u53eb\u5b9d\u7389\u5403\u996d\uff0c\u8fde\u53eb\u51e0\u58f0\u5374\u4e0d\u542c\u6709\u4eba\u56de\u7b54\u3002\u88ad\u4eba\u7565\u7565\u6709\u4e9b\u614c\u795e\uff0c\u63a8\u95e8\u770b\u65f6\uff0c\u4e0d\u89c1\u5b9d\u7389\uff0c\u5374\u53d1\u73b0\u4e86\u4e00\u5c01\u4fe1\u3002%\u3000\u3000\u4fe1\u5f88\u957f\uff0c\u5927\u81f4\u662f\u8bf4\u4ed6\u59cb\u7ec8\u5bf9\u6674\u96ef\u4e4b\u6b7b\u4e0d\u80fd\u91ca\u6000\uff0c\u5982\u4eca\u95fb\u5f97\u6674\u96ef\u6210\u4e86\u8299\u84c9\u82b1\u795e\uff0c\u4ed6\u51b3\u5b9a\u4e5f\u53bb\u4fee\u4ed9\uff0c\u4ee5\u4fbf\u65e9\u65e5\u76f8\u89c1\uff1b\u6700\u540e\u5219\u662f\u8bf7\u6c42\u7236\u6bcd\u5fd8\u4e86\u4ed6\u8fd9\u4e2a\u4e0d\u5b5d\u5b50\u3002%\u3000\u3000\u88ad\u4eba\u770b\u5b8c\u4fe1\uff0c\u5e76\u6ca1\u6709\u53bb\u544a\u8bc9\u738b\u592b\u4eba\u6216\u8005\u8d3e\u653f\uff0c\u53cd\u800c\u75f4\u75f4\u51fa\u795e\u4e86\u4e00\u4f1a\uff0c\u7136\u540e\u6d41\u4e0b\u4e24\u884c\u6cea\u6765\u3002",
		"\u3000\u3000\u5e38\u8a00\u9053\u4eba\u65e0\u767e\u65e5\u597d\uff0c\u82b1\u65e0\u5343\u65e5\u7ea2\uff0c\u7aef\u7684\u4e0d\u9519\u3002\u522b\u7684\u4e0d\u8bf4\uff0c\u4fbf\u662f\u8fd9\u663e\u8d6b\u4e00\u65f6\u7684\u8d3e\u5e9c\uff0c\u8bf4\u6563\u65f6\uff0c\u4e5f\u5c31\u8fd9\u4e48\u6563\u4e86\u3002%\u3000\u3000\u67e5\u6284\u5927\u89c2\u56ed\u65f6\uff0c\u4eba\u4eba\u81ea\u5371\uff0c\u65e0\u6687\u65c1\u987e\uff1b\u597d\u5bb9\u6613\u5f97\u4e2a\u5b89\u987f\u4e0b\u6765\uff0c\u68c0\u70b9\u4eba\u6570\uff0c\u5374\u53d1\u73b0\u4e0d\u89c1\u4e86\u90a3\u5b9d\u7389\u3002\u4f17\u4eba\u904d\u5bfb\u4e0d\u7740\uff0c\u4e5f\u53ea\u597d\u4f5c\u7f62\u4e86\u3002%\u3000\u3000\u8fd9\u65e5\u5929\u6c14\u4e4d\u5bd2\u4e0b\u96ea\uff0c\u8d3e\u653f\u5fc3\u4e2d\u6c14\u95f7\uff0c\u72ec\u81ea\u4e00\u4eba\u5728\u57ce\u4e2d\u95f2\u901b\uff1b\u62ac\u5934\u5ffd\u89c1\u5fae\u5fae\u7684\u96ea\u5f71\u91cc\u9762\u4e00\u4e2a\u4eba\uff0c\u5149\u7740\u5934\uff0c\u8d64\u7740\u811a\uff0c\u8eab\u4e0a\u62ab\u7740\u4e00\u9886\u5927\u7ea2\u7329\u7329\u6be1\u7684\u6597\u7bf7\uff0c\u5411\u8d3e\u653f\u5012\u8eab\u4e0b\u62dc\u3002\u8d3e\u653f\u5c1a\u672a\u8ba4\u6e05\uff0c\u6b32\u5f85\u6276\u4f4f\u95ee\u4ed6\u662f\u8c01\u3002\u90a3\u4eba\u5df2\u62dc\u4e86\u56db\u62dc\uff0c\u7ad9\u8d77\u6765\u6253\u4e86\u4e2a\u95ee\u8baf\u3002\u8d3e\u653f\u624d\u8981\u8fd8\u63d6\uff0c\u8fce\u9762\u4e00\u770b\uff0c\u4e0d\u662f\u522b\u4eba\uff0c\u5374\u662f\u5b9d\u7389\u3002\u8d3e\u653f\u5403\u4e00\u5927\u60ca\uff0c\u5fd9\u95ee\u9053\uff1a\u201c\u53ef\u662f\u5b9d\u7389\u4e48\uff1f\u201d\u90a3\u4eba\u53ea\u4e0d\u8a00\u8bed\uff0c\u4f3c\u559c\u4f3c\u60b2\u3002\u8d3e\u653f\u53c8\u95ee\u9053\uff1a\u201c\u4f60\u82e5\u662f\u5b9d\u7389\uff0c\u5982\u4f55\u8fd9\u6837\u6253\u626e\uff0c\u8dd1\u5230\u8fd9\u91cc\uff1f\u201d\u5b9d\u7389\u672a\u53ca\u56de\u8a00\uff0c\u53ea\u89c1\u6765\u4e86\u4e00\u50e7\u4e00\u9053\uff0c\u5939\u4f4f\u5b9d\u7389\u8bf4\u9053\uff1a\u201c\u4fd7\u7f18\u5df2\u6bd5\uff0c\u8fd8\u4e0d\u5feb\u8d70\uff01\u201d\u8bf4\u7f62\u4e09\u4e2a\u4eba\u98d8\u7136\u800c\u53bb\uff0c\u4e0d\u77e5\u6240\u8e2a\u3002",
		"-=\u5b8c=-",
	};

	/**
	 * One row per category. Each value is an action code that indexes actionNames and is switched
	 * on in handleInput, and refreshOptions hides some codes depending on stats, flags and day.
	 */
	static final int[][] actionTable = {
		{6,7,5,4},
		{0,17,2,3,8,4},
		{0,18,2,3,8,4},
		{0,14,3,4},
		{0,1,2,11,15},
		{0,1,2,12,15},
		{0,16,3,9,4},
		{0,16,3,10,4},
	};

	// next location when pressing up, left, right, down on the map
	static final int[][] transitionTable = {
		{3,0,1,0},
		{5,0,4,1},
		{2,6,2,6},
		{3,3,5,0},
		{5,1,4,4},
		{6,3,6,1},
		{2,5,2,5},
	};

	/**
	 * x and y pairs for the seven map locations, used for the marker and the name label.
	 */
	static final int[] mapPositions = {24,105,60,102,109,20,21,69,79,105,70,76,100,52,};

	/**
	 * Text and picture index currently shown by drawEventImage; -1 means nothing is shown.
	 */
	int sceneIndex = -1;

	/**
	 * Ending text chosen when mode 20 is entered.
	 */
	int endingIndex = -1;

	/**
	 * Sheet from section 2 of "z.png", holding the character figures for the menu and rooms.
	 */
	static SpriteSheet characterSheet;

	/**
	 * Sheet from section 1 of "z.png"; frames 0 to 3 are the room backgrounds and 1 and 2 the
	 * title backgrounds.
	 */
	static SpriteSheet backgroundSheet;

	/**
	 * Sheet from section 3 of "z.png" with the map, markers, go stones, hearts and other small
	 * frames.
	 */
	static SpriteSheet iconSheet;

	/**
	 * Sheet from section 0 of "z.png"; frames 0 to 19 are gallery pictures and frame 20 stands for
	 * a locked entry.
	 */
	static SpriteSheet eventSheet;

	/**
	 * Sheet from section 4 of "z.png" for the race, cards and medicine icons.
	 */
	static SpriteSheet figureSheet;

	/**
	 * Set by drawEnding once the closing line is on screen; only then does the select key leave
	 * the ending.
	 */
	boolean endReached;

	static int sceneCount;

	static int altSceneCount;

	static int opcodeCount;

	static int textCount;

	/**
	 * For each main scene, the list of event ids that index opcodes, opArg1 and opArg2.
	 */
	static short[][] sceneEvents;

	/**
	 * Event lists for branch scenes, which currentScene addresses as 10000 plus the branch index.
	 */
	static short[][] altSceneEvents;

	/**
	 * Twenty-one bytes per scene: 0 picture index or 99 for none, 1 caption index after the
	 * picture, 2 to 4 flag tests, 5 to 8 the date window, 9 to 17 three stat tests, 18 a map
	 * location and 19 to 20 a room and action.
	 */
	static byte[][] sceneHeaders;

	/**
	 * Event opcodes: 1 unlocks a gallery entry, 2 sets a flag, 3 moves the player, 4 changes a
	 * stat, 6 offers a choice, and 19 or more shows a message with speaker opcode minus 20.
	 */
	static byte[] opcodes;

	static byte[] opArg1;

	static byte[] opArg2;

	/**
	 * Sixty-four story flags set by opcode 2 and tested by scene headers; flags 16, 19 and 20 are
	 * also read directly by the game rules.
	 */
	static boolean[] flags = new boolean[64];

	/**
	 * One entry per main scene; a completed scene is skipped by checkScenes and saved with the
	 * game.
	 */
	static boolean[] sceneDone;

	/**
	 * Start and inclusive end of each '|' separated entry in textBlob.
	 */
	static short[] textStarts;

	static short[] textEnds;

	static String textBlob;

	/**
	 * -1 when no scene runs, below 10000 for a main scene, 10000 or more for a branch scene.
	 */
	static int currentScene;

	/**
	 * Position in the current scene's event list; -1 while its picture is still shown.
	 */
	static int eventPc;

	static int choiceIndex;

	static int choiceCount;

	/**
	 * Choice text with the prompt before the first '%' and one option after each further '%'.
	 */
	String currentChoice;

	/**
	 * True only around the checkScenes calls made from a room action, which lets scenes that need
	 * an action fire there.
	 */
	boolean inActionPick = false;

	/**
	 * Card face under each of the ten slots, a permutation of 0 to 9 made by initCardGame.
	 */
	int[] cardOrder = new int[10];

	boolean[] cardUsed = new boolean[10];

	/**
	 * Per track scroll speed; each pick adds the step to the player's track and 4 to the other
	 * one.
	 */
	int[] cardMoveDelta = new int[2];

	/**
	 * Scenery offset per track; drawCardGame wraps it into 0 to 99.
	 */
	int[] scrollOffset = new int[2];

	/**
	 * Target x offsets of the player's horse [0] and the rival [1]; -1 in [0] hides the player's
	 * horse.
	 */
	int[] targetPos = new int[2];

	/**
	 * Drawn horse offsets, moved one pixel per tick towards targetPos.
	 */
	int[] currentPos = new int[2];

	/**
	 * Cards turned so far; 3 ends the picking and 4 marks the race as finished.
	 */
	int picksMade;

	/**
	 * Player's lead in steps; each card adds step minus 4 plus its bonus.
	 */
	int score;

	boolean playerWon;

	/**
	 * Sequence to memorise and the player's attempt, both of length seqLength with values 0 to 7.
	 */
	int[] targetSeq;

	int[] playerSeq;

	int seqLength;

	int seqIndex;

	int quizCount;

	/**
	 * Start and inclusive end of each quiz entry in quizText.
	 */
	short[] quizStarts;

	short[] quizEnds;

	String quizText;

	/**
	 * Part 0 is the question and parts 1 to 4 the options; part 1 is the right answer.
	 */
	String[] quizParts = new String[5];

	/**
	 * Stat that gains 5 more points when the answer is right, read from the end of the quiz entry.
	 */
	int quizStatIndex;

	/**
	 * Screen row to option mapping; the row holding 0 shows the right answer.
	 */
	int[] shuffledOptions = new int[4];

	/**
	 * Static, so one change applies to every memory game.
	 */
	static int sequenceShowSeconds = 10;

	/**
	 * One problem: bytes 0 to 119 are a 12 by 10 board read row by row with cell values 0 to 3,
	 * then the caption byte and the level byte.
	 */
	byte[] goBoard;

	/**
	 * All problems back to back, 122 bytes each.
	 */
	byte[] goProblems;

	/**
	 * Cursor column and row shared by the go board, the race cards and the medicine grid; each
	 * game resets them.
	 */
	int cursorX;

	int cursorY;

	int goProblemCount;

	int puzzleCount;

	/**
	 * Fourteen bytes per puzzle: seven x,y pairs, four line starts followed by three blank
	 * positions.
	 */
	byte[] puzzleData;

	/**
	 * Thirty-seven characters per puzzle: four lines of seven, then three wrong options for each
	 * blank.
	 */
	String[] puzzleBoards;

	int currentPuzzle;

	int[] puzzleAnswers = new int[3]; // player's selections

	/**
	 * Shuffled option values for each blank; 0 is the right character and 1 to 3 the wrong ones.
	 */
	int[][] puzzleChoices = new int[3][4];

	/**
	 * Blank being filled, 0 to 2; it reaches 3 when all three are answered.
	 */
	int puzzleSlot;

	/**
	 * Highlighted option of the current blank; handleInput reuses it to count right answers.
	 */
	int puzzleChoiceIdx;

	char[] puzzleSolution = new char[3]; // right characters for the current puzzle's blanks

	int[] raceScenery = {  // frame offset, x, y of each decoration
		1,-6,1,
		2,3,0,
		0,17,2,
		2,29,0,
		0,37,2,
		1,51,1,
		2,61,0,
		1,73,1,
		0,87,2,
	};

	/**
	 * Reset to menuCooldownMax on each menu move and counted down each room tick.
	 */
	int menuCooldown = 0;

	int menuCooldownMax = 3;

	private static final int SCREEN_WIDTH = 128;

	private static final int SCREEN_HEIGHT = 128;

	/**
	 * Characters per message page, shown as two lines of nine by drawMessage.
	 */
	private static final int MESSAGE_PAGE_LENGTH = 18;

	/**
	 * Starting the thread here means run() owns the whole game loop from the first frame.
	 */
	public StoneStoryCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		inSaveMenu = false;
		inText = false;
		setFullScreenMode(true);
		new Thread(this).start();
	}

	/**
	 * The resource is a run of sections, each an unsigned 16-bit length followed by that many
	 * bytes. Skipping sectionIndex sections leaves the stream on the length of the one wanted; for
	 * section 2 the lengths of sections 0 and 1 are read and skipped.
	 */
	private DataInputStream openSection(String fileName, int sectionIndex) throws IOException {
		InputStream is = this.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		for (int i = 0; i < sectionIndex; i++) dis.skip(dis.readUnsignedShort());
		return dis;
	}

	/**
	 * Reads the length prefix and then the whole body of one section.
	 */
	private byte[] readSection(String fileName, int sectionIndex) throws IOException {
		DataInputStream dis = openSection(fileName,sectionIndex);
		byte[] data = new byte[dis.readUnsignedShort()];
		dis.readFully(data);
		dis.close();
		return data;
	}

	/**
	 * Stops music while the canvas is hidden so it does not play in the background.
	 */
	public final void hideNotify() {
		if (SoundPlayer.enabled) {
			SoundPlayer.stop();
		}
	}

	/**
	 * Restarts music when the canvas returns, if sound is on.
	 */
	public final void showNotify() {
		if (SoundPlayer.enabled) {
			SoundPlayer.play(0,true);
		}
	}

	/**
	 * Only the last press before a tick is kept in pressedKey, so two presses within one 125 ms
	 * frame count as one.
	 */
	public final void keyPressed(int key) {
		heldKeys |= ((1 << keyToAction(key)));
		pressedKey = keyToAction(key);
	}

	/**
	 * Maps key codes to action numbers: 2, 4, 6 and 8 move, 5 selects, 10 opens the menu, 11 goes
	 * back and 15 means none. Math.abs makes negative codes match the same cases.
	 */
	private int keyToAction(int keyCode) {
		int action;
		switch(Math.abs(keyCode)) {
			case 1: action = 2; break;
			case 2: action = 8; break;
			case 3: action = 4; break;
			case 4: action = 6; break;
			case 5: action = 5; break;
			case 6: action = 10; break;
			case 7: action = 11; break;
			case 10: action = 5; break;
			// The Canvas constants for #, * and the digits are the codes 35, 42 and 48 to 57, so
			// they do not clash with the small codes above.
			case KEY_POUND: action = 11; break;
			case KEY_STAR: action = 10; break;
			case KEY_NUM0: action = 0;  break;
			case KEY_NUM1: action = 1;  break;
			case KEY_NUM2: action = 2;  break;
			case KEY_NUM3: action = 3;  break;
			case KEY_NUM4: action = 4;  break;
			case KEY_NUM5: action = 5;  break;
			case KEY_NUM6: action = 6;  break;
			case KEY_NUM7: action = 7;  break;
			case KEY_NUM8: action = 8;  break;
			case KEY_NUM9: action = 9;  break;
			default: action = 15; break;
		}
		return action;
	}

	/**
	 * Only the held bit is cleared; pressedKey keeps the press so a short tap between ticks is
	 * still handled.
	 */
	public final void keyReleased(int key) {
		heldKeys &= ~(1 << keyToAction(key));
	}

	/**
	 * Gives a value from 0 to bound - 1; bound must be positive.
	 */
	private static final int randomBelow(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Prepares everything the menu needs: seeded random numbers, cleared gallery flags, sound
	 * players, the saved gallery and all assets, then sets ready.
	 */
	private void startGame() throws Exception {
		int i;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		tick = 0;
		titleVariant = randomBelow(2);
		unlockedEvents = new boolean[20];
		for (i = 0; i < 20; i++) unlockedEvents[i] = false;
		SoundPlayer.enabled = true;
		SoundPlayer.loadPlayers();
		// The gallery record only fills unlockedEvents, so it can load before the assets.
		if (recordExists(true)) {
			loadRecord(true);
		}
		loadAssets();
		ready = true;
	}

	/**
	 * Advances one frame for the current screen; in game all work goes to handleInput.
	 */
	private void updateState() throws Exception {
		switch (screen) {
		case 1:
			handleInput(pressedKey,heldKeys);
			break;
		case 2:
			switch (pressedKey) {
			case 2:
			case 4:
				// Moving up wraps to the last item and skips "continue" when no save exists; from
				// item 2 with no save the cursor lands on 0.
				if (--cursor < 0) cursor = menuItems.length-1;
				if (cursor == 1 && !recordExists(false)) cursor--;
				break;
			case 5:
			case 10:
			case 12:
				switch (cursor) {
				case 0:
					// A new game resets state and drops the menu image before switching to the
					// game screen.
					resetGame();
					pageImage = null;
					screen = 1;
					break;
				case 1:
					// resetGame runs first so the save only overwrites date, stats, flags and
					// scene state; refreshOptions then rebuilds the menu from the loaded stats.
					resetGame();
					loadRecord(false);
					refreshOptions();
					pageImage = null;
					screen = 1;
					break;
				case 2:
					screen = 3;
					// The gallery is read again so entries unlocked in the current session show
					// up.
					if (recordExists(true)) {
						loadRecord(true);
					}
					cursor = 0;
					break;
				case 3:
					// Toggling starts or stops the music right away.
					SoundPlayer.enabled = !SoundPlayer.enabled;
					if (SoundPlayer.enabled) {
						SoundPlayer.play(0,true);
					}
					if (!SoundPlayer.enabled) {
						SoundPlayer.stop();
					}
					break;
				case 4:
					screen = 6;
					cursor = 0;
					break;
				case 5:
					screen = 10;
					tick = 0;
					break;
				}
				break;
			case 6:
			case 8:
				if (++cursor > menuItems.length-1) cursor = 0;
				// Moving down skips "continue" in the same way when no save exists.
				if (cursor == 1 && !recordExists(false)) cursor++;
				break;
			}
			if (++tick > 10000L) tick = 0;
			break;
		case 3:
			switch (pressedKey) {
			case 2:
			case 4:
				if (--cursor < 0) cursor = 0;
				break;
			case 6:
			case 8:
				// The gallery cursor stops at 0 and 19 instead of wrapping.
				if (++cursor >= 20) cursor = 19;
				break;
			case 11:
				screen = 2;
				cursor = 2;
				break;
			}
			break;
		case 6:
			switch (pressedKey) {
			case 2:
			case 4:
				if (--cursor < 0) cursor = 0;
				break;
			case 6:
			case 8:
				// The last start line is the one that puts the final help entry on the eighth row.
				if (++cursor > helpLines.length-8) cursor = helpLines.length-8;
				break;
			case 11:
				screen = 2;
				cursor = 4;
				break;
			}
			break;
		case 8:
			// Loading starts on the second tick, after the loading screen has been painted once.
			if (screenTimer == 1) {
				startGame();
			}
			screenTimer++;
			// The loading screen stays for at least eleven ticks, about 1.4 seconds, even when
			// loading is fast.
			if (ready && screenTimer > 10) {
				screen = 2;
				if (SoundPlayer.enabled) {
					SoundPlayer.play(0,true);
				}
				cursor = 0;
				loadingImage = null;
				tick = 0;
			}
			break;
		case 10:
			if (SoundPlayer.enabled) {
				SoundPlayer.stop();
			}
			// Ending the loop lets run() call notifyDestroyed.
			running = false;
			break;
		}
		// Resetting pressedKey here means each key press is handled by one tick only.
		if (++tick > 100000000L) tick = 0;
		pressedKey = 15;
	}

	/**
	 * Frames last at least 125 ms; a slower frame starts the next one at once. Exceptions from an
	 * update are dropped, so that frame's remaining work is lost but the loop goes on.
	 */
	public final void run() {
		screen = 8;
		screenTimer = 0;
		running = true;
		while (running) {
			long start = System.currentTimeMillis();
			try {
			updateState();
			} catch (Exception e) {
				// ignored
			}
			repaintNow();
			long delta = System.currentTimeMillis() - start;
			try {
			if (delta < 125L) Thread.sleep(125L-delta);
			} catch (Exception e2) {
				// ignored
			}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Painting ignores exceptions, so a failed draw leaves the frame partly drawn.
	 */
	public final void paint(Graphics g) {
		try {
			g.setFont(font);
			switch (screen) {
			case 8:
				drawLoading(g);
				break;
			case 2:
				drawMainMenu(g);
				break;
			case 1:
				drawScene(g);
				break;
			case 3:
				drawGalleryInfo(g);
				break;
			case 6:
				drawHelp(g);
				break;
			case 10:
				drawBlank(g);
				break;
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Draws the title art, the current menu item in outlined text and two small arrows beside it
	 * that shift by one pixel every three ticks.
	 */
	private void drawMainMenu(Graphics g) throws Exception {
		backgroundSheet.drawFrame(g,titleVariant+1,0,0,0);
		characterSheet.drawFrame(g,titleVariant,0,0,SCREEN_HEIGHT-characterSheet.getFrameHeight(titleVariant));
		iconSheet.drawFrame(g,6,0,1,SCREEN_HEIGHT-iconSheet.getFrameHeight(6)-1);
		iconSheet.drawFrame(g,12,0,SCREEN_WIDTH-iconSheet.getFrameWidth(12)-1,1);

		int y = 0;
		// Either 13 or 14: tick/3%2 flips every three ticks.
		int offset = (int)(13+tick/3%2);
		int cDark = 0xCC0000;
		int cLight = 0xD9CAB4;
		if (pageImage == null) {
			pageImage = Image.createImage("/c.png");
		}
			g.drawImage(pageImage,0,y+97,Graphics.TOP|Graphics.LEFT);

		// Only the highlighted item is drawn; up and down change which one.
		drawOutlinedText(g, formatMusicLabel(menuItems[cursor]),64,y+107,cDark,cLight);

		// Decorative markers
			g.setColor(cLight);
			// Light triangles drawn one pixel right and below the dark ones in the following
			// block, so they act as a shadow; the left one points left and the right one points
			// right.
			g.drawLine(offset+1,y+107,offset+1,y+107);
			g.drawLine(offset+2,y+106,offset+2,y+108);
			g.drawLine(offset+3,y+105,offset+3,y+109);
			g.drawLine(offset+4,y+104,offset+4,y+110);
			g.drawLine(SCREEN_WIDTH-offset-2,y+107,SCREEN_WIDTH-offset-2,y+107);
			g.drawLine(SCREEN_WIDTH-offset-3,y+106,SCREEN_WIDTH-offset-3,y+108);
			g.drawLine(SCREEN_WIDTH-offset-4,y+105,SCREEN_WIDTH-offset-4,y+109);
			g.drawLine(SCREEN_WIDTH-offset-5,y+104,SCREEN_WIDTH-offset-5,y+110);

			g.setColor(cDark);
			// Dark triangles drawn on top, ending at offset on the left and at SCREEN_WIDTH -
			// offset - 1 on the right.
			g.drawLine(offset,y+106,offset,y+106);
			g.drawLine(offset+1,y+105,offset+1,y+107);
			g.drawLine(offset+2,y+104,offset+2,y+108);
			g.drawLine(offset+3,y+103,offset+3,y+109);
			g.drawLine(SCREEN_WIDTH-offset-1,y+106,SCREEN_WIDTH-offset-1,y+106);
			g.drawLine(SCREEN_WIDTH-offset-2,y+105,SCREEN_WIDTH-offset-2,y+107);
			g.drawLine(SCREEN_WIDTH-offset-3,y+104,SCREEN_WIDTH-offset-3,y+108);
			g.drawLine(SCREEN_WIDTH-offset-4,y+103,SCREEN_WIDTH-offset-4,y+109);

	}

	/**
	 * Puts the on or off label into the "%s%" slot of a menu text.
	 */
	private final static String formatMusicLabel(String template) {
		return replaceAll(template,"%s%",soundStateLabels[SoundPlayer.enabled?1:0]);
	}

	/**
	 * Replaces every occurrence, searching again from the start each time; "a%%b" with "%%" and
	 * "X" gives "aXb". The substitution must not contain the target, or the loop keeps finding it.
	 */
	private final static String replaceAll(String source, String target, String substitution) {
		String working = source;
		while (working.indexOf(target)>-1) {
			working = working.substring(0,working.indexOf(target))+substitution+working.substring(working.indexOf(target)+target.length());
		}
		return working;
	}

	private void drawBlank(Graphics g) throws Exception {
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
	}

	/**
	 * Shows how many of the 20 entries are unlocked, the index of the shown entry, its picture and
	 * caption, and arrows towards the other entries.
	 */
	private void drawGalleryInfo(Graphics g) throws Exception {
		int i,c;
		String s;
		iconSheet.drawFrame(g,0,0,0,0);
		drawPanel(g,0,0,SCREEN_WIDTH-1,SCREEN_HEIGHT-1,0,false);
		g.setColor(0x9F845C);
		g.drawString(galleryLabels[0],10,5,Graphics.LEFT|Graphics.TOP);
		g.drawString(galleryLabels[1],10,20,Graphics.LEFT|Graphics.TOP);
		g.setColor(0xCC0000);
		for (c=0,i=0;i<20;i++) {
			if (unlockedEvents[i]) c++;
		}
		g.drawString(c+"/"+20,90,5,Graphics.LEFT|Graphics.TOP);
		g.drawString(""+(cursor+1),90,20,Graphics.LEFT|Graphics.TOP);
		g.setColor(0x9F845C);
		g.drawLine(10,35,SCREEN_WIDTH-10,35);

		// Gallery entry i uses text entry i of the scene text, so the first twenty texts are the
		// gallery captions.
		s = textBlob.substring(textStarts[cursor],textEnds[cursor]+1);
		if (!unlockedEvents[cursor]) s = galleryLabels[2];
		g.setColor(0x9F845C);
		g.drawRect(14,40,101,61);
		// Locked entries show frame 20 instead of their own picture.
		eventSheet.drawFrame(g,unlockedEvents[cursor] ? cursor : 20,0,15,41);

		g.setColor(0xCC0000);
		g.drawString(s,65,110,Graphics.TOP|Graphics.HCENTER);
		if (cursor != 0) {
			drawArrow(g,6,115,1);
		}
		if (cursor != 19) {
			drawArrow(g,SCREEN_WIDTH-6,115,2);
		}
	}

	/**
	 * Draws the splash image and a progress bar with one 2 by 4 segment per loadStep; at step 20
	 * the last segment sits at x 100, inside the 84-pixel frame that starts at 21.
	 */
	private void drawLoading(Graphics g) throws Exception {
		if (loadingImage == null) loadingImage = Image.createImage("/l1.png");
		// While loadStep is 4 the second splash image replaces the first.
		if (loadStep == 4) {
			loadingImage = Image.createImage("/l2.png");
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
		g.setColor(0xCC0000);
		g.drawRect(21,105,84,10);
		for (int i = 1; i <= loadStep; i++) {
			g.drawRect(i*4+24-4,108,2,4);
			g.fillRect(i*4+24-4,108,2,4);
		}
		// After step 11 a text line replaces the splash image.
		if (loadStep <= 11) {
			g.drawImage(loadingImage,64,64-loadingImage.getHeight()/2,Graphics.HCENTER|Graphics.TOP);
		} else {
			g.drawString("\u6e38\u620f\u8f7d\u5165\u4e2d...",64,98,Graphics.HCENTER|Graphics.BOTTOM);
		}
	}

	/**
	 * Shows eight lines from cursor, with headings in red and arrows when more lines lie above or
	 * below.
	 */
	private void drawHelp(Graphics g) throws Exception {
		drawPanel(g,0,0,SCREEN_WIDTH-1,SCREEN_HEIGHT-1,0,false);
		for (int i = 0; i < 8; i++) {
			g.setColor(0x9F845C);
			if (helpLines[i+cursor].charAt(0) != ' ') g.setColor(0xCC0000);
			g.drawString(helpLines[i+cursor],6,i*13+10,Graphics.LEFT|Graphics.TOP);
		}

		if (cursor > 0) {
			drawArrow(g,SCREEN_WIDTH/2+5,115+1,0);
		}
		if (cursor < helpLines.length-8) {
			drawArrow(g,SCREEN_WIDTH/2-5,121+1,3);
		}
	}

	/**
	 * serviceRepaints waits until paint has run, so progress drawn from the loading thread appears
	 * between loading steps.
	 */
	final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Loads the four data sections of "x.png" and then five sprite sheets from "z.png", raising
	 * loadStep after each so the bar moves. An exception is printed and the later steps are
	 * skipped.
	 */
	private void loadAssets() {
		try {
			loadQuiz();
			loadStep = 1;
			repaintNow();
			loadPuzzleData();
			loadStep = 2;
			repaintNow();
			loadGoProblems();
			loadStep = 3;
			repaintNow();
			loadScenes();
			loadStep = 4;
			repaintNow();
			eventSheet = new SpriteSheet(readSection("z.png",0));
			loadStep = 9;
			repaintNow();
			backgroundSheet = new SpriteSheet(readSection("z.png",1));
			loadStep = 11;
			repaintNow();
			characterSheet = new SpriteSheet(readSection("z.png",2));
			loadStep = 13;
			repaintNow();
			iconSheet = new SpriteSheet(readSection("z.png",3));
			iconSheet.loadImages(-1,-1);
			loadStep = 17;
			repaintNow();
			figureSheet = new SpriteSheet(readSection("z.png",4));
			figureSheet.loadImages(-1,-1);
			loadStep = 20;
			repaintNow();
			endingIndex = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts every game value back to the start of a new game: first month, day 1, room menu for
	 * category 0 and the starting stats.
	 */
	private void resetGame() {
		currentScene = -1;
		sceneIndex = -1;
		chapter = 0;
		day = 1;
		timeSlot = 0;
		mode = 2;
		inSaveMenu = false;
		inText = false;
		returnCategory = 0;
		category = 0;
		for (int i = 0; i < stats.length; i++) stats[i] = 0;
		for (int i = 0; i < flags.length; i++) flags[i] = false;
		// sceneDone is sized by loadScenes, so this needs the assets loaded first.
		for (int i = 0; i < sceneCount; i++) sceneDone[i] = false;
		// Category 0 has no stat-gated actions, so building its menu before the stats below are
		// set gives the same result.
		refreshOptions();
		stats[0] = 20;
		stats[1] = 20;
		stats[2] = 10;
		stats[3] = 20;
		// Energy starts full at 1000 and the two heart stats at 50, half a heart each.
		stats[5] = 1000;
		stats[6] = 50;
		stats[7] = 50;
	}

	/**
	 * Input goes first to the pause menu, then to opening it, then to paging a message, then to a
	 * waiting scene event, and only then to the current mode. After any of these, stats are
	 * clamped and the bonus chance is capped.
	 */
	private void handleInput(int key, int held) throws Exception {
		if (inSaveMenu) {
			// in-game pause menu
			switch (key) {
			case 2:
			case 4:
				if (--saveMenuCursor < 0) saveMenuCursor = saveMenuItems.length-1;
				break;
			case 5:
			case 10:
				switch (saveMenuCursor) {
				case 0:
					inSaveMenu = false;
					break;
				case 1:
					inSaveMenu = false;
					// Saving closes the menu and goes back to the main menu; the game state stays
					// in memory.
					saveRecord(false);
					screen = 2;
					break;
				case 2:
					SoundPlayer.enabled = !SoundPlayer.enabled;
					if (SoundPlayer.enabled) {
						SoundPlayer.play(0,true);
					}
					if (!SoundPlayer.enabled) {
						SoundPlayer.stop();
					}
					break;
				case 3:
					screen = 10;
					tick = 0;
					break;
				}
				break;
			case 6:
			case 8:
				if (++saveMenuCursor > saveMenuItems.length-1) saveMenuCursor = 0;
				break;
			case 11:
				inSaveMenu = false;
				break;
			}
		} else if (key == 10 && mode != 20) {
			inSaveMenu = true;
		} else if (inText) {
			// While the message before the memory game is open, the start time keeps moving, so
			// the memorising time counts from when the message closes.
			if (mode == 13) startTime = System.currentTimeMillis();
			if (key != 15) {
				messagePage++;
				// After the last page the scene that showed the message continues with its next
				// event.
				if (messagePage >= messagePageCount) {
					inText = false;
					if (currentScene >= 0) {
						runSceneEvents(true);
					}
				}
			}
		} else if (currentScene >= 0 && eventPc >= 0) {
			short eventId;
			if (currentScene >= 10000) {
				eventId = altSceneEvents[currentScene-10000][eventPc];
			} else {
				eventId = sceneEvents[currentScene][eventPc];
			}
			if (opcodes[eventId] == 6) {
				switch (key) {
				case 2:
				case 4:
					if (--choiceIndex < 0) choiceIndex = choiceCount-1;
					break;
				case 5:
					if (currentScene < 10000) {
						// A main scene is marked done here because the jump below turns it into a
						// branch, and runSceneEvents only marks main scenes.
						sceneDone[currentScene] = true;
					}
					// jump to the branch scene picked by the player
					if (currentScene < 10000) {
						// The choice event's opArg2 is the first branch and the choice index is
						// added; with opArg2 5 and choice 1 the scene becomes 10006, branch 6.
						currentScene = 10000+(opArg2[sceneEvents[currentScene][eventPc]]&0xFF)+choiceIndex;
					} else {
						currentScene = 10000+(opArg2[altSceneEvents[currentScene-10000][eventPc]]&0xFF)+choiceIndex;
					}
					eventPc = 0;
					runSceneEvents(false);
					break;
				case 6:
				case 8:
					if (++choiceIndex > choiceCount-1) choiceIndex = 0;
					break;
				}
			} else if (opcodes[eventId] >= 19) {
				// A message event with no text box open is stepped past on this tick whether a key
				// was pressed or not.
				runSceneEvents(true);
			}
		} else {
			// The ending begins after twelve months or as soon as flag 19 is set.
			if (chapter >= 12 && mode != 20 || flags[19] && mode != 20) {
				mode = 20;
				selection = 0;
				endReached = false;
			}
			if (mode == 20) {
				// The first matching rule wins; for example stats[6] at 1000 with the four
				// attributes summing to at least 1500 gives ending 0 whatever the other values
				// are.
				int sum = stats[0]+stats[1]+stats[2]+stats[3];
				if (stats[6] == 1000 && sum >= 1500) {
					endingIndex = 0;
				} else if (stats[7] == 1000 && !flags[19] && sum >= 1500) {
					endingIndex = 1;
				} else if (stats[7] == 1000 && flags[19]) {
					endingIndex = 2;
				} else if (flags[16]) {
					endingIndex = 3;
				} else {
					endingIndex = 4;
				}
			}
			switch (mode) {
			case 1:
				// map
				switch (key) {
				case 2:
					// transitionTable columns are the next location for up, left, right and down.
					selection = transitionTable[selection][0];
					break;
				case 4:
					selection = transitionTable[selection][1];
					break;
				case 5:
					// Locations 0 to 3 open a room whose category equals the location; 4 and the
					// rest only show a message.
					if (selection <= 3) {
						mode = 2;
						returnCategory = selection;
						category = selection;
						refreshOptions();
						selection = 0;
						break;
					}
					if (selection == 4) {
						showMessage(dialogTexts[35],0);
						break;
					}
					showMessage(dialogTexts[36],0);
					break;
				case 6:
					selection = transitionTable[selection][2];
					break;
				case 8:
					selection = transitionTable[selection][3];
					break;
				}
				// Scenes are checked every map tick, pressed key or not, so a scene tied to a
				// location fires while the cursor rests there.
				checkScenes();
				break;
			case 2:
				// action menu inside a room
				if (menuCooldown > 0) menuCooldown--;
				switch (key) {
				case 2:
				case 4:
					menuCooldown = menuCooldownMax;
					// selection wraps within the visible entries only.
					if (--selection < 0) selection = visibleOptions.length-1;
					break;
				case 5:
					// The code of the chosen entry comes from the full table row through
					// visibleOptions.
					switch (actionTable[category][visibleOptions[selection]]) {
					case 0:
					case 1:
					case 2: {
						// A scene tied to this room action takes precedence; when one starts, the
						// action itself is skipped.
						inActionPick = true;
						checkScenes();
						inActionPick = false;
						if (currentScene >= 0) break;
						// Chat, play and intimate actions need 150 energy and cost 100.
						if (stats[5] < 150) {
							showMessage(dialogTexts[37],0);
							break;
						}
						// Stat raised in this room: categories 1 and 2 give 6 and 7, 3 to 5 give 9
						// to 11, and 6 and 7 give 8.
						int stat = 0;
						switch (category) {
						case 1:
						case 2:
							stat = 5+category;
							break;
						case 3:
						case 4:
						case 5:
							stat = 6+category;
							break;
						case 6:
						case 7:
							stat = 8;
							break;
						}
						switch (actionTable[category][visibleOptions[selection]]) {
						case 0:
							switch (category) {
							case 1:
								if (randomBelow(2) == 0) {
									showMessage(dialogTexts[0],-1);
									break;
								}
								showMessage(dialogTexts[1],-1);
								break;
							case 2:
								showMessage(dialogTexts[4],-1);
								break;
							case 3:
								showMessage(dialogTexts[9],-1);
								break;
							case 4:
								showMessage(dialogTexts[12],-1);
								break;
							case 5:
								showMessage(dialogTexts[10],-1);
								break;
							case 6:
							case 7:
								showMessage(dialogTexts[7],-1);
								break;
							}
							break;
						case 1: {
							// Name for the play text: categories 1 to 3 use the same index and 4
							// and 5 use the next one; other rooms use index 0.
							int who = 0;
							switch (category) {
							case 1:
							case 2:
							case 3:
								who = category;
								break;
							case 4:
							case 5:
								who = category+1;
								break;
							}
							showMessage(replaceAll(dialogTexts[41],"%%",characterNames[who]),-1);
							break;
						}
						case 2:
							switch (category) {
							case 1:
								if (randomBelow(2) == 0) {
									showMessage(dialogTexts[2],-1);
									break;
								}
								showMessage(dialogTexts[3],-1);
								break;
							case 2:
								showMessage(dialogTexts[5],-1);
								break;
							case 4:
								showMessage(dialogTexts[13],-1);
								break;
							case 5:
								showMessage(dialogTexts[11],-1);
								break;
							case 6:
							case 7:
								showMessage(dialogTexts[8],-1);
								break;
							}
							break;
						}
						// The gain is 3 for code 0, 6 for 1 and 9 for 2, two thirds more for stats
						// 10 and 11, and a bonus of 5 times code + 1 with a chance of stats[4] in
						// 1000. Code 2 in category 4 gives stat 10 plus 15, or 30 with the bonus.
						stats[stat] += 3*(actionTable[category][visibleOptions[selection]]+1);
						if (stat >= 10) {
							stats[stat] += 2*(actionTable[category][visibleOptions[selection]]+1);
						}
						if (randomBelow(1000) < stats[4]) {
							stats[stat] += 5*(actionTable[category][visibleOptions[selection]]+1);
						}
						// One half-day passes and 100 energy is spent.
						advanceTime(1);
						stats[5] -= 100;
						break;
					}
					case 3:
						inActionPick = true;
						checkScenes();
						inActionPick = false;
						if (currentScene >= 0) break;
						// Studying needs 250 energy, costs 200 and takes a full day.
						if (stats[5] < 250) {
							showMessage(dialogTexts[37],0);
							break;
						}
						switch (category) {
						case 1:
							// The message is shown over the quiz, which startQuiz sets up at once
							// as mode 4.
							showMessage(dialogTexts[14],1);
							startQuiz();
							break;
						case 2:
							showMessage(dialogTexts[17],2);
							startQuiz();
							break;
						case 3:
							showMessage(dialogTexts[20],3);
							startQuiz();
							break;
						case 6:
						case 7:
							showMessage(dialogTexts[23],4);
							startQuiz();
							break;
						}
						advanceTime(2);
						stats[5] -= 200;
						break;
					case 4:
						// Leaving the room returns to the map with the cursor on this room's
						// location.
						mode = 1;
						selection = returnCategory;
						returnCategory = -1;
						break;
					case 5:
						inActionPick = true;
						checkScenes();
						inActionPick = false;
						// Resting refills energy and moves time on by a day before any scene found
						// here runs.
						stats[5] = 1000;
						advanceTime(2);
						if (currentScene >= 0) break;
						showMessage(dialogTexts[38],0);
						break;
					case 6:
						inActionPick = true;
						checkScenes();
						inActionPick = false;
						category = 4;
						refreshOptions();
						break;
					case 7:
						category = 5;
						refreshOptions();
						break;
					case 8:
						inActionPick = true;
						checkScenes();
						inActionPick = false;
						// Only rooms 0 to 2 lead on to categories 5 to 7; from other rooms the
						// category stays and the menu is rebuilt.
						if (returnCategory <= 2) {
							category = 5+returnCategory;
						}
						refreshOptions();
						break;
					case 9:
						category = 1;
						refreshOptions();
						break;
					case 10:
						category = 2;
						refreshOptions();
						break;
					case 11:
						mode = 3;
						statusPage = 0;
						break;
					case 12:
						// The status page with hearts opens behind a message, so the message is
						// read first.
						showMessage(dialogTexts[39],6);
						mode = 3;
						statusPage = 1;
						break;
					case 14:
						inActionPick = true;
						checkScenes();
						inActionPick = false;
						if (currentScene >= 0) break;
						if (stats[5] < 300) {
							showMessage(dialogTexts[37],0);
							break;
						}
						// stats[3] picks the problem level, e.g. 450 gives level 2. The clamped
						// maximum of 1000 gives 5, which startGo turns into any level.
						startGo(stats[3]/200);
						showMessage(dialogTexts[26],3);
						stats[5] -= 250;
						advanceTime(2);
						break;
					case 15:
						category = 0;
						refreshOptions();
						break;
					case 16:
						if (stats[5] < 300) {
							showMessage(dialogTexts[37],0);
							break;
						}
						initCardGame();
						// The race needs 300 energy and leaves 50 afterwards; it does not move
						// time.
						mode = 12;
						showMessage(dialogTexts[32],4);
						stats[5] = 50;
						break;
					case 17:
						if (stats[5] < 300) {
							showMessage(dialogTexts[37],0);
							break;
						}
						// Sequence length grows with stats[6]: up to 400 gives 4, 550 gives 5, and
						// above 900 gives 8.
						startMemoryGame(stats[6] <= 400 ? 4 : stats[6] <= 600 ? 5 : stats[6] <= 800 ? 6 : stats[6] <= 900 ? 7 : 8);
						mode = 13;
						showMessage(dialogTexts[46],-1);
						stats[5] -= 250;
						advanceTime(2);
						break;
					case 18:
						if (stats[5] < 200) {
							showMessage(dialogTexts[37],0);
							break;
						}
						showMessage(dialogTexts[6],-1);
						// The poem puzzle needs 200 energy, costs 150 and takes a full day.
						initPuzzle();
						stats[5] -= 150;
						advanceTime(2);
						break;
					}
					break;
				case 6:
				case 8:
					menuCooldown = menuCooldownMax;
					if (++selection > visibleOptions.length-1) selection = 0;
					break;
				}
				break;
			case 3:
				// status pages
				if (key != 15) {
					mode = 2;
					// Closing the first status page returns to the menu; closing the heart page
					// also shows a message.
					if (statusPage == 0) break;
					showMessage(dialogTexts[40],6);
				}
				break;
			case 4:
				// quiz
				switch (key) {
				case 2:
				case 4:
					if (--selection < 0) selection = 3;
					break;
				case 5:
					// The row is right when it shows option 0, the first option of the quiz entry.
					if (shuffledOptions[selection] == 0) {
						switch (category) {
						case 1:
							showMessage(dialogTexts[15],1);
							stats[6] += 10;
							stats[0] += 10;
							break;
						case 2:
							showMessage(dialogTexts[18],2);
							stats[7] += 10;
							stats[1] += 10;
							break;
						case 3:
							showMessage(dialogTexts[21],3);
							stats[9] += 10;
							stats[3] += 10;
							break;
						case 6:
						case 7:
							showMessage(dialogTexts[24],4);
							stats[8] += 10;
							stats[2] += 10;
							break;
						}
						// On top of the room's own reward the stat named by the quiz entry gains
						// 5.
						stats[quizStatIndex] += 5;
					} else {
						switch (category) {
						case 1:
							showMessage(dialogTexts[16],1);
							break;
						case 2:
							showMessage(dialogTexts[19],2);
							break;
						case 3:
							showMessage(dialogTexts[22],3);
							break;
						case 6:
						case 7:
							showMessage(dialogTexts[25],4);
							break;
						}
					}
					selection = 0;
					mode = 2;
					break;
				case 6:
				case 8:
					if (++selection > 3) selection = 0;
					break;
				}
				break;
			case 5:
				// event picture sliding in
				if (animStep < 20) {
					animStep++;
					break;
				}
				switch (key) {
				case 5:
					// Header byte 1 becomes the caption shown after the picture, and the scene
					// runs from event 0 because eventPc was -1.
					sceneIndex = sceneHeaders[currentScene][1];
					mode = returnMode;
					runSceneEvents(true);
					break;
				}
				break;
			case 6:
				// go problem
				switch (key) {
				case 2:
					// The cursor wraps around the 12 by 10 board.
					if (--cursorY < 0) cursorY = 9;
					break;
				case 4:
					if (--cursorX < 0) cursorX = 11;
					break;
				case 5:
					// A cell of value 0 fails the problem at once; value 3 solves it; cells with
					// stones (1 and 2) do nothing.
					if (goBoard[cursorY*12+cursorX] == 0) {
						showMessage(dialogTexts[28],3);
						mode = 2;
						selection = 0;
						break;
					}
					if (goBoard[cursorY*12+cursorX] == 3) {
						// The reward uses byte 121 of the problem, the same byte startGo matches
						// as the level.
						stats[3] += goBoard[121]+20;
						stats[9] += 20;
						showMessage(dialogTexts[27],3);
						mode = 2;
						selection = 0;
					}
					break;
				case 6:
					if (++cursorX >= 12) cursorX = 0;
					break;
				case 8:
					if (++cursorY >= 10) cursorY = 0;
					break;
				}
				break;
			case 7:
				// poem puzzle
				switch (key) {
				case 2:
				case 4:
					if (--puzzleChoiceIdx < 0) puzzleChoiceIdx = 3;
					break;
				case 5:
					// The stored option value is 0 when the player picked the right character.
					puzzleAnswers[puzzleSlot] = puzzleChoices[puzzleSlot][puzzleChoiceIdx];
					puzzleSlot++;
					puzzleChoiceIdx = 0;
					if (puzzleSlot >= 3) {
						// count the correct answers
						puzzleChoiceIdx = 0;
						for (int i = 0; i <= 2; i++) {
							if (puzzleAnswers[i] == 0) puzzleChoiceIdx++;
						}
						// Zero right gives no reward; one right gives 3, two give 10 and three
						// give 20 to stats 1 and 7.
						switch (puzzleChoiceIdx) {
						case 0:
							showMessage(dialogTexts[45],2);
							break;
						case 1:
							showMessage(dialogTexts[44],2);
							stats[1] += 3;
							stats[7] += 3;
							break;
						case 2:
							showMessage(dialogTexts[43],2);
							stats[1] += 10;
							stats[7] += 10;
							break;
						case 3:
							showMessage(dialogTexts[42],2);
							stats[1] += 20;
							stats[7] += 20;
							break;
						}
						mode = 2;
					}
					break;
				case 6:
				case 8:
					if (++puzzleChoiceIdx > 3) puzzleChoiceIdx = 0;
					break;
				}
				break;
			case 12:
				// horse race
				if (targetPos[0] == currentPos[0] && targetPos[1] == currentPos[1]) {
					scrollOffset[0] -= cardMoveDelta[0];
					scrollOffset[1] -= cardMoveDelta[1];
					// After the third card the result is fixed and picksMade becomes 4; the next
					// key returns to the room menu with the result message.
					if (picksMade >= 3) {
						if (score >= 0) {
							playerWon = true;
						} else {
							playerWon = false;
						}
						picksMade = 4;
						if (picksMade == 4 && key != 15) {
							mode = 2;
							showMessage(dialogTexts[playerWon ? 33 : 34],4);
							if (playerWon) {
								stats[2] += 20;
								stats[8] += 15;
							}
						}
						break;
					}
					switch (key) {
					case 2:
						if (--cursorY < 0) cursorY = 0;
						break;
					case 4:
						if (--cursorX < 0) cursorX = 0;
						break;
					case 5: {
						// Cards sit in two rows of five; an already turned card ignores the select
						// key.
						if (cardUsed[cursorY*5+cursorX]) break;
						cardUsed[cursorY*5+cursorX] = true;
						picksMade++;
						cardMoveDelta[1] += 4;
						int step = 0;
						int bonus = 0;
						// Faces 0 to 4 step 1 to 5, face 5 steps 7, face 6 steps 4 with bonus 2,
						// face 7 steps 3 with bonus -3, face 8 steps 2, and face 9 ends the race.
						switch (cardOrder[cursorY*5+cursorX]) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							step = cardOrder[cursorY*5+cursorX]+1;
							break;
						case 5:
							step = 7;
							break;
						case 6:
							step = 4;
							bonus = 2;
							break;
						case 7:
							step = 3;
							bonus = -3;
							break;
						case 8:
							step = 2;
							bonus = 0;
							break;
						case 9:
							step = 4;
							bonus = -10;
							break;
						}
						// The rival counts as stepping 4 per card, so face 5 raises the lead by 3
						// and face 0 lowers it by 3.
						score = score+step-4+bonus;
						cardMoveDelta[0] += step;
						// Face 9 ends the race as a loss and hides the player's horse through
						// targetPos[0] = -1.
						if (bonus == -10) {
							picksMade = 3;
							playerWon = false;
							score = -10;
							targetPos[0] = -1;
							targetPos[1] = currentPos[1];
						} else if (bonus != 0) {
							// A bonus moves the player's horse 10 pixels per bonus point at once
							// and puts the rival 10 pixels per point of lead behind it.
							targetPos[0] = targetPos[0]+10*bonus;
							currentPos[0] = targetPos[0];
							targetPos[1] = targetPos[0]-10*score;
						} else {
							// Otherwise the horses share the lead: with a score of 3 the player
							// aims at 20 and the rival at -10, a gap of 30.
							int half = (score+1)/2;
							targetPos[0] = 10*half;
							targetPos[1] = targetPos[0]-10*score;
						}
						scrollOffset[0] -= cardMoveDelta[0];
						scrollOffset[1] -= cardMoveDelta[1];
						break;
					}
					case 6:
						// The card cursor stops at the grid edges instead of wrapping.
						if (++cursorX >= 4) cursorX = 4;
						break;
					case 8:
						if (++cursorY >= 1) cursorY = 1;
						break;
					}
					break;
				}
				// horses still moving towards their targets
				scrollOffset[0] -= cardMoveDelta[0];
				scrollOffset[1] -= cardMoveDelta[1];
				// Each horse moves one pixel per tick, and its scenery shifts by the same amount
				// to match.
				if (targetPos[0] > currentPos[0]) {
					currentPos[0]++;
					scrollOffset[0]++;
				}
				if (targetPos[0] < currentPos[0]) {
					currentPos[0]--;
					scrollOffset[0]--;
				}
				if (targetPos[1] > currentPos[1]) {
					currentPos[1]++;
					scrollOffset[1]++;
				}
				if (targetPos[1] < currentPos[1]) {
					currentPos[1]--;
					scrollOffset[1]--;
				}
				break;
			case 13:
				// memorising the medicine sequence
				seqIndex = 0;
				// After sequenceShowSeconds the sequence is hidden and input begins. drawCountdown
				// counts down from a fixed 10, so the two must change together.
				if (System.currentTimeMillis()-startTime > sequenceShowSeconds*1000) {
					mode = 14;
				}
				break;
			case 14:
				// repeating the medicine sequence
				switch (key) {
				case 2:
					// The eight options form two rows of four: up and down move by four, left and
					// right wrap through all eight.
					if (cursorX >= 4) cursorX -= 4;
					break;
				case 4:
					if (--cursorX < 0) cursorX = 7;
					break;
				case 5:
					playerSeq[seqIndex] = cursorX;
					seqIndex++;
					if (seqIndex == seqLength) {
						int ok = 1;
						// Every slot must match in order; one wrong slot fails the whole sequence.
						for (int i = 0; i < seqLength; i++) {
							ok &= targetSeq[i] == playerSeq[i] ? 1 : 0;
						}
						if (ok == 0) {
							showMessage(dialogTexts[48],-1);
							mode = 2;
							selection = 0;
						} else {
							stats[0] += 8;
							stats[6] += 15;
							showMessage(dialogTexts[47],-1);
							mode = 2;
							selection = 0;
						}
					}
					break;
				case 6:
					if (++cursorX > 7) cursorX = 0;
					break;
				case 8:
					if (cursorX < 4) cursorX += 4;
					break;
				case 11:
					// Back removes the last pick so it can be chosen again.
					if (seqIndex > 0) seqIndex--;
					break;
				}
				break;
			case 20:
				// ending text
				switch (key) {
				case 2:
				case 4:
					selection--;
					break;
				case 5:
					// Select leaves the ending only after the closing line has been shown.
					if (!endReached) break;
					screen = 2;
					break;
				case 6:
				case 8:
					selection++;
					break;
				}
				break;
			}
		}
		// Every stat ends the tick between 0 and 1000, whatever the rewards added.
		for (int i = 0; i < stats.length; i++) {
			if (stats[i] > 1000) stats[i] = 1000;
			if (stats[i] < 0) stats[i] = 0;
		}
		// The bonus chance is capped by affection: with stats 6 and 7 at 50 and 8 to 11 at 0 the
		// cap is 300/10 + 60 = 90, a 9 percent chance.
		if (stats[4] > (stats[6]*3+stats[7]*3+stats[8]+stats[9]+stats[10]+stats[11])/10+60) {
			stats[4] = (stats[6]*3+stats[7]*3+stats[8]+stats[9]+stats[10]+stats[11])/10+60;
		}
	}

	/**
	 * Section 2 of "x.png" holds a count and 32 bytes per problem: 30 bytes with four 2-bit cells
	 * each (120 cells), then the caption and level bytes.
	 */
	private final void loadGoProblems() throws Exception {
		byte[] compressed;
		DataInputStream dis = openSection("x.png",2);
		// Skips the section's length prefix, which openSection leaves unread.
		dis.readShort();
		goProblemCount = dis.readUnsignedByte();
		compressed = new byte[32*goProblemCount];
		dis.readFully(compressed);
		goProblems = new byte[122*goProblemCount];
		for (int i = 0; i < goProblemCount; i++) {
			for (int j = 0; j < 30; j++) {
				int cell = (compressed[i*32+j]&0xFF);
				// Cells are taken from the high bits down; a byte of 180 becomes 2, 3, 1 and 0.
				goProblems[i*122+j*4] = (byte)(cell/64);            // First pair: 2 bits
				goProblems[i*122+j*4+1] = (byte)((cell%64)/16);     // Second pair: 2 bits
				goProblems[i*122+j*4+2] = (byte)((cell%16)/4);      // Third pair: 2 bits
				goProblems[i*122+j*4+3] = (byte)(cell%4);           // Fourth pair: 2 bits
			}
			// Byte 120 indexes goPrompts for the caption; byte 121 is both the level startGo
			// matches and the bonus the player earns.
			goProblems[i*122+120] = compressed[i*32+30];
			goProblems[i*122+120+1] = compressed[i*32+30+1];
		}
		dis.close();
	}

	/**
	 * Section 1 of "x.png" holds a count and, for each puzzle, 14 position bytes followed by 37
	 * big-endian characters.
	 */
	private void loadPuzzleData() throws Exception {
		byte[] apPairs;
		DataInputStream dis = openSection("x.png",1);
		dis.readShort();
		puzzleCount = dis.readByte();
		puzzleData = new byte[puzzleCount*14];
		puzzleBoards = new String[puzzleCount];
		for (int i = 0; i < puzzleCount; i++) {
			for (int j = 0; j <= 13; j++) {
				puzzleData[i*14+j] = dis.readByte();
			}
				apPairs = new byte[74];
				dis.readFully(apPairs);
				StringBuffer puzzleBoardBuffer = new StringBuffer();
				for (int j = 0; j < apPairs.length; j += 2) {
					// Two bytes make one character, high byte first; 0x4E and 0x2D give 0x4E2D.
					puzzleBoardBuffer.append((char)(apPairs[j]*256+(apPairs[j+1]&255)));
				}
				puzzleBoards[i] = new String(puzzleBoardBuffer);
		}
		System.gc();
		dis.close();
	}

	/**
	 * Section 0 of "x.png" holds the quiz entries as big-endian text split by '|'. Each entry is
	 * read by startQuiz as prompt%opt0%opt1%opt2%opt3%statIndex.
	 */
	private void loadQuiz() throws Exception {
		byte[] quizBytes;
		DataInputStream dis = openSection("x.png",0);
		dis.readShort();
		quizCount = dis.readByte();
		// Size of the text in bytes, two per character.
		int dSize = dis.readUnsignedByte()*256+dis.readUnsignedByte();
		// One slot more than the entry count, for the last entry that has no '|' after it.
		quizStarts = new short[quizCount+1];
		quizEnds = new short[quizCount+1];
		StringBuffer quizBuffer = new StringBuffer();
		quizBytes = new byte[dSize];
		dis.readFully(quizBytes);
		for (int i = 0; i < dSize; i += 2) {
			quizBuffer.append((char)(quizBytes[i]*256+(quizBytes[i+1]&255)));
		}
		byte num = 0;
		short oldCursor = -1;
		for (short i = 0; i < dSize/2; i++) {
			if (quizBuffer.charAt(i) == '|') {
				// Each '|' closes the entry before it; "ab|cd" gives the ranges 0 to 1 and 3 to 4.
				quizStarts[num] = (short)(oldCursor+1);
				quizEnds[num] = (short)(i-1);
				num++;
				oldCursor = i;
			}
		}
		quizStarts[num] = (short)(oldCursor+1);
		quizEnds[num] = (short)(dSize/2-1);
		quizText = new String(quizBuffer);
		System.gc();
		dis.close();
	}

	/**
	 * Section 3 of "x.png" holds the opcode table, the main scenes with headers, the branch scenes
	 * and the scene text, in that order.
	 */
	private final void loadScenes() throws Exception {
		DataInputStream dis = openSection("x.png",3);

		// Skips the length prefix and two bytes this code does not use.
		dis.readShort();
		dis.readByte();
		dis.readByte();

		opcodeCount = dis.readUnsignedByte()*256+dis.readUnsignedByte();

		opcodes = new byte[opcodeCount];
		opArg1 = new byte[opcodeCount];
		opArg2 = new byte[opcodeCount];

		for (int i = 0; i < opcodeCount; i++) {
			opcodes[i] = dis.readByte();
			opArg1[i] = dis.readByte();
			// Opcodes 0 and 1 carry one argument byte; every other opcode carries two.
			if (opcodes[i] > 1) {
				opArg2[i] = dis.readByte();
			}
		}

		sceneCount = dis.readByte();
		sceneHeaders = new byte[sceneCount][];
		sceneEvents = new short[sceneCount][];
		sceneDone = new boolean[sceneCount];

		for (int i = 0; i < sceneCount; i++) {
			// Each scene starts with its 21 header bytes, then an event count and 16-bit event
			// ids.
			sceneHeaders[i] = new byte[21];
			dis.readFully(sceneHeaders[i]);

			byte numEvents = dis.readByte();
			sceneEvents[i] = new short[numEvents];

			for (int j = 0; j < numEvents; j++) {
				sceneEvents[i][j] = (short)(dis.readUnsignedByte()*256+dis.readUnsignedByte());
			}
		}

		// Read branch scene data
		altSceneCount = dis.readByte();
		altSceneEvents = new short[altSceneCount][];

		for (int i = 0; i < altSceneCount; i++) {
			byte numEvents = dis.readByte();
			altSceneEvents[i] = new short[numEvents];

			for (int j = 0; j < numEvents; j++) {
				altSceneEvents[i][j] = (short)(dis.readUnsignedByte()*256+dis.readUnsignedByte());
			}
		}

		// Read text data
		textCount = dis.readUnsignedByte()*256+dis.readUnsignedByte();
		int textBlobSize = dis.readUnsignedByte()*256+dis.readUnsignedByte();
		int numChars = textBlobSize/2; // 2 bytes per char

		textStarts = new short[textCount+1];
		textEnds = new short[textCount+1];

		StringBuffer textBuffer = new StringBuffer();
		// Text length is rounded down to whole characters.
		byte[] textBytes = new byte[numChars*2];
		dis.readFully(textBytes);

		// Convert bytes to chars (big endian)
		for (int i = 0; i < numChars*2; i += 2) {
			textBuffer.append((char)(textBytes[i]*256+(textBytes[i+1]&0xFF)));
		}

		// Split text at '|' separators
		int num = 0;
		short oldCursor = -1;

		// Same '|' splitting as loadQuiz, giving inclusive ranges for every entry.
		for (short i = 0; i < numChars; i++) {
			if (textBuffer.charAt(i) == '|') {
				textStarts[num] = (short)(oldCursor + 1);
				textEnds[num] = (short)(i - 1);
				num++;
				oldCursor = i;
			}
		}

		// Last segment
		textStarts[num] = (short)(oldCursor + 1);
		textEnds[num] = (short)(numChars - 1);

		textBlob = new String(textBuffer);

		dis.close();
		System.gc();
	}

	/**
	 * A scene can start only when all of its header tests pass: flags, date window, stat ranges,
	 * map location and room action.
	 */
	private final boolean canTriggerScene(byte sceneIndex) throws Exception {
		// required flag states
		for (int j = 2; j <= 4; j++) {
			// A negative byte means no test. Otherwise bits 1 to 6 give the flag and bit 0 the
			// state it must have; 11 requires flag 5 to be true.
			if (sceneHeaders[sceneIndex][j] >= 0) {
				int eventIndex = (sceneHeaders[sceneIndex][j]&0x7e)/2;
				boolean required = (sceneHeaders[sceneIndex][j]&1) == 1;
				if (flags[eventIndex] != required) return false;
			}
		}

		// check chapter/day
		if ((chapter < sceneHeaders[sceneIndex][5] ||
		        (chapter == sceneHeaders[sceneIndex][5] &&
		         day < sceneHeaders[sceneIndex][6])) ||
		        (chapter > sceneHeaders[sceneIndex][7] ||
		         (chapter == sceneHeaders[sceneIndex][7] &&
		          day > sceneHeaders[sceneIndex][8]))) {
			// The date must lie between (byte 5, byte 6) and (byte 7, byte 8) as chapter and day,
			// bounds included.
			return false;
		}

		// check stat conditions (3 conditions at offset 9)
		for (int j = 0; j <= 2; j++) {
			// Each test is a stat index with a minimum and maximum compared with stat/10; index 6
			// with 15 and 100 needs stats[6] from 150 to 1009. Indexes of 13 and more skip this
			// part.
			if (sceneHeaders[sceneIndex][j*3+9] < stats.length) {
				if (stats[sceneHeaders[sceneIndex][j*3+9]]/10 <
				        sceneHeaders[sceneIndex][j*3+9+1]) {
					return false;
				}

				if (stats[sceneHeaders[sceneIndex][j*3+9]]/10 >
				        sceneHeaders[sceneIndex][j*3+9+2]) {
					return false;
				}
			}

			// stat index 20: every affection stat must be in range
			if (sceneHeaders[sceneIndex][j*3+9] == 20) {
				for (int stat = 6; stat <= 11; stat++) {
					if (stats[stat]/10 < sceneHeaders[sceneIndex][j*3+9+1]) {
						return false;
					}
					if (stats[stat]/10 > sceneHeaders[sceneIndex][j*3+9+2]) {
						return false;
					}
				}
			}

			// stat index 30: compares the two bounds with each other
			if (sceneHeaders[sceneIndex][j*3+9] == 30 &&
			        sceneHeaders[sceneIndex][j*3+9+1] < sceneHeaders[sceneIndex][j*3+9+2]) {
				// The test passes only when its minimum is at least its maximum, so it acts as a
				// switch stored in the header.
				return false;
			}
		}

		// required map location
		if (sceneHeaders[sceneIndex][18] < transitionTable.length) {
			// A value of 7 or more means any location; otherwise the player must be on the map
			// with the cursor on that location.
			if (mode != 1) {
				return false;
			}

			if (selection != sceneHeaders[sceneIndex][18]) {
				return false;
			}
		}

		// required room action
		if (sceneHeaders[sceneIndex][19] < actionTable.length) {
			// A value of 8 or more means any room; otherwise only a room action in that category
			// whose code equals byte 20 passes.
			if (!inActionPick) {
				return false;
			}

			if (category != sceneHeaders[sceneIndex][19]) {
				return false;
			}

			if (actionTable[category][visibleOptions[selection]] !=
			        sceneHeaders[sceneIndex][20]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs events from eventPc until one needs the player, a choice or a message, and returns
	 * false leaving eventPc on it. When the list runs out it finishes the scene and returns true.
	 * skipCurrent steps past the event that was being waited on.
	 */
	private final boolean runSceneEvents(boolean skipCurrent) throws Exception {
		short[] events;

		if (skipCurrent) eventPc++;

		if (currentScene < 10000) {
			events = sceneEvents[currentScene];
		} else {
			events = altSceneEvents[currentScene-10000];
		}

		while (eventPc < events.length) {
			short eventId = events[eventPc];

			switch (opcodes[eventId]) {
			case 1: // unlock gallery entry
				unlockedEvents[opArg1[eventId]] = true;
				// Unlocks are saved at once, independent of the game save.
				saveRecord(true);
				break;

			case 2: // set flag
				flags[opArg1[eventId]] = opArg2[eventId] != 0;
				break;

			case 3: // move to a room or map location
				// Inside a room a target below 10 opens another room: opArg1 sets the background
				// and opArg2 the menu. Otherwise the player goes to the map at location opArg2.
				if (returnCategory >= 0 && opArg1[eventId] < 10) {
					mode = 2;
					returnCategory = opArg1[eventId];
					category = opArg2[eventId];
					refreshOptions();
					break;
				}
				mode = 1;
				selection = opArg2[eventId];
				returnCategory = -1;
				break;

			case 4: // change stat
				// The change is opArg2 tens of points and may be negative; -3 takes away 30, and
				// the clamp in handleInput keeps the result in range.
				stats[opArg1[eventId]] += opArg2[eventId]*10;
				break;

			case 6: { // show choices
				currentChoice = textBlob.substring(textStarts[opArg1[eventId]],
				                 textEnds[opArg1[eventId]]+1);

				choiceCount = 0;
				int pos = 0;
				choiceIndex = 0;

				// Count options
				while (currentChoice.indexOf("%",pos) >= 0) {
					pos = currentChoice.indexOf("%",pos)+1;
					choiceCount++;
				}

				return false;
			}

			default: {
				// Opcodes 0, 5 and 7 to 18 are passed over here.
				if (opcodes[eventId] < 19) break;
				// message index from 2 bytes, speaker from the opcode
				int msgIndex = (opArg1[eventId]&0xFF)*256+(opArg2[eventId]&0xFF);
				showMessage(textBlob.substring(textStarts[msgIndex],
				            textEnds[msgIndex]+1), opcodes[eventId]-20);

				return false;
			}
			}
			eventPc++;
		}

		// Mark scene as done
		if (currentScene < 10000) {
			sceneDone[currentScene] = true;
		}
		// Clearing the scene also hides its caption.
		currentScene = -1;
		sceneIndex = -1;
		return true;
	}

	/**
	 * Tests scenes in index order and starts the first that can run. A scene with a picture waits
	 * in mode 5 with eventPc -1; one without runs at once, and if it completes without waiting the
	 * search goes on, so several silent scenes can run in one call.
	 */
	private final void checkScenes() throws Exception {
		byte j;

		if (currentScene >= 0) {
			return;
		}

		// check all scenes
		for (int i = 0,count = sceneCount; i < count; i++) {
			// Scene indexes are passed on as bytes, so they are expected to stay below 128.
			j = (byte)i;
			if (sceneDone[j]) {
				continue;
			}

			if (canTriggerScene(j)) {
				currentScene = j;

				// scene with a picture
				if (sceneHeaders[j][0] != 99) {
					sceneIndex = sceneHeaders[j][0];
					eventPc = -1;
					returnMode = mode;
					mode = 5;
					animStep = 0;
					choiceIndex = 0;
					return;
				} else {
					eventPc = 0;
					if (!runSceneEvents(false)) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Prepares the race: 50 random swaps shuffle the ten faces, both tracks scroll 8 per tick and
	 * both horses start at 0.
	 */
	private void initCardGame() {
		int i;
		for (i = 0; i < 10; i++) {
			cardOrder[i] = i;
			cardUsed[i] = false;
		}

		for (i = 0; i < 50; i++) {
			int a = randomBelow(10);
			int b = randomBelow(10);
			int t = cardOrder[a];
			cardOrder[a] = cardOrder[b];
			cardOrder[b] = t;
		}

		picksMade = 0;
		score = 0;

		for (i = 0; i < 2; i++) {
			cardMoveDelta[i] = 8;
			targetPos[i] = 0;
			currentPos[i] = 0;
			scrollOffset[i] = 0;
		}

		cursorX = 0;
		cursorY = 0;
		playerWon = true;
	}

	/**
	 * Draws a sequence of size values from 0 to 7; repeats are allowed.
	 */
	private void startMemoryGame(int size) {
		int i;
		seqLength = size;
		seqIndex = 0;
		targetSeq = new int[seqLength];
		playerSeq = new int[seqLength];
		for (i = 0; i < seqLength; i++) {
			targetSeq[i] = randomBelow(8);
		}
		startTime = System.currentTimeMillis();
		cursorX = 0;
		cursorY = 0;
	}

	/**
	 * Picks a random entry and splits it at five '%' into question and options; the text after the
	 * fifth '%' must be a stat index. Eleven random swaps with slot 0 mix the answer rows.
	 */
	private void startQuiz() {
		int t = randomBelow(quizCount);
		String s = quizText.substring(quizStarts[t],quizEnds[t]+1);
		for (int i = 0; i <= 4; i++) {
			quizParts[i] = s.substring(0,s.indexOf("%"));
			s = s.substring(s.indexOf("%")+1);
		}
		quizStatIndex = Integer.parseInt(s);
		for (int i = 0; i <= 3; i++) {
			shuffledOptions[i] = i;
		}
		for (int i = 0; i <= 10; i++) {
			int r = randomBelow(4);
			t = shuffledOptions[0];
			shuffledOptions[0] = shuffledOptions[r];
			shuffledOptions[r] = t;
		}
		selection = 0;
		mode = 4;
	}

	/**
	 * Copies a random go problem whose byte 121 equals level, picking again until one does; level
	 * 5 (stored as -1) takes the first one drawn. A level with no problem in the data would never
	 * be found.
	 */
	private void startGo(int level) {
		if (level == 5) level = -1;
		int index;
		for (index = randomBelow(goProblemCount); goProblems[122*(index+1)-1] != level && level >= 0; index = randomBelow(goProblemCount)) {}
		goBoard = new byte[122];
		System.arraycopy(goProblems,index*122,goBoard,0,122);
		cursorX = 0;
		cursorY = 0;
		mode = 6;
	}

	/**
	 * Picks a random puzzle and shuffles the four option values of each blank with eleven swaps
	 * against slot 0.
	 */
	private void initPuzzle() {
		int i,t;
		currentPuzzle = randomBelow(puzzleCount);
		puzzleSlot = 0;
		for (i = 0; i <= 2; i++) {
			for (int j = 0; j <= 3; j++) {
				puzzleChoices[i][j] = j;
			}
		}
		for (i = 0; i <= 2; i++) {
			for (int k = 0; k <= 10; k++) {
				int p = randomBelow(4);
				t = puzzleChoices[i][0];
				puzzleChoices[i][0] = puzzleChoices[i][p];
				puzzleChoices[i][p] = t;
			}
		}
		puzzleChoiceIdx = 0;
		mode = 7;
	}

	/**
	 * Rebuilds visibleOptions for the current category and resets selection. Codes 1, 14, 16, 17
	 * and 18 need the room's affection at 150 or more and code 2 needs 600; code 7 hides once flag
	 * 16 is set; code 8 hides after day 24.
	 */
	private void refreshOptions() {
		int category = this.category;
		int length = actionTable[category].length;
		boolean[] shown = new boolean[length];
		for (int i = 0; i < length; i++) {
			shown[i] = true;
			switch (actionTable[category][i]) {
			case 1:
			case 2:
			case 14:
			case 16:
			case 17:
			case 18: {
				int affection = 0;
				switch (category) {
				case 1:
				case 2:
					affection = stats[5+category];
					break;
				case 3:
				case 4:
				case 5:
					affection = stats[6+category];
					break;
				case 6:
				case 7:
					affection = stats[8];
					break;
				}
				if (actionTable[category][i] != 2 && affection < 150) {
					shown[i] = false;
				}
				if (actionTable[category][i] == 2 && affection < 600) {
					shown[i] = false;
				}
				break;
			}
			case 7:
				if (flags[16]) {
					shown[i] = false;
				}
				break;
			case 8:
				if (day > 24) {
					shown[i] = false;
					break;
				}
				if (flags[20]) {
					// With flag 20, code 8 alternates every six days: days 1 to 6 and 13 to 18
					// show it in category 2, days 7 to 12 and 19 to 24 in category 1.
					shown[i] = 2-(day-1)/6%2 == category;
					break;
				}
				if (category == 2) {
					shown[i] = true;
					break;
				}
				shown[i] = false;
				break;
			}
		}
		int count = length;
		for (int i = 0; i < length; i++) {
			if (!shown[i]) count--;
		}
		visibleOptions = new int[count];
		int n = 0;
		for (int i = 0; i < length; i++) {
			if (shown[i]) {
				visibleOptions[n] = i;
				n++;
			}
		}
		selection = 0;
	}

	/**
	 * Any amount that brings the half-day to 2 or more starts a new day at slot 0; from slot 1,
	 * adding 2 gives the next day at slot 0. Passing the month's last day starts the next chapter
	 * at day 1.
	 */
	private void advanceTime(int hours) {
		timeSlot += hours;
		if (timeSlot >= 2) {
		timeSlot = 0;
		day++;
		if (day > daysPerMonth[chapter]) {
		chapter++;
		day = 1;
		}
		}
	}

	/**
	 * Texts are split into parts at '%'; ending lines hold 8 characters,
	 * message pages hold 18 characters.
	 */

	private int countEndingLines(String s) {
		int pos;
		// Counts 8-character lines, with each '%' starting a new one, e.g. "abcdefghij%xy" has 2 +
		// 1 = 3 lines. An empty piece still counts as one line.
		if ((pos = s.indexOf("%")) >= 0)
			return countEndingLines(s.substring(0,pos))+countEndingLines(s.substring(pos+1));
		return (s.length()-1)/8+1;
	}

	/**
	 * Returns line index of the same split as countEndingLines, or "" past the end.
	 */
	private String endingLineAt(String s, int index) {
		int pos;
		if (index >= countEndingLines(s)) return "";
		// Recurses into the part before the first '%' when the wanted line lies there, otherwise
		// into the rest with the index reduced by that part's line count.
		if ((pos = s.indexOf("%")) > 0) {
			if (countEndingLines(s.substring(0,pos)) > index) return endingLineAt(s.substring(0,pos),index);
			return endingLineAt(s.substring(pos+1),index-countEndingLines(s.substring(0,pos)));
		}
		// The last line of a piece takes whatever is left, which can be shorter than eight.
		if (index == countEndingLines(s)-1) return s.substring(index*8);
		return s.substring(index*8,(index+1)*8);
	}

	/**
	 * Counts pages the same way with 18 characters each; a 40-character piece gives 3 pages.
	 */
	private int countMessagePages(String s) {
		int pos;
		if ((pos = s.indexOf("%")) >= 0) return countMessagePages(s.substring(0,pos))+countMessagePages(s.substring(pos+1));
		return (s.length()-1)/MESSAGE_PAGE_LENGTH+1;
	}

	/**
	 * Returns screen page of the split made by countMessagePages; messagePage walks these from 0
	 * to messagePageCount - 1.
	 */
	private String messagePageAt(String s, int page) {
		int pos;
			if (page >= countMessagePages(s)) return "";
			if ((pos = s.indexOf("%")) > 0) {
				if (countMessagePages(s.substring(0,pos)) > page)
					return messagePageAt(s.substring(0,pos),page);
				return messagePageAt(s.substring(pos+1),page-countMessagePages(s.substring(0,pos)));
			}
			if (page == countMessagePages(s)-1) 
				return s.substring(page*9*2);
			// 9*2 must stay equal to MESSAGE_PAGE_LENGTH, or pages and page count disagree.
			return s.substring(page*9*2,(page+1)*9*2);
	}

	/**
	 * Opens the message box at page 0 without changing mode, so the message is drawn over the
	 * current screen. An imageIndex of 0 or more adds that name and a full-width colon; the page
	 * count includes that prefix.
	 */
	private final void showMessage(String message, int imageIndex) {
		inText = true;
		messagePage = 0;
		if (imageIndex >= 0) {
			message = new StringBuffer(message).insert(0,"\uff1a").insert(0,characterNames[imageIndex]).toString();
		}
		messagePageCount = countMessagePages(message);
		currentText = message;
	}

	/**
	 * The month is chapter + 7 taken back into 1 to 12, so chapter 0 is month 7 and chapter 6 is
	 * month 1. Days 10, 20 and 30 use fixed pairs; day 15 uses characters 11 and 5 of the day
	 * string.
	 */
	private String dateLabel() {
		int m = chapter+7;
		if (m > 12) m -= 12;
		String t = calendarNames[0].charAt(m-1)+calendarNames[2];
		if (day == 10) {
			t += calendarNames[1].charAt(10);
			t += calendarNames[1].charAt(0);
		} else if (day == 20) {
			t += calendarNames[1].charAt(2);
			t += calendarNames[1].charAt(0);
		} else if (day == 30) {
			t += calendarNames[1].charAt(3);
			t += calendarNames[1].charAt(0);
		} else {
			t += calendarNames[1].charAt(10+day/10);
			if (day%10 > 0) {
			t += calendarNames[1].charAt(day%10);
			}
		}
		return t;
	}

	/**
	 * Draws the background and panel for the current mode, then any open choice, the message box
	 * and, on top, the pause menu.
	 */
	private void drawScene(Graphics g) throws Exception {
		switch (mode) {
		case 1:
			drawMap(g);
			if (inSaveMenu) break;
			if (currentScene < 0) drawDateBox(g);
			if (sceneIndex >= 0) drawEventImage(g);
			break;
		case 2:
			drawRoom(g);
			if (inSaveMenu) break;
			if (currentScene < 0 && !inText) {
				drawActionMenu(g);
				drawDateBox(g);
			}
			if (sceneIndex >= 0) drawEventImage(g);
			break;
		case 3:
			drawRoom(g);
			if (inSaveMenu || inText) break;
			drawStatBars(g);
			break;
		case 4:
			drawRoom(g);
			if (inSaveMenu || inText) break;
			drawDialogBox(g);
			break;
		case 5:
			if (returnCategory == -1) {
				drawMap(g);
			} else {
				drawRoom(g);
			}
			if (inSaveMenu || animStep < 0) break;
			drawEventImage(g);
			break;
		case 6:
			drawRoom(g);
			if (inSaveMenu || inText) break;
			drawGoBoard(g);
			break;
		case 7:
			drawRoom(g);
			if (inSaveMenu || inText) break;
			drawPuzzle(g);
			break;
		case 12:
			if (inText) {
				drawRoom(g);
				break;
			}
			drawCardGame(g);
			break;
		case 13:
			drawRoom(g);
			if (inSaveMenu || inText) break;
			drawCountdown(g);
			break;
		case 14:
			drawRoom(g);
			drawMedicine(g);
			break;
		case 20:
			drawMap(g);
			drawEnding(g);
			break;
		}
		if (!inSaveMenu) {
			// A scene waiting on a choice event shows the choice box on any screen.
			if (currentScene >= 0 && currentScene < 10000 && opcodes[sceneEvents[currentScene][eventPc]] == 6) {
				drawChoiceBox(g);
			}
			if (currentScene >= 10000 && opcodes[altSceneEvents[currentScene-10000][eventPc]] == 6) {
				drawChoiceBox(g);
			}
			if (inText) {
				drawMessage(g);
			}
		}
		if (inSaveMenu) {
			drawSaveMenu(g);
		}
	}

	/**
	 * d selects the direction: 0 up, 1 left, 2 right, 3 down. p flips the shape so one set of
	 * lines draws both directions on each axis, with outline, fill and centre colours.
	 */
	private void drawArrow(Graphics g, int x, int y, int d) {
		int p = d <= 1 ? 1 : -1;
		if (d != 0 && d != 3) {
			// pointing left or right
			g.setColor(0xC1AA86);
			g.drawLine(x,y,x+4*p,y-4);
			g.drawLine(x+6*p,y-4,x+4*p,y-4);
			g.drawLine(x,y,x+4*p,y+4);
			g.drawLine(x+6*p,y+4,x+4*p,y+4);
			g.drawLine(x+6*p,y-4,x+6*p,y+4);
			g.setColor(0xF7EBDA);
			g.drawLine(x+p,y,x+4*p,y-3);
			g.drawLine(x+p,y,x+4*p,y+3);
			g.drawLine(x+5*p,y-3,x+5*p,y+3);
			g.setColor(0x9F845C);
			g.drawLine(x+2*p,y,x+2*p,y);
			g.drawLine(x+3*p,y-1,x+3*p,y+1);
			g.drawLine(x+4*p,y-2,x+4*p,y+2);
			return;
		}

		// pointing up or down
		g.setColor(0xC1AA86);
		g.drawLine(x,y,x-4,y+4*p);
		g.drawLine(x-4,y+6*p,x-4,y+4*p);
		g.drawLine(x,y,x+4,y+4*p);
		g.drawLine(x+4,y+6*p,x+4,y+4*p);
		g.drawLine(x-4,y+6*p,x+4,y+6*p);
		g.setColor(0xF7EBDA);
		g.drawLine(x,y+p,x-3,y+4*p);
		g.drawLine(x,y+p,x+3,y+4*p);
		g.drawLine(x-3,y+5*p,x+3,y+5*p);
		g.setColor(0x9F845C);
		g.drawLine(x,y+2*p,x,y+2*p);
		g.drawLine(x-1,y+3*p,x+1,y+3*p);
		g.drawLine(x-2,y+4*p,x+2,y+4*p);
	}

	/**
	 * Fills a box and frames it by theme: 0 a plain frame with corner ticks, -1 a rounded
	 * highlight bar, 1 a frame with scroll ends at every corner, any other value one with two
	 * corners. focus adds a shadow on the right and bottom edges.
	 */
	private void drawPanel(Graphics g, int x1, int y1, int x2, int y2, int theme, boolean focus) {
		int bCol1,bCol2,hCol1,hCol2,iCol1;
		bCol1 = 0x9F845C;
		bCol2 = 0xF7EBDA;
		hCol1 = 0xC1AA86;
		hCol2 = 0xD9CAB4;
		iCol1 = 0xADA498;

		g.setColor(bCol2);
		g.fillRect(x1+1,y1+1,x2-x1+1-2,y2-y1+1-2);

		if (theme == 0) {
			// Common style panel
			g.setColor(bCol1);
			g.drawRect(x1,y1,x2-x1,y2-y1);
			g.setColor(hCol2);
			g.drawRect(x1+2,y1+2,x2-x1+1-5,y2-y1+1-5);
			g.setColor(hCol1);
			g.drawLine(x1+2,y1+2,x1+2+5,y1+2);
			g.drawLine(x1+2,y1+2,x1+2,y1+2+5);
			g.drawLine(x1+2+2,y1+2+1,x1+2+1,y1+2+2);
			g.drawLine(x2-2,y2-2,x2-2-5,y2-2);
			g.drawLine(x2-2,y2-2,x2-2,y2-2-5);
			g.drawLine(x2-2-2,y2-2-1,x2-2-1,y2-2-2);

			if (focus) {
				g.setColor(iCol1);
				g.drawLine(x2+1,y1+1,x2+1,y2+1);
				g.drawLine(x1+1,y2+1,x2+1,y2+1);
			}

		} else if (theme == -1) {
			// Highlight theme
			hCol1 = 0xE7D3B3;
			g.setColor(hCol1);
			g.fillRect(x1+1,y1+1,x2-x1+1-2,y2-y1+1-2);
			g.setColor(bCol1);
			g.drawLine(x1+2,y1,x1,y1+2);  // Top-left
			g.drawLine(x1+2,y2,x1,y2-2);  // Bottom-left
			g.drawLine(x2-2,y1,x2,y1+2);  // Top-right
			g.drawLine(x2-2,y2,x2,y2-2);  // Bottom-right
			g.drawLine(x1+2,y1,x2-2,y1);  // Top edge
			g.drawLine(x1+2,y2,x2-2,y2);  // Bottom edge
			g.drawLine(x1,y1+2,x1,y2-2);  // Left edge
			g.drawLine(x2,y1+2,x2,y2-2);  // Right edge
			g.setColor(hCol2);
			g.drawLine(x1+2,y1+1,x2-2,y1+1);
			g.drawLine(x1+2,y2-1,x2-2,y2-1);
			g.drawLine(x1+1,y1+2,x1+1,y2-2);
			g.drawLine(x2-1,y1+2,x2-1,y2-2);

		} else {
			g.setColor(bCol1);
			g.drawLine(x1,y1,x1,y1+4);
			g.drawLine(x1+4,y1+4,x1,y1+4);
			g.drawLine(x1+4,y1+4,x1+4,y1+2);
			g.drawLine(x1,y1,x2-6,y1);
			g.drawLine(x1+2,y1+2,x2-6,y1+2);
			g.drawLine(x1+1,y1+5,x1+1,y2-5);
			g.drawLine(x1+3,y1+5,x1+3,y2-5);
			g.drawLine(x2,y2,x2,y2-4);
			g.drawLine(x2-4,y2-4,x2,y2-4);
			g.drawLine(x2-4,y2-4,x2-4,y2-2);
			g.drawLine(x2,y2,x1+6,y2);
			g.drawLine(x2-2,y2-2,x1+6,y2-2);
			g.drawLine(x2-1,y2-5,x2-1,y1+5);
			g.drawLine(x2-3,y2-5,x2-3,y1+5);

			if (theme == 1) {
				g.drawLine(x2,y1,x2,y1+4);
				g.drawLine(x2-4,y1+4,x2,y1+4);
				g.drawLine(x2-4,y1+4,x2-4,y1+2);
				g.drawLine(x2,y1,x1+6,y1);
				g.drawLine(x2-2,y1+2,x1+6,y1+2);
				g.drawLine(x2-1,y1+5,x2-1,y2-5);
				g.drawLine(x2-3,y1+5,x2-3,y2-5);
				g.drawLine(x1,y2,x1,y2-4);
				g.drawLine(x1+4,y2-4,x1,y2-4);
				g.drawLine(x1+4,y2-4,x1+4,y2-2);
				g.drawLine(x1,y2,x2-6,y2);
				g.drawLine(x1+2,y2-2,x2-6,y2-2);
				g.drawLine(x1+1,y2-5,x1+1,y1+5);
				g.drawLine(x1+3,y2-5,x1+3,y1+5);

				if (focus) {
					g.setColor(iCol1);
					g.drawLine(x2+1,y1+2,x2+1,y1+5);
					g.drawLine(x2,y1+5,x2,y2-5);
					g.drawLine(x2+1,y2+1,x2+1,y2-5);
					g.drawLine(x2+1,y2+1,x1+1,y2+1);
				}

			} else {
				g.drawLine(x1,y1,x2-1,y1);
				g.drawLine(x1+2,y1+2,x2-3,y1+2);
				g.drawLine(x1+1,y2,x1+1,y1+6);
				g.drawLine(x1+3,y2-2,x1+3,y1+6);
				g.drawLine(x2,y2,x1+1,y2);
				g.drawLine(x2-2,y2-2,x1+3,y2-2);
				g.drawLine(x2-1,y1,x2-1,y2-6);
				g.drawLine(x2-3,y1+2,x2-3,y2-6);

				if (focus) {
					g.setColor(iCol1);
					g.drawLine(x2,y1+1,x2,y2-5);
					g.drawLine(x2+1,y2+1,x2+1,y2-5);
					g.drawLine(x2+1,y2+1,x1+2,y2+1);
				}
			}
		}
	}

	/**
	 * Draws the text four times one pixel off in the light colour and once in the dark colour on
	 * top; y is the centre line, six pixels below the top.
	 */
	private void drawOutlinedText(Graphics g, String t, int x, int y, int cDark, int cLight) {
		g.setColor(cLight);
		g.drawString(t,x-1,y-6,Graphics.HCENTER|Graphics.TOP);
		g.drawString(t,x+1,y-6,Graphics.HCENTER|Graphics.TOP);
		g.drawString(t,x,y-6-1,Graphics.HCENTER|Graphics.TOP);
		g.drawString(t,x,y-6+1,Graphics.HCENTER|Graphics.TOP);
		g.setColor(cDark);
		g.drawString(t,x,y-6,Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Draws both tracks, the moving horses, the ten cards, the cursor and the result panel. The
	 * scroll offsets are brought back into 0 to 99 here on every paint.
	 */
	private void drawCardGame(Graphics g) throws Exception {
		int i,p,q;
		int yOffset[] = {
			0,
			90,
		};
		// Adding 100 before the remainder keeps offsets that went down by up to 100 from becoming
		// negative.
		scrollOffset[0] += 100;
		scrollOffset[1] += 100;
		scrollOffset[0] = scrollOffset[0]%100;
		scrollOffset[1] = scrollOffset[1]%100;

		g.setColor(0xB34C00);
		g.fillRect(0,38,SCREEN_WIDTH,52);
		g.setColor(0xFFCC00);
		g.fillRect(1,39,SCREEN_WIDTH-2,50);

		// Draw the two race tracks
		for (i = 0; i <= 1; i++) {
		g.setColor(0x99C7E2);
		g.fillRect(0,0+yOffset[i],SCREEN_WIDTH,8);
		g.setColor(0xAACFE5);
		g.fillRect(0,8+yOffset[i],SCREEN_WIDTH,12);
		g.setColor(0xB0D3E8);
		g.fillRect(0,20+yOffset[i],SCREEN_WIDTH,9);
		g.setColor(0xF1CC96);
		g.fillRect(0,29+yOffset[i],SCREEN_WIDTH,8);
		g.setColor(0xE1B77E);
		g.fillRect(0,31+yOffset[i],SCREEN_WIDTH,3);
		g.fillRect(0,35+yOffset[i],SCREEN_WIDTH,2);

		g.setColor(0xBC945A);
		g.drawLine(0,37+yOffset[i],SCREEN_WIDTH,37+yOffset[i]);

		// The scenery is drawn at -100, 0 and +100 so the 100-pixel pattern wraps without a gap.
		for (q = -1; q <= 1; q++) {
		for (p = 0; p < raceScenery.length/3; p++) {
		figureSheet.drawFrame(g,19+raceScenery[p*3],0,raceScenery[p*3+1]+scrollOffset[i]+q*100,raceScenery[p*3+2]+yOffset[i]);
		}
		}
		// Horse frames are i*4 plus tick%4, four animation frames per horse.
		if (targetPos[i] != -1) figureSheet.drawFrame(g,(int)(i*4+tick%4),0,44+currentPos[i],yOffset[i]+10);
	}
		// Show cards
		for (i = 0; i <= 9; i++) {
			int x = i%5*25+2;
			int y = i/5*24+40;
			g.setColor(0x776655);
			g.drawLine(x+1,y,x+22,y);
			g.drawLine(x+1,y+23,x+22,y+23);
			g.drawLine(x,y+1,x,y+22);
			g.drawLine(x+23,y+1,x+23,y+22);
			g.setColor(0xF7EBDA);
			g.fillRect(x+1,y+1,22,22);
			g.setColor(0xC1AA86);
			g.drawRect(x+2,y+2,19,19);
			g.drawLine(x+1,y+1,x+1,y+1);
			g.drawLine(x+22,y+1,x+22,y+1);
			g.drawLine(x+1,y+22,x+1,y+22);
			g.drawLine(x+22,y+22,x+22,y+22);

			// A face-down card uses frame 8 and a turned card uses frame 9 plus its face.
			int fw = figureSheet.getFrameWidth(cardUsed[i] ? (cardOrder[i]+9) : 8);
			int fh = figureSheet.getFrameHeight(cardUsed[i] ? (cardOrder[i]+9) : 8);
			figureSheet.drawFrame(g,cardUsed[i] ? (cardOrder[i]+9) : 8,0,x+12-fw/2,y+12-fh/2);
		}

		// Draw cursor
		if (picksMade != 4 && targetPos[0] == currentPos[0] && targetPos[1] == currentPos[1]) {
			g.setColor(0xCC0000);
			g.drawRect(cursorX*25+4,cursorY*24+42,19,19);
			g.drawRect(cursorX*25+4+1,cursorY*24+42+1,17,17);
		}

		// Draw result if finished
		if (picksMade == 4) {
			drawPanel(g,24,54,104,74,0,true);
			g.setColor(0x9F845C);
			g.drawString(playerWon?"\u8d3e\u5b9d\u7389\u83b7\u80dc":"\u53f2\u6e58\u4e91\u83b7\u80dc",64,58,Graphics.HCENTER|Graphics.TOP);
		}
	}

	/**
	 * Draws the map with a marker and the location name; the name is brighter for the enterable
	 * locations 0 to 3 and while a scene runs.
	 */
	private void drawMap(Graphics g) throws Exception {
		// Map background
		iconSheet.drawFrame(g,0,0,0,0);

		// Ending screen shows only the background
		if (mode == 20) return;

		// Location marker
		iconSheet.drawFrame(g,1,0,mapPositions[selection*2]-3,mapPositions[selection*2+1]);

		// Location name
		int colorA = 0x999999;
		int colorB = 0x990000;
		if (selection <= 3) {
			colorA = 0xFFFFFF;
			colorB = 0xFF0000;
		}

		if (currentScene >= 0) {
			colorA = 0xFFFFFF;
			colorB = 0xFF0000;
		}

		drawOutlinedText(g,houseNames[selection],mapPositions[selection*2],mapPositions[selection*2+1]-3-6,colorB,colorA);
	}

	/**
	 * Wraps the prompt in lines of nine characters and lists the options below it, centring the
	 * panel. A 12-character prompt with two options gives a 2-line prompt, a panel of 84 pixels
	 * and a top at 22.
	 */
	private void drawChoiceBox(Graphics g) {
		int i,h,y;
		String s = currentChoice+"%";
		String split[] = new String[choiceCount+1];
		for (i = 0; i <= choiceCount; i++) {
			split[i] = s.substring(0,s.indexOf("%"));
			s = s.substring(s.indexOf("%")+1);
		}
		int lineCount = (split[0].length()-1)/9+1;
		h = 16*choiceCount+lineCount*14+10;
		int panelHeight = h+14;
		y = (SCREEN_HEIGHT-panelHeight)/2;
		drawPanel(g,3,y,124,y+panelHeight-1,0,true);
		g.setColor(0x9F845C);
		for (i = 0; i < lineCount; i++) {
			g.drawString(i==lineCount-1 ? split[0].substring(i*9) : split[0].substring(i*9,(i+1)*9),10,y+7+14*i,Graphics.LEFT|Graphics.TOP);
		}

		for (i = 0; i < choiceCount; i++) {
			g.drawString(split[i+1],15,y+i*16+lineCount*14+12,Graphics.LEFT|Graphics.TOP);
		}

		// The highlight bar is drawn under the chosen option and its text is drawn again in red.
		drawPanel(g,10,y+choiceIndex*16+lineCount*14+12-3,117,y+choiceIndex*16+lineCount*14+12+12+2,-1,false);
		g.setColor(0xCC0000);
		g.drawString(split[choiceIndex+1],15,y+choiceIndex*16+lineCount*14+12,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Same layout as the choice box with four fixed answer rows, drawn in shuffled order.
	 */
	private void drawDialogBox(Graphics g) {
		int i,h,y;
		int lineCount = (quizParts[0].length()-1)/9+1;
		h = 64+lineCount*14+10;
		int panelHeight = h+14;

		y = (SCREEN_HEIGHT-panelHeight)/2;
		drawPanel(g,3,y,124,y+panelHeight-1,0,true);
		g.setColor(0x9F845C);
		for (i = 0; i < lineCount; i++) {
			g.drawString(i==lineCount-1 ? quizParts[0].substring(i*9) : quizParts[0].substring(i*9,(i+1)*9),10,y+7+14*i,Graphics.LEFT|Graphics.TOP);
		}

		for (i = 0; i <= 3; i++) {
			g.drawString(quizParts[shuffledOptions[i]+1],15,y+i*16+lineCount*14+12,Graphics.LEFT|Graphics.TOP);
		}

		drawPanel(g,10,y+selection*16+lineCount*14+12-3,117,y+selection*16+lineCount*14+12+12+2,-1,false);
		g.setColor(0xCC0000);
		g.drawString(quizParts[shuffledOptions[selection]+1],15,y+selection*16+lineCount*14+12,Graphics.LEFT|Graphics.TOP);

	}

	/**
	 * Draws the room background and the figure for the category: 1 to 3 use frames 0 to 2, 4 and 5
	 * use frames 4 and 5, and 6 and 7 use frame 3.
	 */
	private void drawRoom(Graphics g) throws Exception {
		backgroundSheet.drawFrame(g,returnCategory,0,0,0);
		// The quiz and go screens cover the figure, so it is drawn only while a message is open
		// there.
		if (!inText && (mode == 6 || mode == 4)) return;
		if (inSaveMenu) return;
		int figure = -1;
		switch (category) {
		case 1:
		case 2:
		case 3:
			figure = category-1;
			break;
		case 4:
		case 5:
			figure = category;
			break;
		case 6:
		case 7:
			figure = 3;
			break;
		}
		if (figure >= 0) {
			characterSheet.drawFrame(g,figure,0,0,SCREEN_HEIGHT-characterSheet.getFrameHeight(figure));
		}
	}

	private void drawDateBox(Graphics g) {
		drawPanel(g,1,1,57,21,0,true);
		g.setColor(0x9F845C);
		g.drawString(dateLabel(),5,5,Graphics.LEFT|Graphics.TOP);
	}

	private void drawActionMenu(Graphics g) {
		int i;
		// The panel grows 15 pixels per visible entry.
		drawPanel(g,68,1,127,15*visibleOptions.length+10+1+1,2,false);

		// Iterate through options
		for (i = 0; i < visibleOptions.length; i++) {
			g.setColor(0x9F845C);
			g.drawString(actionNames[actionTable[category][visibleOptions[i]]],98,15*i+5+3,Graphics.HCENTER|Graphics.TOP);
		}

		// Selected option text
		g.setColor(0xCC0000);
		g.drawString(actionNames[actionTable[category][visibleOptions[selection]]],98,15*selection+5+3,Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Shows the sequence in two centred rows, the first with seqLength/2 icons, and the seconds
	 * left. With 5 icons the first row has 2 icons 13 pixels apart, 53 wide, starting at x 37.
	 */
	private void drawCountdown(Graphics g) {
		int x;
		int i;
		int space;
		int half = seqLength/2;

		space = 17-half*2;
		x = (SCREEN_WIDTH-(20+space)*half+space)/2;
		drawPanel(g,0,24,127,103,0,true);
		for (i = 0; i < half; i++) {
			g.setColor(0xF7EBDA);
			g.fillRect(x+i*(20+space),34,20,20);
			g.setColor(0x776655);
			g.drawRect(x+i*(20+space),34,19,19);
			g.setColor(0xC1AA86);
			g.drawRect(x+i*(20+space)+2,36,15,15);
			figureSheet.drawFrame(g,22+targetSeq[i],0,x+i*(20+space)+(10-figureSheet.getFrameWidth(22+targetSeq[i])/2),34+(10-figureSheet.getFrameHeight(22+targetSeq[i])/2));
		}

		space = 17-(seqLength-half)*2;
		x = (SCREEN_WIDTH-(20+space)*(seqLength-half)+space)/2;
		for (i = half; i < seqLength; i++) {
			g.setColor(0xF7EBDA);
			g.fillRect(x+(i-half)*(20+space),59,20,20);
			g.setColor(0x776655);
			g.drawRect(x+(i-half)*(20+space),59,19,19);
			g.setColor(0xC1AA86);
			g.drawRect(x+(i-half)*(20+space)+2,61,15,15);
			figureSheet.drawFrame(g,22+targetSeq[i],0,x+(i-half)*(20+space)+(10-figureSheet.getFrameWidth(22+targetSeq[i])/2),59+(10-figureSheet.getFrameHeight(22+targetSeq[i])/2));
		}

		g.setColor(0x9F845C);
		g.drawString("\u8fd8\u5269",54,97,Graphics.RIGHT|Graphics.BOTTOM);
		g.drawString("\u79d2",74,97,Graphics.LEFT|Graphics.BOTTOM);
		g.setColor(0xCC0000);
		g.drawString(String.valueOf((int)(10L-(System.currentTimeMillis()-startTime)/1000L)),64,97,Graphics.HCENTER|Graphics.BOTTOM);

	}

	/**
	 * Shows the picks made so far in the sequence layout, a marker on the next slot, and all eight
	 * choices in a grid of four by two with the cursor in red.
	 */
	private void drawMedicine(Graphics g) {
		int x;
		int i;
		int half = seqLength/2;
		drawPanel(g,0,0,127,127,0,true);

		int space;

		space = 17-half*2;
		x = (SCREEN_WIDTH-(20+space)*half+space)/2;
		for (i = 0; i < half; i++) {
			g.setColor(0xF7EBDA);
			g.fillRect(x+i*(20+space),5,20,20);
			g.setColor(0x776655);
			g.drawRect(x+i*(20+space),5,19,19);
			g.setColor(0xC1AA86);
			g.drawRect(x+i*(20+space)+2,7,15,15);
			if (i < seqIndex) {
				figureSheet.drawFrame(g,22+playerSeq[i],0,x+i*(20+space)+(10-figureSheet.getFrameWidth(22+playerSeq[i])/2),5+(10-figureSheet.getFrameHeight(22+playerSeq[i])/2));
			} else if (i == seqIndex) {
				figureSheet.drawFrame(g,30,0,x+i*(20+space)+(10-figureSheet.getFrameWidth(30)/2),5+(10-figureSheet.getFrameHeight(30)/2));
			}
		}

		space = 17-(seqLength-half)*2;
		x = (SCREEN_WIDTH-(20+space)*(seqLength-half)+space)/2;
		for (i = half; i < seqLength; i++) {
			g.setColor(0xF7EBDA);
			g.fillRect(x+(i-half)*(20+space),30,20,20);
			g.setColor(0x776655);
			g.drawRect(x+(i-half)*(20+space),30,19,19);
			g.setColor(0xC1AA86);
			g.drawRect(x+(i-half)*(20+space)+2,32,15,15);
			if (i < seqIndex) {
				figureSheet.drawFrame(g,22+playerSeq[i],0,x+(i-half)*(20+space)+(10-figureSheet.getFrameWidth(22+playerSeq[i])/2),30+(10-figureSheet.getFrameHeight(22+playerSeq[i])/2));
			} else if (i == seqIndex) {
				figureSheet.drawFrame(g,30,0,x+(i-half)*(20+space)+(10-figureSheet.getFrameWidth(30)/2),30+(10-figureSheet.getFrameHeight(30)/2));
			}
		}
		// The grid margin reuses the spacing of the second sequence row; 4 icons give 13 and a
		// margin of 12.
		space = (12+space)/2;
		for (i = 0; i < 8; i++) {
			g.setColor(0xF7EBDA);
			g.fillRect(space+i%4*29,SCREEN_HEIGHT-1-(2-i/4)*24,20,20);
			g.setColor(0x776655);
			g.drawRect(space+i%4*29,SCREEN_HEIGHT-1-(2-i/4)*24,20-1,20-1);
			g.setColor(0xC1AA86);
			g.drawRect(space+i%4*29+2,SCREEN_HEIGHT-1-(2-i/4)*24+2,15,15);
			if (cursorX == i) {
			g.setColor(0xCC0000);
			g.drawRect(space+i%4*29+2,SCREEN_HEIGHT-1-(2-i/4)*24+2,15,15);
			g.drawRect(space+i%4*29+3,SCREEN_HEIGHT-1-(2-i/4)*24+3,13,13);
			}
			figureSheet.drawFrame(g,22+i,0,space+i%4*29+(10-figureSheet.getFrameWidth(22+i)/2),SCREEN_HEIGHT-1-(2-i/4)*24+(10-figureSheet.getFrameHeight(22+i)/2));
		}

		g.setColor(0x9F845C);
		g.drawString("\u8bf7\u9009\u62e9\u5408\u9002\u7684\u836f",64,60,Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Page 0 shows four attribute bars, 80 pixels at 1000, and an energy bar, 50 pixels at 1000.
	 * Page 1 shows ten hearts per stat for stats 6 and 7, one full heart per 100 points.
	 */
	private void drawStatBars(Graphics g) {
		int i;
		if (statusPage == 0) {
			drawPanel(g,4,4,123,123,0,true);
			iconSheet.drawFrame(g,9,0,14,14);

			for (i = 0; i < 4; i++) {
				g.setColor(0x9F845C);
				g.drawString(statNames[i],9,54+i*16,Graphics.LEFT|Graphics.TOP);
				g.drawRect(34,54+i*16+3,81,7);
				g.setColor(0xCC0000);
				g.fillRect(35,54+i*16+4,stats[i]*2/25,6);
			}

			g.setColor(0x9F845C);
			int eIdx;
			if (stats[5] > 800) {
				eIdx = 0;
			} else if (stats[5] > 500) {
				eIdx = 1;
			} else if (stats[5] > 200) {
				eIdx = 2;
			} else {
				eIdx = 3;
			}

			g.drawString(energyLabels[eIdx],84,19,Graphics.HCENTER|Graphics.TOP);
			g.drawRect(61,37,51,7);
			g.setColor(0xCC0000);
			g.fillRect(62,38,stats[5]/20,6);
			return;
		}

		// affection of the two girls as rows of hearts
		drawPanel(g,9,14,118,113,0,true);
		iconSheet.drawFrame(g,10,0,17,25);
		iconSheet.drawFrame(g,11,0,81,71);
		for (i = 0; i <= 9; i++) {
			iconSheet.drawFrame(g,7,0,53+i%5*12,28+i/5*12);
			iconSheet.drawFrame(g,7,0,16+i%5*12,77+i/5*12);
		}
		for (i = 0; i < stats[6]/100; i++) {
			iconSheet.drawFrame(g,8,0,53+i%5*12,28+i/5*12);
		}
		int f;
		// A partial heart is clipped to a width of the remainder in eleventh parts; 650 gives six
		// full hearts and a seventh 5 pixels wide.
		if ((f = stats[6]%100*11/100) > 0) {
			g.setClip(53+stats[6]/100%5*12,28+stats[6]/100/5*12,f,12);
			iconSheet.drawFrame(g,8,0,53+stats[6]/100%5*12,28+stats[6]/100/5*12);
			g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
		}
		for (i = 0; i < stats[7]/100; i++) {
			iconSheet.drawFrame(g,8,0,16+i%5*12,77+i/5*12);
		}
		if ((f = stats[7]%100*11/100) > 0) {
			g.setClip(16+stats[7]/100%5*12,77+stats[7]/100/5*12,f,12);
			iconSheet.drawFrame(g,8,0,16+stats[7]/100%5*12,77+stats[7]/100/5*12);
			g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
		}
	}

	/**
	 * Draws the event picture and caption, uncovered 4 pixels per animStep up to 80, with scroll
	 * ends at the top and at the moving lower edge.
	 */
	private void drawEventImage(Graphics g) throws Exception {
		if (sceneIndex == -1) {
			return;
		}
		// Clip effect
		if (animStep < 20) {
			g.setClip(6,13,116,animStep*4);
		}

		// Image area
		g.setColor(0xF7EBDA);
		g.fillRect(6,13,116,80);

		g.setColor(0x9F845C);
		g.drawLine(6,13,6,92);
		g.drawLine(121,13,121,92);

		g.setColor(0xFCF4E8);
		g.drawLine(7,13,7,92);
		g.setColor(0xBBA37F);
		g.drawLine(120,13,120,92);

		String t = textBlob.substring(textStarts[sceneIndex],textEnds[sceneIndex]+1);

		g.setColor(0x9F845C);
		g.drawRect(14,16,101,61);
		eventSheet.drawFrame(g,sceneIndex,0,15,17);
		g.setColor(0xCC0000);
		g.drawString(t,64,79,Graphics.HCENTER|Graphics.TOP);

		if (animStep < 20) g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

		iconSheet.drawFrame(g,2,0,0,2);
		iconSheet.drawFrame(g,2,0,0,animStep < 20 ? animStep*4+13 : 93);
	}

	/**
	 * Draws the grid, the four star points, the caption and the stones, with a pulsing corner
	 * cursor. Cells of value 0 and 3 look the same, so the answer point cannot be seen.
	 */
	private void drawGoBoard(Graphics g) throws Exception {
		final int TILE_WIDTH = 9;
		final int BOARD_WIDTH = 12;

		int i;
		drawPanel(g,3,3,125,125,0,true);

		// Grid lines
		g.setColor(0x000000);
		for (i = 0; i <= 11; i++) g.drawLine(13+i*TILE_WIDTH,12,13+i*TILE_WIDTH,97);
		g.drawLine(12,12,12,98);
		for (i = 0; i <= 9; i++) g.drawLine(13,16+i*TILE_WIDTH,116,16+i*TILE_WIDTH);
		g.drawLine(13,98,116,98);

		g.drawRect(39,15,2,2);
		g.drawRect(93,15,2,2);
		g.drawRect(39,69,2,2);
		g.drawRect(93,69,2,2);

		g.setColor(0x9F845C);
		g.drawString(goPrompts[goBoard[120]]+goPrompts[4],13,105,Graphics.LEFT|Graphics.TOP);
		for (i = 0; i <= 9; i++) {
			for (int j = 0; j <= 11; j++) {
				int type = goBoard[i*BOARD_WIDTH+j];
				int ox = 13+j*TILE_WIDTH;
				int oy = 16+i*TILE_WIDTH;
				if (type == 1) {
					iconSheet.drawFrame(g,4,0,ox-3,oy-3);
				}
				if (type == 2) {
					iconSheet.drawFrame(g,5,0,ox-3,oy-3);
				}
				if (!(cursorX == j && cursorY == i)) continue;
				g.setColor(0xCC0000);
				int q = (int)(tick/3%2)+2;
				int l = 3;
				g.drawLine(ox-q,oy-q,ox-q-l,oy-q);
				g.drawLine(ox-q,oy-q,ox-q,oy-q-l);
				g.drawLine(ox+q,oy-q,ox+q,oy-q-l);
				g.drawLine(ox+q,oy-q,ox+q+l,oy-q);
				g.drawLine(ox+q,oy+q,ox+q+l,oy+q);
				g.drawLine(ox+q,oy+q,ox+q,oy+q+l);
				g.drawLine(ox-q,oy+q,ox-q,oy+q+l);
				g.drawLine(ox-q,oy+q,ox-q-l,oy+q);

			}
		}
	}

	/**
	 * Lays out four lines of seven characters, 0 and 1 across and 2 and 3 down, from their start
	 * positions, skipping cells that hold U+3002. A character drawn at a blank position is copied
	 * into puzzleSolution, so the answers come from the board text itself.
	 */
	private void drawPuzzle(Graphics g) {
		drawPanel(g,0,0,SCREEN_WIDTH-1,SCREEN_HEIGHT-1,0,false);
		int i,j;
		for (j = 0; j <= 3; j++) {
			for (i = 0; i <= 6; i++) {
				if (puzzleBoards[currentPuzzle].charAt(j*7+i) == '\u3002') continue;
				int x = puzzleData[j*2+14*currentPuzzle];
				int y = puzzleData[j*2+1+14*currentPuzzle];
				if (j < 2) {
					x += i;
				} else {
					y += i;
				}
				int k;
				for (k = 4; k <= 6; k++) {
					if (x == puzzleData[k*2+14*currentPuzzle] &&
					y == puzzleData[k*2+1+14*currentPuzzle]) puzzleSolution[k-4] = puzzleBoards[currentPuzzle].charAt(j*7+i);
				}

				g.setColor(0xF7EBDA);
				g.fillRect(8+x*14,10+y*15,14,15);
				g.setColor(0x000000);
				g.drawRect(8+x*14,10+y*15,14,15);
				g.drawString(puzzleBoards[currentPuzzle].substring(j*7+i,j*7+i+1),8+x*14+2,10+y*15+2,Graphics.LEFT|Graphics.TOP);
			}
		}
		for (j = 4; j <= 6; j++) {
			byte x = puzzleData[j*2+14*currentPuzzle];
			byte y = puzzleData[j*2+1+14*currentPuzzle];
			g.setColor(0xF7EBDA);
			g.fillRect(8+x*14+1,10+y*15+1,13,14);
			g.setColor(0xCC0000);
			if (j < puzzleSlot+4) {
				char t;
				// A filled blank shows the chosen wrong option, or the solution when value 0 was
				// chosen.
				if ((i = puzzleAnswers[j-4]) > 0) {
					t = puzzleBoards[currentPuzzle].charAt(28+(j-4)*3+i-1);
				} else t = puzzleSolution[j-4];

				g.drawString(String.valueOf(t),8+x*14+2,10+y*15+2,Graphics.LEFT|Graphics.TOP);
			}
			if (j == puzzleSlot+4) {
				int a = (int)(tick/3%2);
				g.drawRect(8+x*14+2+a,10+y*15+2+a,10-2*a,12-2*a-1);
			}
		}
		// The four options of the current blank; value 0 shows the solution and 1 to 3 the wrong
		// characters stored after the board.
		for (i = 0; i <= 3; i++) {
			int t; char cc;
			if ((t = puzzleChoices[puzzleSlot][i]) > 0) {
				cc = puzzleBoards[currentPuzzle].charAt(28+puzzleSlot*3+t-1);
			} else cc = puzzleSolution[puzzleSlot];

			g.setColor(0x9F845C);
			if (i == puzzleChoiceIdx) {
				drawPanel(g,18+20*i-3,105,18+20*i+11+2,122,-1,false);
				g.setColor(0xCC0000);
			}
			g.drawString(String.valueOf(cc),18+20*i,108,Graphics.LEFT|Graphics.TOP);
		}
	}

	/**
	 * Four entries give a menu 81 pixels tall starting at y 23; each entry is centred by its own
	 * width.
	 */
	private void drawSaveMenu(Graphics g) {
		final int MENU_HEIGHT = 17*saveMenuItems.length+13;
		int y = (SCREEN_HEIGHT-MENU_HEIGHT)/2;

		drawPanel(g,4,y,123,(SCREEN_HEIGHT-MENU_HEIGHT)/2+MENU_HEIGHT-1,1,false);

		// Iterate through options
		for (int i = 0; i < saveMenuItems.length; i++) {
			g.setColor(0x9F845C);
			String s = formatMusicLabel(saveMenuItems[i]);
			g.drawString(s,64-font.stringWidth(s)/2,y+17*i+9,Graphics.LEFT|Graphics.TOP);

			// If cursor at this option
			if (i == saveMenuCursor) {
				drawPanel(g,14,y+17*i+9-3,113,y+17*i+9+12+3,-1,false);
				g.setColor(0xCC0000);
				g.drawString(s,64-font.stringWidth(s)/2,y+17*i+9,Graphics.LEFT|Graphics.TOP);
			}
		}
	}

	/**
	 * Shows one page as up to two lines of nine characters and redraws the text up to a full-width
	 * colon in red as the speaker's name.
	 */
	private void drawMessage(Graphics g) {
		drawPanel(g,1,89,126,126,1,true);
		String positionText = messagePageAt(currentText,messagePage);
		g.setColor(0x9F845C);
		if (positionText.length() > 9) {
		g.drawString(positionText.substring(0,9),9,95,Graphics.LEFT|Graphics.TOP);
		g.drawString(positionText.substring(9),9,109,Graphics.LEFT|Graphics.TOP);
		} else {
		g.drawString(positionText,9,95,Graphics.LEFT|Graphics.TOP);
		}
		// Speaker name in red
		if (positionText.indexOf("\uff1a") >= 0) {
			g.setColor(0xCC0000);
			g.drawString(positionText.substring(0,positionText.indexOf("\uff1a")+1),9,95,Graphics.LEFT|Graphics.TOP);
		}
	}

	/**
	 * Pages through the chosen ending six lines at a time. One extra line is counted for the
	 * closing mark, and when a row reaches it the mark is drawn and endReached is set, so leaving
	 * depends on the closing mark having been painted.
	 */
	private void drawEnding(Graphics g) {
		final int MAX_LINES_PER_PAGE = 6;
		final int FONT_HEIGHT = 15;
		int i;
		int l = countEndingLines(endingTexts[endingIndex])+1;

		if (selection < 0) selection = 0;
		// selection is kept between 0 and the last start that still fills six rows.
		if (selection > l-MAX_LINES_PER_PAGE) selection = l-MAX_LINES_PER_PAGE;

		drawPanel(g,8,6,118,120,0,true);

		for (i = 0; i < MAX_LINES_PER_PAGE; i++) {
			if (i+selection < l-1) {
				g.setColor(0x9F845C);
				g.drawString(endingLineAt(endingTexts[endingIndex],i+selection),15,i*FONT_HEIGHT+6+8,Graphics.LEFT|Graphics.TOP);
			} else {
				endReached = true;
				g.setColor(0xCC0000);
				g.drawString(endingTexts[endingTexts.length-1],SCREEN_WIDTH/2,i*FONT_HEIGHT+6+8,Graphics.HCENTER|Graphics.TOP);
			}
		}

		if (selection > 0) {
			drawArrow(g,69,109,0);
		}

		if (selection+MAX_LINES_PER_PAGE < l) {
			drawArrow(g,59,115,3);
		}
	}

	/**
	 * Opening without the create flag fails when the store does not exist, which is what the
	 * result reports.
	 */
	private final boolean recordExists(boolean gallery) {
		boolean exists = true;
		RecordStore db = null;

		try {
			db = RecordStore.openRecordStore(gallery ? "RMS_StoneStoryCG" : "RMS_StoneStory",false);
		} catch(Exception e) {
			exists = false;
		} finally {
			try {
			db.closeRecordStore();
			} catch (Exception e2) {
				// ignored
			}
		}
		return exists;
	}

	/**
	 * Deleting first leaves the new record as record 1, which loadRecord reads. A game save is
	 * chapter, day and half-day, then each stat as hundreds and remainder (735 as 7 and 35), 64
	 * flag bytes and one byte per scene.
	 */
	private final void saveRecord(boolean gallery) {
		RecordStore db = null;

		try {
			RecordStore.deleteRecordStore(gallery ? "RMS_StoneStoryCG" : "RMS_StoneStory");
		} catch (Exception e) {
			// ignored
		}

		try {
			db = RecordStore.openRecordStore(gallery ? "RMS_StoneStoryCG" : "RMS_StoneStory",true);

			if (gallery) {
				byte[] data = new byte[20];

				for (int i = 0; i < 20; i++) {
					data[i] = (byte)(unlockedEvents[i] ? 1 : 0);
				}

				db.addRecord(data,0,data.length);
			} else {
				// The size depends on sceneCount, so a save only matches scene data with the same
				// number of scenes.
				byte[] data = new byte[3+stats.length*2+flags.length+sceneCount];
				int index = 0;

				data[index++] = (byte)chapter;
				data[index++] = (byte)day;
				data[index++] = (byte)timeSlot;

				for (int i = 0; i < stats.length; i++) {
					data[index++] = (byte)(stats[i]/100);
					data[index++] = (byte)(stats[i]%100);
				}

				for (int i = 0; i < flags.length; i++) {
					data[index++] = (byte)(flags[i] ? 1 : 0);
				}

				for (int i = 0; i < sceneCount; i++) {
					data[index++] = (byte)(sceneDone[i] ? 1 : 0);
				}

				db.addRecord(data,0,data.length);
			}
		} catch (Exception e) {
			// ignored
		} finally {
			try {
			db.closeRecordStore();
			} catch (Exception e2) {
				// ignored
			}
		}
	}

	/**
	 * Reads record 1 back in the order saveRecord wrote it; on any error the values read so far
	 * stay and the rest keep their current values.
	 */
	private final void loadRecord(boolean gallery) throws Exception {
		RecordStore db = null;

		try {
			db = RecordStore.openRecordStore(gallery ? "RMS_StoneStoryCG" : "RMS_StoneStory",false);
			byte[] data = db.getRecord(1);

			if (gallery) {
				for (int i = 0; i < 20; i++) {
					unlockedEvents[i] = data[i] == 1;
				}
			} else {
				int index = 0;
				chapter = data[index++];
				day = data[index++];
				timeSlot = data[index++];

				for (int i = 0; i < stats.length; i++) {
					// Hundreds and remainder are joined again: 7 and 35 give 735.
					stats[i] = data[index++]*100;
					stats[i] += data[index++];
				}

				for (int i = 0; i < flags.length; i++) {
					flags[i] = data[index++] == 1;
				}

				for (int i = 0; i < sceneCount; i++) {
					sceneDone[i] = data[index++] == 1;
				}
			}
		} catch (Exception e) {
			// ignored
		} finally {
			try {
			db.closeRecordStore();
			} catch (Exception e2) {
				// ignored
			}
		}
	}

}
