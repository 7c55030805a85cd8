import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLoadsTheArtThenWaitsForFiveAndOpensTheMenu() throws Exception {
        Phone.start();
        assertEquals(0, Phone.i("state"));
        // white splash with the logo, until AssetLoader has loaded every image and set the timer
        assertEquals(0xffffff, Phone.pixel(Phone.paint(), 2, 2));
        // By 50 the art is in, which sets the sizes below.
        Phone.untilField("stateTimer", 50);
        assertEquals(20, Phone.i("cellWidth"));
        assertEquals(6, Phone.i("ballRadius"));
        Phone.paint();

        // A key at 50 is too early, since the splash holds until 100.
        Phone.press('5');
        assertEquals(0, Phone.i("state"));
        Phone.toMenu();
        assertEquals(5, Phone.i("menuCount"));
        // This is the menu's background colour.
        assertEquals(0x28468c, Phone.pixel(Phone.paint(), 2, 2));
    }
}
