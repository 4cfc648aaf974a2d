/*
 * Boots the emulated MIDlet, picks the Beenden command on its current screen, then waits until the
 * emulator's current MIDlet is no longer that same instance.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        AppMidlet app = Emulator.start();
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        Emulator.command(app.getScreen(), "Beenden");
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != app);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
