/*
 * Drives the exit row of the main menu end to end. From the menu it moves up twice to row 7 with
 * music playing and confirms. It then checks that the loop thread ended, the music stopped, the
 * record store closed and the emulator no longer reports Phone's MIDlet as current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {
	@Test
	public void exitClosesRecordsStopsMusicEndsTheLoopAndDestroysTheMidlet() throws Exception {
		Phone phone = new Phone().toMenu(Phone.SOFT_LEFT).presses(Phone.UP, Phone.UP);
		assertEquals(7, phone.game.menuCursor);
		assertEquals(400, phone.music());
		phone.press(Phone.FIRE);
		// Waits up to thirty seconds for the frame loop's thread to return after the confirming
		// frame.
		phone.loop.join(30000);
		assertFalse(phone.loop.isAlive());
		assertEquals(-1, phone.music());
		try {
			((RecordStore) phone.field("recordStore")).getNumRecords();
			fail("the record store is open");
		} catch (RecordStoreNotOpenException e) {
		}
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
