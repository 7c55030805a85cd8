/*
 * Drives whole levels from the main menu on one emulator, started once for the class. Each test
 * therefore begins with newGame and ends with toMenu, leaving the menu as the next test expects.
 * The tests cover aiming, shooting, clearing level one into level two, the answers to Times Up,
 * and how pausing holds the level clock. After the first test a game is in progress, which is why
 * newGame checks for a sixth, CONTINUE, row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Levels played from the main menu; each test starts a new game and goes back to the menu. */
public class LevelTest {

    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    @Test
    public void levelOneIsPlayedShotByShotThenNextLevelStartsLevelTwo() throws Exception {
        newGame();
        assertEquals(1, Phone.i("level"));
        assertEquals(5, Phone.i("itemCount"));
        assertEquals(2, Phone.i("bonusCount"));
        assertEquals(0, Phone.i("gemCount"));
        // Five items, two bonuses and no gems make the seven pickups left.
        assertEquals(7, Phone.i("itemsLeft"));
        assertEquals(1, ((byte[][]) Phone.get("levelGrid"))[1][1]);
        assertEquals(120, Phone.i("ballX"));
        assertEquals(185, Phone.i("ballY"));

        // a target record's pointer is drawn on the field
        int field = Phone.pixel(Phone.paint(), 200, 110);
        Phone.set("targetX", 200);
        Phone.set("targetY", 110);
        Phone.set("pointerFrame", (byte) 0);
        assertTrue(Phone.pixel(Phone.paint(), 200, 110) != field);
        Phone.set("pointerFrame", (byte) -1);

        // 6 and 4 turn the aim; letting go after turning alone does not shoot
        int start = Phone.i("angle");
        Phone.hold('6', 4);
        // The difference is taken mod 360 so a turn across zero still counts as positive, e.g.
        // from 350 to 10 gives (10 - 350 + 360) % 360 = 20.
        int turned = (Phone.i("angle") - start + 360) % 360;
        assertTrue(turned > 0 && turned < 90);
        assertEquals(0, Phone.i("power"));
        Phone.hold('4', 4);
        // Turning back with '4' leaves the aim away from where '6' put it; subState 1 and power 0
        // show that releasing the turn keys neither charged nor fired a shot.
        assertTrue(Phone.i("angle") != (start + turned) % 360);
        assertEquals(1, Phone.i("subState"));
        assertEquals(0, Phone.i("power"));

        boolean bounced = Phone.clearLevel();
        assertTrue(bounced);
        assertEquals(10, Phone.i("state"));
        // 150 = 5 items at 10 plus 2 bonuses at 50, the rates clearLevel checks after every shot.
        assertEquals(150, Phone.i("score"));
        Phone.paint();
        Phone.untilWipeIsIn();
        Phone.paint();

        // SELECT on LEVEL COMPLETED starts level two, keeping the score, with three gems among its
        // ten pickups.
        Phone.press(Phone.SELECT);
        Phone.untilState(7);
        assertEquals(2, Phone.i("level"));
        assertEquals(3, Phone.i("gemCount"));
        assertEquals(10, Phone.i("itemsLeft"));
        assertEquals(1, ((byte[][]) Phone.get("levelGrid"))[3][3]);
        assertEquals(157, Phone.i("ballX"));
        assertEquals(209, Phone.i("ballY"));
        assertEquals(150, Phone.i("score"));
        Phone.paint();
        toMenu();
    }

    @Test
    public void whenTheClockRunsOutYesAndContinueReplayTheLevel() throws Exception {
        newGame();
        // One shot at the nearest pickup takes at least one, so the replay below has something to
        // restore.
        Phone.aimAtPickup(0);
        Phone.shoot();
        assertTrue(Phone.i("itemsLeft") < 7);
        runOutTheClock();
        Phone.paint();

        // SELECT answers Times Up with YES: the level restarts with all seven pickups and a full
        // clock, read only after two frames have run.
        Phone.press(Phone.SELECT);
        Phone.untilState(7);
        Phone.frames(2);
        assertEquals(7, Phone.i("itemsLeft"));
        assertTrue(Phone.i("timeLeft") >= 119);
        Phone.aimAtPickup(0);
        Phone.shoot();

        runOutTheClock();
        // BACK answers NO and leaves for the menu, where the level waits on the sixth row;
        // CONTINUE replays it from the start.
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.i("state"));
        assertEquals(6, Phone.i("menuCount"));
        Phone.press(Phone.SELECT);
        Phone.untilState(7);
        Phone.frames(2);
        assertEquals(7, Phone.i("itemsLeft"));
        assertTrue(Phone.i("timeLeft") >= 119);
        toMenu();
    }

    @Test
    public void pauseStopsTheClockUntilResumeOrContinue() throws Exception {
        newGame();
        // Moving the start 30 seconds back takes at least 30 seconds off the clock.
        Phone.set("levelStartMillis", System.currentTimeMillis() - 30000L);
        Phone.frames(2);
        int left = Phone.i("timeLeft");
        assertTrue(left <= 90);

        Phone.press(Phone.BACK);
        assertEquals(8, Phone.i("state"));
        // SELECT is ignored while the pause wipe is still sliding in, so the pause screen stays
        // up.
        Phone.press(Phone.SELECT);
        assertEquals(8, Phone.i("state"));
        Phone.paint();
        // Three seconds paused may cost the clock at most one second, so paused time is not
        // counted.
        Thread.sleep(3000L);
        Phone.paint();
        Phone.press(Phone.SELECT);
        assertEquals(7, Phone.i("state"));
        Phone.frames(2);
        assertTrue(Phone.i("timeLeft") >= left - 1);

        // hiding the screen pauses too; Main Menu leaves the level to CONTINUE
        left = Phone.i("timeLeft");
        // hideNotify, as when the phone covers the game, pauses it the same way.
        Phone.game.hideNotify();
        assertEquals(8, Phone.i("state"));
        // the phone resuming the MIDlet brings back this game, not a new one
        Phone.midlet.startApp();
        assertSame(Phone.game, Phone.midlet.canvas);
        assertEquals(8, Phone.i("state"));
        Phone.untilWipeIsIn();
        // '8' moves to the Main Menu row of the pause menu.
        Phone.press('8');
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.i("state"));
        assertEquals(6, Phone.i("menuCount"));
        Phone.paint();
        // Three more seconds on the main menu must not count either once CONTINUE returns to the
        // level.
        Thread.sleep(3000L);
        Phone.press(Phone.SELECT);
        assertEquals(7, Phone.i("state"));
        Phone.frames(2);
        assertTrue(Phone.i("timeLeft") >= left - 1);
        assertEquals(7, Phone.i("itemsLeft"));
        toMenu();
    }

    /** NEW GAME is the first row, or the second below CONTINUE. */
    private static void newGame() throws Exception {
        if (Phone.i("menuCount") == 6) {
            Phone.press('8');
        }
        Phone.press(Phone.SELECT);
        Phone.untilState(7);
    }

    /** Pause, then Main Menu once the wipe is in. */
    private static void toMenu() throws Exception {
        Phone.press(Phone.BACK);
        Phone.untilWipeIsIn();
        // '8' moves to Main Menu, the second row, and '5' selects it.
        Phone.press('8');
        Phone.press('5');
        assertEquals(2, Phone.i("state"));
    }

    /** Winds the clock on to its last second, and waits for Times Up. */
    private static void runOutTheClock() throws Exception {
        Phone.set("levelStartMillis", System.currentTimeMillis());
        // elapsedMillis one below levelTimeLimit leaves a millisecond on the clock, so the next
        // frames reach Times Up, state 9.
        Phone.set("elapsedMillis", (Long) Phone.get("levelTimeLimit") - 1L);
        Phone.untilState(9);
        Phone.untilWipeIsIn();
    }
}
