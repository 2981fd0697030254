import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Starts the MIDlet in this JVM as the README's headless command does, then runs the steps of
 * the game's main loop (tick, repaint) itself so that each test decides how many frames pass.
 */
public class GameDriver {

    static GameCanvas canvas;

    static GameCanvas start(String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ArrayList<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system", "--rms", "memory", "--resizableDevice", "176", "208"));
        args.addAll(Arrays.asList(options));
        args.add("Main");
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        for (int i = 0; i < 400 && (GameBase.canvas == null || !GameBase.canvas.running); i++) {
            Thread.sleep(25);
        }
        canvas = GameBase.canvas;
        canvas.running = false;
        Thread.sleep(200);
        return canvas;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /** Runs frames until the condition holds, at most max of them. */
    static void until(Callable<Boolean> condition, int max) throws Exception {
        for (int i = 0; i < max && !condition.call(); i++) {
            frames(1);
        }
        assertTrue("condition not reached in " + max + " frames", condition.call());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.call());
    }

    static void shown(final Displayable d) throws Exception {
        waitFor(() -> canvas.display.getCurrent() == d && d.isShown());
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
    }

    static void pressGame(int action) {
        press(canvas.getKeyCode(action));
    }

    static void hold(int action, int count) {
        canvas.keyPressed(canvas.getKeyCode(action));
        frames(count);
        canvas.keyReleased(canvas.getKeyCode(action));
    }

    static void select(List list, int index) throws Exception {
        shown(list);
        list.setSelectedIndex(index, true);
        canvas.commandAction(List.SELECT_COMMAND, list);
        left(list);
    }

    /** Waits until the display has moved on from the screen d and shows the next one. */
    static void left(Displayable d) throws Exception {
        waitFor(() -> canvas.display.getCurrent() != d && canvas.display.getCurrent().isShown());
    }

    /** Gives a command to the screen on show, as its listener would receive it. */
    static void command(Object owner, String commandField) throws Exception {
        Command command = (Command) get(owner, commandField);
        Displayable current = canvas.display.getCurrent();
        if (owner instanceof HighScores) {
            ((HighScores) owner).commandAction(command, current);
        } else {
            canvas.commandAction(command, current);
        }
        left(current);
    }

    static String text(Displayable d) {
        StringBuilder s = new StringBuilder(d.getTitle()).append(':');
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                if (((Form) d).get(i) instanceof StringItem) {
                    s.append(((StringItem) ((Form) d).get(i)).getText());
                }
            }
        }
        return s.toString();
    }

    static LevelScene scene() {
        return (LevelScene) canvas.state;
    }

    static int state() {
        return scene().state;
    }

    static void menu() throws Exception {
        canvas.returnToMenu();
        shown(canvas.mainMenu);
    }

    /** New game from the main menu, the level counter set to level, up to its title. */
    static LevelScene newGame(int level) throws Exception {
        menu();
        select(canvas.mainMenu, 0);
        shown(canvas);
        set(scene(), "level", level);
        until(() -> state() == 13, 200);
        return scene();
    }

    /** New game, then a key on the title and the round start, until play runs (state 0). */
    static LevelScene play(int level) throws Exception {
        newGame(level);
        press('0');
        until(() -> state() == 0, 200);
        return scene();
    }

    /** Waits for a ghost out of its door, for the hero to shoot at. */
    static Ghost enemyOut() throws Exception {
        final LevelScene s = scene();
        set(s.hero, "invulnerableTimer", 100000);
        until(() -> Arrays.stream(s.enemies).anyMatch(g -> g.active && g.pendingTile == -1 && g.kind != 3), 400);
        return Arrays.stream(s.enemies).filter(g -> g.active && g.pendingTile == -1 && g.kind != 3).findFirst().get();
    }

    /** Puts the ghost just right of the hero, turns the hero right and fires until it falls. */
    static void shootRightAt(Ghost ghost) throws Exception {
        LevelScene s = scene();
        pressGame(Canvas.RIGHT);
        for (int shot = 0; shot < 3 && ghost.active; shot++) {
            ghost.x = s.hero.x + s.hero.width + 6;
            ghost.y = s.hero.y;
            pressGame(Canvas.FIRE);
            frames(6);
        }
    }

    /** Makes the ghost the level's last enemy, then shoots it: the level is cleared. */
    static void clearLevel() throws Exception {
        LevelScene s = scene();
        Ghost ghost = enemyOut();
        set(s, "remaining", new short[5]);
        s.totalRemaining = 1;
        s.spawnedCount = 1;
        shootRightAt(ghost);
    }

    /** Lets a ghost touch the hero, which costs a life. */
    static void touchEnemy() throws Exception {
        LevelScene s = scene();
        Ghost killer = enemyOut();
        set(s.hero, "invulnerableTimer", 0);
        killer.x = s.hero.x;
        killer.y = s.hero.y - 4;
        frames(1);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
