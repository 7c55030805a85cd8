/*
 * Plays a new game through levels one and two and checks what happens when the second clear ends
 * the play. The score goes into the high-score table and into the record stores under the next
 * player's name. A fresh GameScreen, built on the same stores, then shows that the name, score and
 * player number are read back at start-up.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DemoEndTest {

    @Test
    public void clearingLevelTwoEndsTheDemoAndEntersTheScoreUnderTheNextPlayer() throws Exception {
        Phone.start();
        Phone.toMenu();
        // The entry is expected under the player number after the stored one, e.g. playerIndex 0
        // gives the name player1.
        int player = Phone.i("playerIndex") + 1;
        Phone.press(Phone.SELECT);
        Phone.untilState(7);
        Phone.clearLevel();
        assertEquals(10, Phone.i("state"));

        // MENU on LEVEL COMPLETED, then CONTINUE, starts level 2
        Phone.press(Phone.BACK);
        // Six rows, as CONTINUE now stands above NEW GAME, so SELECT on the first row carries on
        // with the same game.
        assertEquals(6, Phone.i("menuCount"));
        Phone.press(Phone.SELECT);
        Phone.untilState(7);
        assertEquals(2, Phone.i("level"));
        assertEquals(3, Phone.i("gemCount"));
        Phone.clearLevel();
        assertEquals(10, Phone.i("state"));
        // Level one's 150 plus 450 from this level, of which the three gems give 300 at 100 each.
        assertEquals(600, Phone.i("score"));
        Phone.paint();

        // a key before the wipe is in does nothing; after it the score is submitted
        Phone.press('5');
        assertEquals(10, Phone.i("state"));
        Phone.untilWipeIsIn();
        Phone.press('5');
        assertEquals(2, Phone.i("state"));
        // Back to five rows: with the demo ended there is no game left to continue.
        assertEquals(5, Phone.i("menuCount"));
        assertHighScores(player);

        // Each value sits in record 1 of its store; the false flag means a store that was never
        // written makes the open fail rather than create an empty one.
        DataInputStream score = record("SCORE", 1);
        assertEquals(600, score.readInt());
        assertEquals("player" + player, score.readUTF());
        assertEquals(player, record("playerIndex", 1).readInt());

        // A new screen on the same emulator reloads these fields from the stores, so they do not
        // depend on the old object.
        Phone.game = new GameScreen(Phone.midlet);
        assertEquals(player, Phone.i("playerIndex"));
        assertHighScores(player);
    }

    private static void assertHighScores(int player) throws Exception {
        String[] names = (String[]) Phone.get("highNames");
        int[] scores = (int[]) Phone.get("highScores");
        assertEquals("player" + player, names[0]);
        assertEquals(600, scores[0]);
        for (int i = 1; i < 5; i++) {
            assertEquals("None", names[i]);
            assertEquals(0, scores[i]);
        }
    }

    private static DataInputStream record(String store, int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(store, false).getRecord(id)));
    }
}
