/*
 * Checks the rules under the game's jobs without showing a window: a Game on a bare Frame gives a
 * Field stepped by hand in 60 Hz intervals, Keyboarder gets key events directly, and Skin reads
 * the default skin file or damaged copies.
 */
package com.fennolio.shariks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules that the jobs rest on: key sets, collisions, edges and skin files.
 */
public class RulesTest {
	/**
	 * About 16.7 ms; divided by the field's time unit, each update covers about 166.7 time units.
	 */
	private static final long FRAME = 1000000000L / 60;
	
	private final Game game = new Game(new Frame(), null);
	private final Field field = game.field;
	
	/** Starts a game with shariks that no key drives and that glide without drag. */
	private Player[] start(float... positions) {
		Player[] players = new Player[positions.length / 2];
		for (int i = 0; i < players.length; i++) players[i] = new Player(field, Color.GRAY, "p" + i);
		field.start(players);
		for (int i = 0; i < players.length; i++) {
			players[i].x = positions[2 * i];
			players[i].y = positions[2 * i + 1];
			// Zero drag keeps the set velocities from decaying.
			players[i].drag = 0;
		}
		// The first update after a start only ends the interval in which the game was not running.
		field.update(FRAME);
		return players;
	}
	
	private static KeyEvent key(int code) {
		return new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
	}
	
	@Test
	public void keyboarderCombinesTwoKeysIntoADiagonal() {
		Keyboarder k = new Keyboarder(field, Color.GREEN, "Green player", Keyboarder.KEYS_2);
		// In KEYS_2, P is north and the quote key east, as the later releases show.
		k.keyPressed(key(KeyEvent.VK_P));
		k.keyPressed(key(KeyEvent.VK_QUOTE));
		assertEquals(Player.NORTHEAST, k.getDirection());
		// The keyboard's auto-repeat sends the last key's press again while both are held.
		k.keyPressed(key(KeyEvent.VK_QUOTE));
		assertEquals(Player.NORTHEAST, k.getDirection());
		k.keyReleased(key(KeyEvent.VK_P));
		assertEquals(Player.EAST, k.getDirection());
		k.keyPressed(key(KeyEvent.VK_P));
		k.keyReleased(key(KeyEvent.VK_QUOTE));
		assertEquals(Player.NORTH, k.getDirection());
		k.keyPressed(key(KeyEvent.VK_L));
		assertEquals(Player.NORTHWEST, k.getDirection());
		k.keyPressed(key(KeyEvent.VK_SEMICOLON));
		// Pressing the semicolon, south, while P and L are held gives south alone.
		assertEquals(Player.SOUTH, k.getDirection());
		k.keyReleased(key(KeyEvent.VK_SEMICOLON));
		assertEquals(-1, k.getDirection());
		k.keyPressed(key(KeyEvent.VK_UP));
		assertEquals(-1, k.getDirection());
	}
	
	@Test
	public void collisionConservesMomentumWithoutOverlap() {
		// p1 sits 7 units lower, so they meet off centre, closing at 2.0 model lengths per time
		// unit, about 3.3 field units a frame.
		Player[] p = start(300, 273, 360, 280);
		p[0].vx = 1.5f;
		p[1].m = 2 * Player.MASS;
		p[1].vx = -0.5f;
		// Momentum 1.5m − 2m·0.5 = 0.5m; the energy leaves out the half on both sides: 2.25m +
		// 0.5m = 2.75m.
		float px = p[0].m * p[0].vx + p[1].m * p[1].vx;
		float energy = p[0].m * p[0].vx * p[0].vx + p[1].m * p[1].vx * p[1].vx;
		for (int i = 0; i < 60; i++) {
			field.update(FRAME);
			float dx = p[1].x - p[0].x;
			float dy = p[1].y - p[0].y;
			assertTrue("overlap", Math.sqrt(dx * dx + dy * dy) >= 2 * Player.RADIUS - 0.01);
		}
		assertTrue("collided", p[1].vx > 0);
		// The line of centres points down toward p1, so the impulse pushes p0 up and p1 down.
		assertTrue("off centre", p[0].vy < 0 && p[1].vy > 0);
		assertEquals(px, p[0].m * p[0].vx + p[1].m * p[1].vx, Math.abs(px) * 1e-4);
		assertEquals(0, p[0].m * p[0].vy + p[1].m * p[1].vy, Math.abs(px) * 1e-4);
		float after = p[0].m * (p[0].vx * p[0].vx + p[0].vy * p[0].vy) + p[1].m * (p[1].vx * p[1].vx + p[1].vy * p[1].vy);
		assertEquals(energy, after, energy * 1e-4);
	}
	
	@Test
	public void edgesTurnShariksBack() {
		Player p = start(760, 20)[0];
		// Each axis moves 3 field units a frame, toward the nearby right and top edges.
		p.vx = 1.8f;
		p.vy = -1.8f;
		for (int i = 0; i < 60; i++) {
			field.update(FRAME);
			assertTrue("x " + p.x, p.x >= p.r && p.x <= field.width - p.r);
			assertTrue("y " + p.y, p.y >= p.r && p.y <= field.height - p.r);
		}
		assertTrue(p.vx < 0 && p.vy > 0);
	}
	
	@Test
	public void skinFilesOfAnotherKindOrTruncatedAreRefused() throws Exception {
		byte[] skin = Files.readAllBytes(Paths.get("skins/default.bin"));
		byte[] other = Arrays.copyOf(skin, skin.length);
		// Byte 3 lies inside the kind string after its two-byte length, so the header no longer
		// matches.
		other[3] = 'X';
		for (byte[] bytes : new byte[][] { other, Arrays.copyOf(skin, 200) }) {
			try {
				new Skin(game).load(new ByteArrayInputStream(bytes));
				fail("loaded");
			} catch (IOException e) {
				// refused
			}
		}
		
		Frame frame = (Frame) game.component;
		// The refused file must still lead to the menu, seen as a second key listener.
		game.startLoad(new ByteArrayInputStream(other));
		long end = System.currentTimeMillis() + 10000;
		while (frame.getKeyListeners().length < 2) {
			assertTrue("no menu after the error", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
