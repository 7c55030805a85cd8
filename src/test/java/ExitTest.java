/*
 * Turns the sound on, then answers NO and later YES to the exit question. It checks that YES
 * destroys the MIDlet after saving the sound flag to the SETTING1 store. It then restarts the
 * MIDlet with freshly reset fields to show the flag is read back and the splash tune plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksFirstAndYesSavesTheSoundFlagForTheNextStart() throws Exception {
        Phone.start();
        Phone.toMenu();
        // '8' moves to the second row, the sound screen; SELECT opens it, SELECT again turns the
        // tune on, and BACK returns to the menu.
        Phone.press('8');
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.BACK);
        assertEquals(1, ((byte[]) Phone.get("settings"))[1]);

        // DO YOU WANT TO EXIT?: no answer counts before the wipe is in; NO goes back
        Phone.press(Phone.BACK);
        // BACK on the menu asks to exit, as state 12; a second BACK before the wipe has slid in is
        // ignored.
        assertEquals(12, Phone.i("state"));
        Phone.press(Phone.BACK);
        assertEquals(12, Phone.i("state"));
        Phone.paint();
        Phone.untilWipeIsIn();
        Phone.paint();
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.i("state"));

        Phone.press(Phone.BACK);
        Phone.press(Phone.SELECT);
        // YES before the wipe is in does not exit either, so the MIDlet is still the current one.
        assertEquals(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.untilWipeIsIn();
        Phone.press(Phone.SELECT);
        Phone.until(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != Phone.midlet;
            }
        });
        assertEquals(1, RecordStore.openRecordStore("SETTING1", false).getRecord(1)[1]);

        // the next start, with the fields a new VM would have, reads the flag and plays the splash tune
        Phone.set("thread", null);
        Phone.set("settings", new byte[2]);
        GameScreen last = Phone.game;
        Phone.midlet.canvas = null;
        Phone.midlet.startApp();
        Phone.game = Phone.midlet.canvas;
        assertNotSame(last, Phone.game);
        assertEquals(1, ((byte[]) Phone.get("settings"))[1]);
        assertEquals(Player.STARTED, ((Player[]) Phone.get("players"))[0].getState());
    }
}
