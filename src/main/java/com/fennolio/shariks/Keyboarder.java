/*
 * Steers a player from four keys chosen by the key set in keys, using the eight compass values 0
 * to 7 defined in Player. Key presses and releases combine two orthogonal keys into a diagonal and
 * split it again, and the resulting direction is polled through getDirection. The listener is
 * attached to the field's game component by setField or start and removed by stop or when the
 * field changes.
 */
package com.fennolio.shariks;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Controller with keyboard buttons.
 * 
 */
class Keyboarder extends Player implements KeyListener {
	public final static int KEYS_1 = 0;
	public final static int KEYS_2 = 1;
	public final static int KEYS_3 = 2;
	public final static int KEYS_4 = 3;
	
	/**
	 * -1 means no key held; it is transient and reset to -1 by readObject.
	 */
	private transient int direction = -1;
	private int keys;
	
	Keyboarder(Field field, Color color, String name, int keys) {
		super(field, color, name);
		this.keys = keys;
	}
	
	@Override
	void setField(Field field) {
		if (this.field != null) {
			this.field.game.component.removeKeyListener(this);
		}
		super.setField(field);
		if (this.field != null) {
			this.field.game.component.addKeyListener(this);
		}
	}
	
	@Override
	void start() {
		field.game.component.addKeyListener(this);
	}
	
	@Override
	void stop() {
		field.game.component.removeKeyListener(this);
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		// Keys outside the key set map to -1 and are ignored.
		int d = keyCodeToDirection(e.getKeyCode());
		if (d < 0) return;
		if (direction < 0) {
			direction = d;
		} else {
			// A second key a quarter turn from the held one makes the diagonal between them:
			// holding EAST (2) and pressing NORTH (0) gives (0 + 1) % 8 = NORTHEAST (1), in either
			// press order.
			if ( (d + 2) % 8 == direction ) {
				direction = (d + 1) % 8;
			} else if ( (direction + 2) % 8 == d ) {
				direction = (direction + 1) % 8;
			} else if ( (d + 1) % 8 == direction || (direction + 1) % 8 == d ) {
				// An auto-repeated press of a key that is part of the current diagonal keeps it.
			} else {
				direction = d;
			}
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		if (direction < 0) return;
		int d = keyCodeToDirection(e.getKeyCode());
		if (d < 0) return;
		// Releasing one key of a diagonal keeps the other: from NORTHEAST (1), releasing NORTH (0)
		// gives EAST (2), and releasing EAST (2) gives (1 + 7) % 8 = NORTH (0). A release
		// unrelated to the current direction changes nothing.
		if (direction == d) {
			direction = -1;
		} else if ( (d + 1) % 8 == direction ) {
			direction = (direction + 1) % 8;
		} else if ( (direction + 1) % 8 == d ) {
			direction = (direction + 7) % 8;
		}
	}
	
	private int keyCodeToDirection(int keyCode) {
		// An unknown key set returns -1 for every key, so that player never moves.
		switch (keys) {
		case KEYS_1: switch (keyCode) {
			case KeyEvent.VK_UP:   return Player.NORTH;
			case KeyEvent.VK_DOWN: return Player.SOUTH;
			case KeyEvent.VK_LEFT: return Player.WEST;
			case KeyEvent.VK_RIGHT:return Player.EAST;
			default:               return -1;
		}
		case KEYS_2: switch (keyCode) {
			case KeyEvent.VK_P:     return Player.NORTH;
			case KeyEvent.VK_QUOTE: return Player.EAST;
			case KeyEvent.VK_L:     return Player.WEST;
			case KeyEvent.VK_SEMICOLON: return Player.SOUTH;
			default:                return -1;
		}
		case KEYS_3: switch (keyCode) {
			case KeyEvent.VK_Y: return Player.NORTH;
			case KeyEvent.VK_J: return Player.EAST;
			case KeyEvent.VK_G: return Player.WEST;
			case KeyEvent.VK_H: return Player.SOUTH;
			default:            return -1;
		}
		case KEYS_4: switch (keyCode) {
			case KeyEvent.VK_W: return Player.NORTH;
			case KeyEvent.VK_D: return Player.EAST;
			case KeyEvent.VK_A: return Player.WEST;
			case KeyEvent.VK_S: return Player.SOUTH;
			default:            return -1;
		}
		}
		return -1;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		//do nothing
	}
	
	@Override
	protected int getDirection() {
		return direction;
	}
	
	/**
	 * Resets the transient direction to "none" after deserialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		direction = -1;
	}
}
