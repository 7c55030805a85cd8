import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, once per test JVM, and plays it: keys
 * go in through the canvas, the game's fields are read out.
 */
final class Phone {

    /**
     * These are the codes passed to keyPressed for the soft keys and the direction keys. Digits
     * are passed as their characters.
     */
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, FIRE = -5;
    static RollerBallMidlet midlet;
    static GameScreen game;

    static void start() throws Exception {
        // Started on its own thread, so this one can go on to wait for the MIDlet.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "RollerBallMidlet"});
            }
        }).start();
        // The canvas is waited for too, since the MIDlet can be current before the canvas is set.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() instanceof RollerBallMidlet
                        && ((RollerBallMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null;
            }
        });
        midlet = (RollerBallMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
    }

    /** Waits out the splash and presses '5': the main menu. */
    static void toMenu() throws Exception {
        // Keys are ignored until the splash timer reaches 100.
        untilField("stateTimer", 100);
        press('5');
        untilState(2);
    }

    static Object get(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    static int i(String name) throws Exception {
        // Number covers the byte, int and long fields alike.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    /** Waits for the game loop to start the given number of frames. */
    static void frames(int count) throws Exception {
        for (int n = 0; n < count; n++) {
            // Compared with equals, as the field is read back boxed.
            final Object last = get("frameStartTime");
            until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !last.equals(get("frameStartTime"));
                }
            });
        }
    }

    /** Holds the key down for the given number of frames, then lets it go. */
    static void hold(int key, int frameCount) throws Exception {
        // The game loop reads keys, so a key must stay down across frames to be seen. press holds
        // it for two.
        game.keyPressed(key);
        frames(frameCount);
        game.keyReleased(key);
    }

    static void press(int key) throws Exception {
        hold(key, 2);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Twenty seconds pass before failing, and the 1 ms sleep keeps the poll from spinning.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(1L);
        }
    }

    /** Waits until the field reaches at least the given value. */
    static void untilField(final String name, final int value) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i(name) >= value;
            }
        });
    }

    /** Waits until the wipe has slid in (stateTimer * 20 > 240), when the game takes its answers. */
    static void untilWipeIsIn() throws Exception {
        // 13 * 20 = 260 > 240, while 12 * 20 = 240 is not yet in.
        untilField("stateTimer", 13);
    }

    static void untilState(final int state) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("state") == state;
            }
        });
    }

    /** Holds FIRE until the shot is charged, lets go, and waits for the ball to stop. Says whether it bounced. */
    static boolean shoot() throws Exception {
        game.keyPressed('5');
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Released while power is between 16 and 20, so every shot has about the same
                // strength.
                return i("power") >= 16 && i("power") <= 20;
            }
        });
        game.keyReleased('5');
        int angle = i("angle");
        boolean bounced = false;
        // subState 2 lasts while the ball rolls. A change of angle on the way counts as a bounce.
        while (i("state") == 7 && i("subState") == 2) {
            bounced |= angle != i("angle");
            Thread.sleep(1L);
        }
        return bounced;
    }

    /**
     * Turns the aim, through the game's angle, at a star, box or diamond left: the nearest, or after
     * shots that missed, the next nearest, as a block may stand in the way.
     */
    static void aimAtPickup(int misses) throws Exception {
        int ballX = i("ballX"), ballY = i("ballY");
        // Keyed by distance, so the map is ordered nearest first. Two pickups at the same distance
        // keep only the last one's angle.
        java.util.TreeMap<Double, Integer> angles = new java.util.TreeMap<Double, Integer>();
        for (String kind : new String[] {"item", "bonus", "gem"}) {
            for (int n = 0; n < i(kind + "Count"); n++) {
                if (((byte[]) get(kind + "State"))[n] > -1) {
                    int dx = ((int[]) get(kind + "X"))[n] - ballX, dy = ((int[]) get(kind + "Y"))[n] - ballY;
                    // atan2 gives -180 to 180 degrees with y growing down the screen. Adding 360
                    // and taking the remainder gives 0 to 359, e.g. straight up, dy -10, is -90
                    // and becomes 270.
                    angles.put(Math.hypot(dx, dy), (int) (Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 360);
                }
            }
        }
        set("angle", angles.values().toArray()[misses % angles.size()]);
    }

    /**
     * Shoots at the pickups until the level is cleared; a shot that collects nothing is followed by
     * one at another. Each shot must move the ball and score each pickup it took. Says whether the
     * ball bounced.
     */
    static boolean clearLevel() throws Exception {
        int score = i("score");
        boolean bounced = false;
        for (int shot = 0, misses = 0; i("state") == 7; shot++) {
            // Forty shots bound the loop should a pickup never be reached.
            if (shot == 40) {
                throw new AssertionError("the level is not cleared");
            }
            int left = i("itemsLeft"), x = i("ballX"), y = i("ballY");
            aimAtPickup(misses);
            bounced |= shoot();
            // Only a shot that took nothing moves the aim on to the next pickup.
            misses += i("itemsLeft") == left ? 1 : 0;
            if (x == i("ballX") && y == i("ballY")) {
                throw new AssertionError("the ball did not move");
            }
            // gone counts every pickup gone from this level, so the check is against the score
            // before the first shot.
            if (i("score") != score + 10 * gone("item") + 50 * gone("bonus") + 100 * gone("gem")) {
                throw new AssertionError("score " + i("score"));
            }
        }
        return bounced;
    }

    /** The pickups of one kind that are gone from the field. */
    private static int gone(String kind) throws Exception {
        int gone = 0;
        for (int n = 0; n < i(kind + "Count"); n++) {
            gone += ((byte[]) get(kind + "State"))[n] == -1 ? 1 : 0;
        }
        return gone;
    }

    /** Paints the current screen into an image of the screen's size. */
    static Image paint(int width, int height) {
        Image image = Image.createImage(width, height);
        game.paint(image.getGraphics());
        return image;
    }

    static Image paint() {
        // This is the size the device starts at.
        return paint(240, 320);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, and the mask drops alpha so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
