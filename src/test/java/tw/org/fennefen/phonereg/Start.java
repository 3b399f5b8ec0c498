/*
 * Turns a text file of steps into calls on the driver methods it inherits. Blank and comment-only
 * lines are dropped. A leading open line becomes an activity name plus key=value extras for open;
 * without one, launchMain starts the app. Each remaining line then goes to step in file order,
 * with the screen report printed under a == heading after every call and the collected errors
 * asserted empty once, at the end.
 */
package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Starts the app: {@code mvn -q -B test -Dtest=Start [-Dsteps=FILE]}. Starts the stand-in server,
 * launches FENNEFENActivity (the splash runs its 3 s) or, when the first step is
 * {@code open Activity key=value...}, that activity with those extras; then runs the steps of FILE,
 * one a line ({@code #} starts a comment), printing after each what the screen shows.
 * <pre>
 * click ID [ROW]                tap a view (ids as in the layouts; android:id/NAME for the platform's),
 *                               or the one in row ROW of a list
 * type ID TEXT                  enter text into a field
 * item ID POSITION [VIEW]       tap a row of a list, grid, spinner or recycler view (0 based), or the view VIEW in it
 * child ID GROUP CHILD          tap a child row of an expandable list
 * dialog ok|cancel|neutral|ID|N answer the showing dialog (a button, a view of it, row N of its list)
 * pick yyyy/MM/dd[/HH/mm]       set the showing date (and time) picker and press its OK
 * back                          the back key
 * result CODE ok|cancel k=v...  another app (e.g. the scanner: SCAN_RESULT=...) answers request CODE
 * push k=v...                   a push message with these extras arrives
 * token                         the device's push token is made or changed (token event)
 * location LAT LON              the device is at LAT, LON (GPS and network)
 * alarms                        every alarm set fires, as if its time had come
 * wait [SECONDS]                let the device clock run on SECONDS (default 0), then wait until idle
 * shot NAME                     save a picture of the screen as target/screens/NAME.png
 * open Activity k=v...          start an activity of the app (class relative to the app's package)
 * </pre>
 * Extra values "int:5", "long:5", "bool:true" and "bitmap:WxH" (a blank picture) give those types;
 * others are strings. The run fails at the end when a step failed or the app threw.
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        List<String> steps = new ArrayList<String>();
        // With no steps property, or a blank one, the list stays empty and the run only starts the
        // app and prints its first screen.
        String file = System.getProperty("steps");
        if (file != null && !file.trim().isEmpty()) {
            File f = new File(file);
            // A relative path that does not exist from the working directory is tried again under
            // the basedir property, falling back to user.dir; a file missing in both places makes
            // readAllLines throw.
            if (!f.isAbsolute() && !f.exists()) {
                f = new File(System.getProperty("basedir", System.getProperty("user.dir")), file);
            }
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                // A # begins a comment only at the line start or after whitespace, so "click ok  #
                // next" becomes "click ok" while the # in "push url=a#b" stays in the value.
                String s = line.replaceFirst("(^|\\s)#.*$", "").trim();
                if (!s.isEmpty()) {
                    steps.add(s);
                }
            }
        }
        // Only the first step is checked, and the trailing space means a bare "open" is not taken
        // here; later open lines are left to step.
        if (!steps.isEmpty() && steps.get(0).startsWith("open ")) {
            // Splitting on whitespace means extra values cannot hold spaces; the line is trimmed
            // and begins with "open ", so w[1] always exists.
            String[] w = steps.remove(0).split("\\s+");
            Map<String, String> extras = new LinkedHashMap<String, String>();
            for (int i = 2; i < w.length; i++) {
                int eq = w[i].indexOf('=');
                // Words with no '=' or with '=' first are dropped; only the first '=' splits, so
                // url=a=b gives key url and value a=b, and a repeated key keeps its first position
                // but its last value.
                if (eq > 0) {
                    extras.put(w[i].substring(0, eq), w[i].substring(eq + 1));
                }
            }
            open(w[1], extras);
            print("start: open " + w[1]);
        } else {
            launchMain();
            print("start");
        }
        int n = 0;
        for (String s : steps) {
            // Printed after step returns, so each report shows the screen that step left.
            step(s);
            print("step " + (++n) + ": " + s);
        }
        assertTrue("errors: " + errors, errors.isEmpty());
    }

    private void print(String title) {
        System.out.println("== " + title);
        System.out.print(report());
        // Flushed so each report reaches the console before the next step starts.
        System.out.flush();
    }
}
