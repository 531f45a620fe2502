import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ConverterCanvas;

/** Runs the MIDlet in MicroEmulator inside the test's JVM, as the phone does, and works its screen. */
final class Phone {

    /** Starts the MIDlet and returns its screen, still in the trial. */
    static ConverterCanvas start() throws Exception {
        // The MIDlet runs in this JVM with an in-memory record store, so tests read and set
        // CMIDlet's static fields directly.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "common.CMIDlet"});
        return waitFor(Phone::screen);
    }

    static ConverterCanvas screen() {
        return (ConverterCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the MIDlet and passes the trial: the converter view is shown. */
    static ConverterCanvas startConverter() throws Exception {
        return passTrial(start());
    }

    /** Ends the trial's countdown, as a test may, and waits for the converter view's last command. */
    static ConverterCanvas passTrial(ConverterCanvas canvas) throws Exception {
        // The switch to the converter is not immediate, so this waits for its Exit command.
        canvas.countdown = 0;
        waitFor(() -> commands(canvas).contains("Exit"));
        return canvas;
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        // At most 200 polls of 50 ms, about 10 seconds; any value but null or FALSE ends the wait,
        // so a condition may return a screen or a boolean.
        for (int i = 0; i < 200; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("timed out");
        // Not reached, as fail throws; it only satisfies the compiler.
        return null;
    }

    /** The labels of the commands the screen shows. */
    static List<String> commands(Displayable screen) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object command : shownCommands(screen)) {
            labels.add(((Command) command).getLabel());
        }
        // Sorted so asserts don't depend on the order the screen added them.
        labels.sort(null);
        return labels;
    }

    /** Selects the shown command with that label. */
    static void press(ConverterCanvas canvas, String label) throws Exception {
        for (Object command : shownCommands(canvas)) {
            if (((Command) command).getLabel().equals(label)) {
                // Called on the test thread, so its effects are visible when press returns.
                canvas.commandAction((Command) command, canvas);
                return;
            }
        }
        fail(label + " is not shown");
    }

    private static List<?> shownCommands(Displayable screen) throws Exception {
        // getCommands is not public; the copy keeps the loop off the screen's own list.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return new ArrayList<Object>((List<?>) getCommands.invoke(screen));
    }

    static void keys(ConverterCanvas canvas, int... keyCodes) {
        for (int keyCode : keyCodes) {
            canvas.keyReleased(keyCode);
        }
    }

    /** Paints the screen once; drawRates computes the converted amounts. */
    static void paint(ConverterCanvas canvas) {
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }
}
