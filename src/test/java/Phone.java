import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: GameMIDlet started by MicroEmulator's headless runner under its
 * MIDlet class loader, keys sent the way the host sends them, the game's state read through that
 * class loader. One game a JVM: the build forks a JVM for each test class.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    private static ClassLoader loader;

    private Phone() {
    }

    static void start() {
        Headless.main(new String[] {"--quiet", "--rms", "memory", "GameMIDlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        frames(2);
    }

    /** Presses and releases a key between two frames, as a player does. */
    static void press(int key) {
        frames(1);
        send(key);
        frames(1);
    }

    /** Presses and releases a key at once, for a key after which no frame may come. */
    static void send(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static int state() {
        return integer("MainCanvas", "state");
    }

    static Object canvas() {
        return get("MainCanvas", "instance");
    }

    static Object game() {
        return get(canvas(), "game");
    }

    static int phase() {
        return integer("GameScreen", "phase");
    }

    static Object player(int seat) {
        return ((Object[]) get("GameScreen", "players"))[seat];
    }

    /** From the splash through the menus to a new game of 3 or 4 players in mode 1 or 2 (card 0). */
    static void newGame(int players, int mode) {
        press('5');
        newGameFromTitle(players, mode);
    }

    static void newGameFromTitle(int players, int mode) {
        press('5');
        if (mode == 2) {
            press('8', '5', '5');
        } else {
            press('5');
        }
        if (players == 4) {
            press('8');
        }
        press('5');
        until("the deal", 200, () -> state() == 7 && phase() == 0);
    }

    /**
     * A new 3-player game of mode 1 in which the player bids first (item slot 1) and bids 3, up to
     * the player's lead.
     */
    static void leadAfterBidding() {
        newGame(3, 1);
        bidThreeAndLead();
    }

    static void bidThreeAndLead() {
        call(game(), "useItem", 1);
        until("the bidding", 200, () -> phase() == 1 && integer(game(), "currentPlayer") == 0);
        press('6', '6', '6', '5');
        untilPlayersTurn();
    }

    /** Plays as the player until the round is settled: leads the highest single, passes otherwise. */
    static void playRound() {
        for (int frame = 0; state() == 7; frame++) {
            if (frame > 5000) {
                throw new AssertionError("the round does not end");
            }
            if (phase() == 2 && integer(game(), "currentPlayer") == 0) {
                if (get(game(), "lastMove") == null) {
                    press('2', '5');
                } else {
                    press('5');
                }
            } else {
                frames(1);
            }
        }
    }

    static void untilPlayersTurn() {
        until("the player's turn", 2000, () -> phase() == 2 && integer(game(), "currentPlayer") == 0);
    }

    static Object get(String owner, String name) {
        try {
            return field(owner, name).get(null);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static int integer(String owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static int integer(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(String owner, String name, Object value) {
        try {
            field(owner, name).set(null, value);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Calls a method of the game's own code, static when target is a class name. */
    static Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof String ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Waits for the game thread to show n more frames. A frame whose paint stopped before
     * MainCanvas.flushSprites leaves its sprites registered: that fails here.
     */
    static void frames(int n) {
        int end = integer("GameMIDlet", "gameIndex") + n;
        long deadline = System.currentTimeMillis() + 2000L + n * 200L;
        while (integer("GameMIDlet", "gameIndex") < end) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the game shows no frames");
            }
            sleep();
        }
        if (integer("SpriteDraw", "spriteCount") != 0) {
            throw new AssertionError("a frame was not drawn to its end in state " + state());
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Lets frames pass until the condition holds, looking right after each frame so that no frame
     * runs through the look; fails after the given number of frames.
     */
    static void until(String what, int maxFrames, Condition condition) {
        for (int frame = 0; frame < maxFrames; frame++) {
            frames(1);
            if (condition.holds()) {
                return;
            }
        }
        throw new AssertionError("not reached in " + maxFrames + " frames: " + what);
    }

    private static Field field(String owner, String name) throws Exception {
        Field field = loader.loadClass(owner).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void sleep() {
        try {
            Thread.sleep(5L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
