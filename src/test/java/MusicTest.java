/*
 * Turns music on from the sound screen, starts a game and checks that the game tune really plays.
 * It then toggles the tune from the pause menu and leaves for the main menu. Each off closes the
 * Player, each on starts a new one, and settings[1] holds the flag throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    @Test
    public void soundScreenTurnsTheTuneOnForTheGameAndThePauseMenuTogglesIt() throws Exception {
        Phone.start();
        Phone.toMenu();
        assertEquals(0, settings()[1]);
        // '8' and SELECT open the second row, the sound screen, where SELECT switches the flag on.
        Phone.press('8');
        Phone.press(Phone.SELECT);
        assertEquals(3, Phone.i("state"));
        Phone.press(Phone.SELECT);
        assertEquals(1, settings()[1]);
        Phone.paint();
        Phone.press(Phone.BACK);
        // BACK returns to the menu on row 1, so '2' moves up to NEW GAME.
        Phone.press('2');
        Phone.press(Phone.SELECT);
        Phone.untilState(7);

        Player tune = tune();
        assertEquals(Player.STARTED, tune.getState());
        // A media time that grows over half a second shows the tune is playing, not just marked as
        // started.
        long time = tune.getMediaTime();
        Thread.sleep(500L);
        assertTrue(tune.getMediaTime() > time);

        // the pause menu's third row: off stops and closes the tune, on starts a new one
        Phone.press(Phone.BACK);
        Phone.untilWipeIsIn();
        // Two rows down is the pause menu's sound row.
        Phone.press('8');
        Phone.press('8');
        Phone.press(Phone.SELECT);
        assertEquals(0, settings()[1]);
        assertEquals(Player.CLOSED, tune.getState());
        Phone.press(Phone.SELECT);
        assertEquals(1, settings()[1]);
        assertNotSame(tune, tune());
        assertEquals(Player.STARTED, tune().getState());

        // back to the main menu stops and closes it
        Phone.press('2');
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.i("state"));
        assertEquals(Player.CLOSED, tune().getState());
    }

    private static byte[] settings() throws Exception {
        return (byte[]) Phone.get("settings");
    }

    /**
     * Index 1 holds the game tune; index 0 is the one ExitTest checks on the splash.
     */
    private static Player tune() throws Exception {
        return ((Player[]) Phone.get("players"))[1];
    }
}
