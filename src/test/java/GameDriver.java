import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in MicroEmulator, as the README's headless command does, and
 * drives the running game through its key methods. The game's own state is read, and set up where
 * a test needs it, through reflection; changes are made while the game thread sleeps between
 * passes.
 */
final class GameDriver {
    static final int UP = -59;
    static final int DOWN = -60;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    static final int SELECT = -26;
    static final int SOFT_LEFT = -1;
    static final int SOFT_RIGHT = -4;

    static PaperboyGame game;

    private GameDriver() {
    }

    /**
     * The running game; a new MIDlet is started when there is none.
     */
    static PaperboyGame start() throws Exception {
        if (game != null && (Boolean) get("running")) {
            return game;
        }
        Headless.main(new String[] { "--device", "phone/device.xml", "--rms", "memory", "--appclassloader", "system",
                "Main", "--propertiesjad", "emulator/paper-route.jad" });
        game = null;
        waitUntil("the game is current", () -> {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof PaperboyGame) {
                game = (PaperboyGame) current;
            }
            return game != null && get("gameThread") != null;
        }, 10000);
        return game;
    }

    /**
     * Starts if needed, takes English on a first start, waits through the splashes, answers the
     * title and returns at the main menu.
     */
    static PaperboyGame mainMenu() throws Exception {
        start();
        if (!(Boolean) get("loaded")) {
            waitUntil("the language menu or the splashes",
                    () -> screen() == 80 && menu() == 9 || (Integer) get("loadingIndex") >= 0, 5000);
            if (screen() == 80) {
                press(SELECT);
            }
            waitUntil("the title", () -> (Integer) get("loadingIndex") == 6, 30000);
            press(SELECT);
            waitUntil("the main menu", () -> (Boolean) get("loaded") && screen() == 80 && menu() == 0, 15000);
        } else if (screen() != 80 || menu() != 0) {
            onGameThread(() -> call("openMenu", 0));
        }
        return game;
    }

    /**
     * From the main menu to a day of the arcade mode on the given route of district 0.
     */
    static void startRoute(int block) throws Exception {
        mainMenu();
        set("modesUnlocked", true);
        press(SELECT);
        waitUntil("the mode screen", () -> screen() == 30, 3000);
        while ((Integer) get("gameMode") != 0) {
            press(LEFT);
        }
        press(SOFT_LEFT);
        waitUntil("the district screen", () -> screen() == 31, 3000);
        press(SOFT_LEFT);
        waitUntil("the route screen", () -> screen() == 32, 3000);
        for (int i = 0; i < block; i++) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
        waitUntil("the day", () -> screen() == 0, 15000);
        waitUntil("the rider to leave the start", () -> (Integer) get("lockMode") == 0, 6000);
    }

    /**
     * Moves the menu selection to the item and selects it.
     */
    static void choose(String item) throws Exception {
        int index = java.util.Arrays.asList(game.items).indexOf(item);
        assertTrue(item + " offered", index >= 0);
        for (int i = 0; game.selectedItem != index; i++) {
            assertTrue("the selection reaches " + item + " (screen " + screen() + ", mode " + game.mode + ")", i < 20);
            press(DOWN);
        }
        press(SELECT);
    }

    /**
     * A day of route block of district 0, loaded by the game thread from the day loading screen as
     * after the route screen, without the menus; a live day is then being ridden, past the intro
     * and the camera's start lock.
     */
    static void loadDay(int block, boolean live) throws Exception {
        mainMenu();
        onGameThread(() -> {
            set("gameMode", 0);
            set("districtIndex", 0);
            set("blockIndex", block);
            set("stageIndex", block);
            call("resetDayStats");
            call("setScreen", 92);
            return null;
        });
        waitUntil("the day's intro", () -> screen() == 10, 10000);
        if (live) {
            onGameThread(() -> {
                call("setScreen", 0);
                set("lockMode", 0);
                return null;
            });
        }
    }

    static int screen() throws Exception {
        return (Integer) get("screenId");
    }

    static int menu() throws Exception {
        return (Integer) get("menuId");
    }

    static void press(int key) throws Exception {
        hold(key);
        Thread.sleep(200);
        release(key);
        Thread.sleep(100);
    }

    static void hold(int key) {
        game.keyPressed(key);
    }

    static void release(int key) {
        game.keyReleased(key);
    }

    /**
     * Runs the action while the game thread sleeps between two passes.
     */
    static void onGameThread(Callable<?> action) throws Exception {
        Thread thread = (Thread) get("gameThread");
        long end = System.currentTimeMillis() + 2000;
        while (!acting && thread != null && thread.getState() != Thread.State.TIMED_WAITING
                && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        boolean nested = acting;
        acting = true;
        try {
            action.call();
        } finally {
            acting = nested;
        }
    }

    private static boolean acting;

    static void waitUntil(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object get(String name) throws Exception {
        return field(game.getClass(), name).get(game);
    }

    static void set(String name, Object value) throws Exception {
        onGameThread(() -> {
            field(game.getClass(), name).set(game, value);
            return null;
        });
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        return invoke(game.getClass(), game, name, args);
    }

    static Object callStatic(Class<?> type, String name, Object... args) throws Exception {
        return invoke(type, null, name, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Moves the rider to a distance from the end of its segment.
     */
    static void riderBeforeEnd(int units) throws Exception {
        onGameThread(() -> {
            WorldView rider = WorldView.getPlayer();
            rider.setDistance(rider.segment[5] - units);
            return null;
        });
    }

    /**
     * Puts the rider at a cell of the map, on its segment's road.
     */
    static void riderAt(int cellX, int cellY) throws Exception {
        onGameThread(() -> {
            WorldView.getPlayer().moveTo(cellX * 256, cellY * 256, false);
            return null;
        });
    }
}
