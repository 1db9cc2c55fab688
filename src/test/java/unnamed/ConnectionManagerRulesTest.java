/*
 * Queues two downloads on the shared ConnectionManager and steps its queue by hand with tick().
 * The private current field shows which task is running.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The download queue: which task tick() makes current. */
public class ConnectionManagerRulesTest {
    @Test public void preemptedTaskRunsAfterTheOneThatReplacedIt() throws Exception {
        ConnectionManager cm = ConnectionManager.getInstance();
        DownloadTask low = cm.loadWithTimeout("http://h/low.html", 1, 1, 60000); // waits for its deadline
        cm.tick();
        DownloadTask high = cm.loadWithTimeout("http://h/high.html", 2, 1, 60000);
        cm.tick();
        assertSame(high, Phone.field(cm, "current"));
        // Marking high complete lets the later ticks return to low.
        high.isComplete = true;
        cm.tick();
        cm.tick();
        assertSame(low, Phone.field(cm, "current"));
    }
}
