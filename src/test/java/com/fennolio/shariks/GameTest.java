/*
 * Runs the whole program from Game.main in a real window: startGame waits for the menu, key and
 * type hand presses straight to the window's key listeners on the event thread, and the tests read
 * the field's players, state and listeners. closeWindow ends each test through the window's own
 * closing listeners.
 */
package com.fennolio.shariks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game's jobs, through Game.main in a real window; keys go to the window's key listeners.
 */
public class GameTest {
	private Frame frame;
	private Field field;
	/**
	 * Volatile because the look set by the resize test writes it on the render thread while the
	 * test thread polls it.
	 */
	private volatile AffineTransform drawnWith;
	
	/** Starts the program and waits for its menu, shown once the skin is loaded. */
	@Before
	public void startGame() throws Exception {
		Game.main(new String[0]);
		long end = System.currentTimeMillis() + 10000;
		// A second key listener next to the field's means the menu is up; the wait gives up after
		// ten seconds.
		while (field == null || frame.getKeyListeners().length < 2) {
			assertTrue("no menu shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
			for (Frame f : Frame.getFrames()) {
				if (!f.isDisplayable()) continue;
				for (KeyListener l : f.getKeyListeners()) {
					if (l instanceof Field) field = (Field) l;
				}
				frame = f;
			}
		}
	}
	
	@After
	public void closeWindow() throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (WindowListener l : frame.getWindowListeners()) {
				l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
	}
	
	private void key(int code, boolean pressed) throws Exception {
		EventQueue.invokeAndWait(() -> {
			KeyEvent e = new KeyEvent(frame, pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
			// The listeners are called directly on the event thread, so each effect is done when
			// key returns and the next assertion can read it.
			for (KeyListener l : frame.getKeyListeners()) {
				if (pressed) l.keyPressed(e); else l.keyReleased(e);
			}
		});
	}
	
	private void type(int... codes) throws Exception {
		for (int code : codes) {
			key(code, true);
			key(code, false);
		}
	}
	
	@Test
	public void startsWithTheSkinAndAMenuThatWraps() throws Exception {
		assertEquals("Shariks 0.3.0", frame.getTitle());
		assertEquals(780, field.game.getWidth());
		assertEquals(546, field.game.getHeight());
		Skin skin = field.game.skin;
		for (int i = 0; i < 8; i++) assertNotNull(skin.getHeadImage(i));
		assertNotNull(skin.getTailImage());
		assertNotNull(skin.getCrazyImage());
		assertNotNull(skin.getBackground());
		assertNotNull(skin.getForeground());
		
		// Up from the starting entry wraps round to the entry for four players.
		type(KeyEvent.VK_UP, KeyEvent.VK_ENTER);
		assertEquals(4, field.players.length);
		// After Escape, four presses of Down come back round to the entry for one player.
		type(KeyEvent.VK_ESCAPE, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
		assertEquals(1, field.players.length);
	}
	
	@Test
	public void eachKeySetDrivesItsOwnSharik() throws Exception {
		type(KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
		Player green = field.players[0];
		Player blue = field.players[1];
		assertEquals(Field.RUNNING, field.getGameState());
		float greenX = green.x;
		
		key(KeyEvent.VK_W, true);
		key(KeyEvent.VK_A, true);
		// 700 ms is about two of the 0.34 s time constants, so blue is near its steady 180 field
		// units a second before the 300 ms measurement.
		Thread.sleep(700);
		float x = blue.x;
		float y = blue.y;
		long time = System.nanoTime();
		Thread.sleep(300);
		double speed = Math.hypot(blue.x - x, blue.y - y) * 1e9 / (System.nanoTime() - time);
		assertTrue("speed " + speed, speed > 100 && speed < 300);
		// W and A together must move blue equally up and left, within 2 units.
		assertEquals("diagonal", x - blue.x, y - blue.y, 2f);
		assertEquals(Player.NORTHWEST, blue.getOrientation());
		// None of green's keys is held, so green must not have moved at all.
		assertEquals(greenX, green.x, 0f);
		
		key(KeyEvent.VK_W, false);
		key(KeyEvent.VK_A, false);
		Thread.sleep(3000);
		x = blue.x;
		Thread.sleep(300);
		assertEquals(x, blue.x, 0.5f);
	}
	
	@Test
	public void escapePausesAndResumesAndEnterStartsANewGame() throws Exception {
		type(KeyEvent.VK_ENTER);
		Player green = field.players[0];
		key(KeyEvent.VK_RIGHT, true);
		Thread.sleep(300);
		type(KeyEvent.VK_ESCAPE);
		assertEquals(Field.PAUSED, field.getGameState());
		float x = green.x;
		Thread.sleep(300);
		// update returns early while paused, so the position must not change at all.
		assertEquals(x, green.x, 0f);
		
		type(KeyEvent.VK_ESCAPE);
		assertEquals(Field.RUNNING, field.getGameState());
		Thread.sleep(300);
		// The restart flag drops the paused time from the first interval after resuming, so green
		// only keeps moving right.
		assertTrue(green.x > x);
		
		key(KeyEvent.VK_RIGHT, false);
		type(KeyEvent.VK_ESCAPE, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
		assertEquals(2, field.players.length);
		// The menu's listener and the old game's player are gone; only the field and the two new
		// players listen, in that order.
		assertEquals(Arrays.asList(field, field.players[0], field.players[1]), Arrays.asList(frame.getKeyListeners()));
	}
	
	@Test
	public void closingTheWindowStopsTheGame() throws Exception {
		type(KeyEvent.VK_ENTER);
		closeWindow();
		assertEquals(Field.STOPPED, field.getGameState());
		assertFalse(frame.isDisplayable());
		assertEquals(Arrays.asList(field), Arrays.asList(frame.getKeyListeners()));
	}
	
	@Test
	public void resizingScalesAndCentresTheField() throws Exception {
		type(KeyEvent.VK_ENTER);
		Player green = field.players[0];
		// The replacement look draws nothing and only records the transform the field hands it.
		green.look = (model, g, orientation) -> drawnWith = g.getTransform();
		Insets insets = frame.getInsets();
		EventQueue.invokeAndWait(() -> frame.setSize(1000 + insets.left + insets.right, 400 + insets.top + insets.bottom));
		
		// 400/546 ≈ 0.733 is below 1000/780 ≈ 1.28, so the height sets the scale; the field is
		// then about 571 pixels wide and starts about 214 pixels past the left inset.
		float scale = 400f / 546;
		float x = insets.left + (1000 - 780 * scale) / 2;
		// A frame begun before the resize event is handled still draws at the old place.
		long end = System.currentTimeMillis() + 5000;
		AffineTransform drawn = null;
		while (field.getScale() != scale || drawn == null || Math.abs(drawn.getTranslateX() - x) > 1) {
			assertTrue("not centred", System.currentTimeMillis() < end);
			Thread.sleep(50);
			drawn = drawnWith;
		}
		assertEquals(insets.top, drawn.getTranslateY(), 1);
	}
}
