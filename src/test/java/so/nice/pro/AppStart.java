/*
 * A command-line driver that runs the app inside Robolectric as a single JUnit test. main passes
 * its arguments through a system property, because the runner builds the test instance itself. The
 * stack of Screen entries acts as the back stack, with the last entry shown. After each step,
 * settle idles the main looper, opens activities the app started and removes finished ones,
 * passing results back. screen then prints the visible views. start, step, top and setOut are
 * public, so other code can drive the same flow.
 */
package so.nice.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app on Robolectric. Starts the application, then the launcher activity of
 * the manifest or the activity named in the arguments (with key=value extras: true/false become
 * booleans, whole numbers ints, anything else strings), and carries out the steps read one a line
 * from standard input, printing the screen after each:
 * click ID | type ID TEXT | back | wait MS | shot FILE | screen | media URL MS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {

    /**
     * Arguments are joined with newlines, so one argument cannot itself contain a newline; the
     * exit code is 0 only when the run test passed, and each failure's stack trace goes to
     * standard error.
     */
    public static void main(String[] args) {
        System.setProperty("appstart.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One opened activity, and the request code it was started for (-1: no result wanted). */
    private static class Screen {
        /**
         * Builds and drives the activity through its lifecycle; pause, stop, resume and destroy
         * are all called on it.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * Kept so that a result can later be delivered against the intent that started this
         * activity.
         */
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * The last entry is the shown activity; an empty stack means the app has closed, which ends
     * the step loop.
     */
    private final List<Screen> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private PrintStream out = System.out;
    /**
     * Remembers the toast already printed, so each toast is printed once even though the latest
     * toast stays the same across steps.
     */
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        String args = System.getProperty("appstart.args", "");
        // Without this check an empty property would split into one empty argument and be read as
        // an activity name.
        start(args.isEmpty() ? new String[0] : args.split("\n"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading stops at the end of input or as soon as the stack is empty; blank lines are
        // skipped and each step is echoed before it runs.
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                out.println("> " + line.trim());
                step(line.trim());
            }
        }
    }

    /** Prints the steps' screens to another stream. */
    public void setOut(OutputStream stream) {
        out = new PrintStream(stream, true);
    }

    /** Opens the activity named by args[0] (the launcher when none) with args[1..] as extras. */
    public Activity start(String... args) throws Exception {
        Intent intent;
        // With no arguments the manifest's launcher intent is used, and a manifest without one
        // fails here.
        if (args.length == 0) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("the manifest names no launcher activity");
            }
        } else {
            intent = new Intent().setClassName(app, activityName(args[0]));
        }
        for (int i = 1; i < args.length; i++) {
            // The key runs up to the first '=', so an argument with no '=' throws
            // StringIndexOutOfBoundsException; "n=42" gives an int, "n=1234567890" (ten digits)
            // stays a string so it cannot overflow int, and "f=True" stays a string because the
            // boolean match is case-sensitive.
            String key = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(key.length() + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        // -1 marks that no result is wanted; settle then opens or closes whatever the new activity
        // does during setup.
        open(intent, -1);
        settle();
        // Null when the started activity finished at once and the stack emptied.
        return stack.isEmpty() ? null : top();
    }

    /**
     * Accepts a full class name or a dotted suffix, so "Activity.ToolActivity" matches
     * "so.nice.pro.Activity.ToolActivity"; the first manifest entry that matches wins.
     */
    private String activityName(String name) throws Exception {
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    private void open(Intent intent, int requestCode) throws Exception {
        // The intent must name a component; the class is loaded by name and must be an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) {
            // The covered activity is paused and stopped, as it would be when another opens over
            // it.
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        // setup() runs create, start, post-create and resume before the new screen is pushed.
        stack.add(new Screen(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
    }

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Carries out one step and prints the screen. */
    public void step(String line) throws Exception {
        // The line splits into at most three words, so the text of a type step may hold spaces;
        // "type ID" with no text clears the field.
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "click":
                find(words[1]).performClick();
                break;
            case "type":
                ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                // A showing dialog takes the back press first; otherwise the activity handles it,
                // and settle removes it if it finished.
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                // Each round sleeps 10 ms of real time so background threads can progress, and
                // advances the looper's clock by the same 10 ms.
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                break;
            case "shot":
                shot(words[1]);
                break;
            case "media":
                // Registers the given duration for the URL, with no preparation delay, so the
                // shadow media player can prepare that source.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(words[1]),
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(words[2]), 0));
                break;
            // Does nothing; the screen is printed by settle, as after every step.
            case "screen":
                break;
            default:
                // An unknown step is reported but still followed by settle and a screen print.
                out.println("unknown step: " + words[0]);
        }
        settle();
    }

    /** Runs the posted work, opens the activities the app started, and closes the finished ones. */
    private void settle() throws Exception {
        // Each round idles the looper, then handles one started activity or one finished top; the
        // loop ends once neither is left.
        while (!stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the next started intent removes it from the shadow's queue, so each started
            // activity is opened once.
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                // An intent with no component gives a null name, which activityName rejects, so
                // such intents are printed and skipped like those naming activities missing from
                // the manifest.
                String name = next.intent.getComponent() == null ? null : next.intent.getComponent().getClassName();
                try {
                    activityName(name);
                } catch (IllegalArgumentException e) {
                    out.println("started " + next.intent + " (not in this build)");
                    // continue goes back to idling and checks the next started intent.
                    continue;
                }
                open(next.intent, next.requestCode);
            } else if (top().isFinishing()) {
                // The shadow is taken before destroy so its result code and result intent can
                // still be read.
                Screen closed = stack.remove(stack.size() - 1);
                ShadowActivity shadow = shadowOf(closed.controller.get());
                closed.controller.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    // Only an activity opened with a request code of zero or more hands its result
                    // back, matched to the request by its starting intent.
                    if (closed.requestCode >= 0) {
                        shadowOf(top()).receiveResult(closed.intent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    // The uncovered activity was paused and stopped when covered, so it is resumed
                    // here.
                    stack.get(stack.size() - 1).controller.resume();
                }
            } else {
                break;
            }
        }
        screen();
    }

    /**
     * Walks the shown dialogs from the newest, returning the first that is still showing, or null.
     */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The view with that id name (name#N: the Nth shown one), in the dialog on top or else in the activity. */
    private View find(String name) {
        String[] parts = name.split("#");
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), id(parts[0]), found);
        }
        collect(top().getWindow().getDecorView(), id(parts[0]), found);
        // With no "#N" suffix the first match is used; N starts at 1.
        int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        if (found.size() < n) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return found.get(n - 1);
    }

    private int id(String name) {
        // Looks the name up among the app's ids first and then among the platform's; when neither
        // has it the id is 0.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private void collect(View view, int id, List<View> found) {
        // An invisible or gone view hides its whole subtree, so views inside it are never found.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Prints the shown views that have an id or a text, and the latest toast. */
    private void screen() {
        if (stack.isEmpty()) {
            out.println("== (the app is closed)");
            return;
        }
        out.println("== " + top().getClass().getSimpleName());
        // One count map serves both the dialog and the activity trees, so numbering continues from
        // the dialog into the activity.
        Map<String, Integer> seen = new HashMap<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            out.println("-- dialog");
            print(dialog.getWindow().getDecorView(), "", seen);
            out.println("-- under it");
        }
        print(top().getWindow().getDecorView(), "", seen);
        Toast toast = ShadowToast.getLatestToast();
        // Printed only when the latest toast differs from the one seen after the last step.
        if (toast != null && toast != lastToast) {
            out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        lastToast = toast;
    }

    private void print(View view, String indent, Map<String, Integer> seen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = null;
        try {
            // Ids that are zero or negative are treated as having no name, and an id made in code
            // makes the lookup throw Resources.NotFoundException, a RuntimeException.
            id = view.getId() <= 0 ? null : app.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // an id made in code has no name
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (id != null) {
            // The first view with a given name prints plainly, the second as name#2, the third as
            // name#3.
            int n = seen.merge(id, 1, Integer::sum);
            id += n > 1 ? "#" + n : "";
        }
        // Only views with an id or non-empty text get a line; a skipped view adds no indent, so
        // its children print at its own level.
        if (id != null || (text != null && text.length() > 0)) {
            out.println(indent + (id == null ? "-" : id) + " " + view.getClass().getSimpleName()
                    + (view instanceof Checkable ? (((Checkable) view).isChecked() ? " [x]" : " [ ]") : "")
                    + (text == null ? "" : " \"" + text + "\""));
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent, seen);
            }
        }
    }

    /** Writes a PNG of the window, with the dialog on top drawn in its middle over a dim. */
    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            // A translucent black layer dims the activity, and the dialog's decor view is then
            // centered, clipped to its own size and drawn over a white fill.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("wrote " + file);
    }
}
