/*
 * Checks the main menu before any game exists, on one emulator started once for the class. It
 * covers moving the selection with the keypad and arrow keys, and opening HIGH SCORES, HELP and
 * ABOUT with each of the select keys. It also checks how the 240 by 320 play area is re-centred
 * when the screen is resized. Every test returns to the menu with row 0 selected and the default
 * size, as the others rely on both.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** The main menu without a game in progress, and the screens it opens. Each test starts and ends on it. */
public class MenuTest {

    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrapWhileOtherKeysDoNothing() throws Exception {
        assertEquals(5, Phone.i("menuCount"));
        assertEquals(0, Phone.i("menuSelection"));
        // '8' and DOWN each move one row, to 2; '2', UP and '2' then go back past row 0 and wrap
        // to 4, the last of the five.
        Phone.press('8');
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.i("menuSelection"));
        Phone.press('2');
        Phone.press(Phone.UP);
        Phone.press('2');
        assertEquals(4, Phone.i("menuSelection"));
        Phone.paint();
        // From the last row, '8' wraps to row 0.
        Phone.press('8');
        assertEquals(0, Phone.i("menuSelection"));

        // '4', '6' and '1' are not menu keys: the state and the selection stay as they were.
        Phone.press('4');
        Phone.press('6');
        Phone.press('1');
        assertEquals(2, Phone.i("state"));
        assertEquals(0, Phone.i("menuSelection"));
    }

    @Test
    public void highScoresHelpAndAboutOpenFromTheirRowsAndGoBack() throws Exception {
        // HIGH SCORES, selected with '5': five empty places on a first start
        Phone.press('8');
        Phone.press('8');
        Phone.press('5');
        assertEquals(4, Phone.i("state"));
        for (int i = 0; i < 5; i++) {
            assertEquals("None", ((String[]) Phone.get("highNames"))[i]);
            assertEquals(0, ((int[]) Phone.get("highScores"))[i]);
        }
        Phone.paint();
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.i("state"));

        // HELP, selected with FIRE: two pages, turned no further than either end
        Phone.press('8');
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.i("state"));
        Phone.press('4');
        assertEquals(0, Phone.i("helpPage"));
        Phone.press('6');
        Phone.press('6');
        assertEquals(1, Phone.i("helpPage"));
        Phone.paint();
        Phone.press('4');
        Phone.press('4');
        assertEquals(0, Phone.i("helpPage"));
        // Leaving from page 1 resets helpPage to 0, so HELP opens on its first page next time.
        Phone.press('6');
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.i("state"));
        assertEquals(0, Phone.i("helpPage"));

        // ABOUT, selected with the left soft key: the version and the developer logo
        Phone.press('8');
        Phone.press(Phone.SELECT);
        assertEquals(6, Phone.i("state"));
        assertEquals(0x5a5a5a, Phone.pixel(Phone.paint(), 120, 190));
        Phone.press(Phone.BACK);
        assertEquals(2, Phone.i("state"));
        // '8' wraps back to row 0 for the next test.
        Phone.press('8');
    }

    @Test
    public void theGameAreaIsCentredWhenTheScreenChangesSize() throws Exception {
        // The offsets are half the difference from the 240 by 320 area: (176 - 240) / 2 = -32 and
        // (220 - 320) / 2 = -50, and for 320 by 480 they are 40 and 80.
        resize(176, 220);
        assertEquals(-32, Phone.i("offsetX"));
        assertEquals(-50, Phone.i("offsetY"));
        Phone.paint(176, 220);

        resize(320, 480);
        assertEquals(40, Phone.i("offsetX"));
        assertEquals(80, Phone.i("offsetY"));
        Image image = Phone.paint(320, 480);
        // The pixel just outside the offset area is black, while the area's first pixel has the
        // menu's background colour.
        assertEquals(0, Phone.pixel(image, 39, 79));
        assertEquals(0x28468c, Phone.pixel(image, 40, 80));

        // Back to the default size so later tests see an offset of 0.
        resize(240, 320);
        assertEquals(0, Phone.i("offsetX"));
    }

    /** Resizes the device's screen as the emulator's Resize button does. */
    private static void resize(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        // Setting the rectangle alone does not reach the game; sizeChanged then notifies the
        // MIDlet's display of the new size.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }
}
