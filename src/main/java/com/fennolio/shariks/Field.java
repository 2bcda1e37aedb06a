package com.fennolio.shariks;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Game field: holds the players of the current game, moves them and draws them.
 * update and render run on the render thread, the other methods on the AWT event thread, so
 * the methods that touch the game state are synchronized.
 * 
 */
public class Field implements KeyListener {
	static final int RUNNING = 3;
	static final int PAUSED = 1;
	static final int STOPPED = 2;
	
	/**
	 * Nanoseconds in one model time unit. Sharik forces, masses, drag and velocities are given
	 * in model units: with Player's constants a held key gives a steady speed of 1.8 model
	 * lengths per time unit, reached with a time constant of m / drag = 3400 time units (0.34 s).
	 */
	private static final float TIME_UNIT = 100000f;
	/** Field units in one model length unit, so that the steady speed is 180 field units a second. */
	private static final float LENGTH_UNIT = 0.01f;
	/** Partner id of a collision with a left or right edge. */
	private static final int X_EDGE = -1;
	/** Partner id of a collision with a top or bottom edge. */
	private static final int Y_EDGE = -2;
	/** Most collisions resolved in one update; the rest of such a step is dropped. */
	private static final int MAX_COLLISIONS = 64;
	
	final Game game;
	/** Field size in field units. */
	final int width = 780;
	final int height = 546;
	
	Player[] players = new Player[0];
	private int state = 0;
	/** Set when the game (re)starts: the next interval still counts the time the game was not running. */
	private boolean restarted = false;
	
	Field(Game game) {
		this.game = game;
	}
	
	/**
	 * Largest scale at which the whole field fits the game's usable area.
	 */
	float getScale() {
		return Math.min((float) game.getWidth() / width, (float) game.getHeight() / height);
	}
	
	synchronized int getGameState() {
		return state;
	}
	
	/**
	 * Changes the game state; the render thread repaints slowly while the game is not running.
	 */
	synchronized void changeGameState(int state) {
		this.state = state;
		restarted = state == RUNNING;
		game.setLazyRenderMode(state != RUNNING);
		if (state == STOPPED) {
			for (Player p : players) p.stop();
		}
	}
	
	/**
	 * Ends the current game and starts a new one with the given players, placed apart in a row
	 * across the middle of the field.
	 */
	synchronized void start(Player[] players) {
		for (Player p : this.players) p.stop();
		this.players = players;
		for (int i = 0; i < players.length; i++) {
			players[i].x = width * (i + 1f) / (players.length + 1);
			players[i].y = height / 2f;
			players[i].start();
		}
		changeGameState(RUNNING);
	}
	
	/**
	 * Advances the running game by the given interval in nanoseconds.
	 */
	synchronized void update(long interval) {
		if (state != RUNNING) return;
		if (restarted) {
			restarted = false;
			return;
		}
		float dt = interval / TIME_UNIT;
		for (Player p : players) {
			Vector2D f = p.getDrivingForce();
			for (Player other : players) {
				if (other == p) continue;
				Vector2D a = p.getAttractingForce(other);
				f.add(a.x, a.y);
			}
			f.add(-p.drag * p.vx, -p.drag * p.vy);
			p.ax = f.x / p.m;
			p.ay = f.y / p.m;
		}
		for (Player p : players) {
			p.vx += p.ax * dt;
			p.vy += p.ay * dt;
		}
		move(dt);
	}
	
	/**
	 * Moves the shariks by their velocities for the given time, from one collision to the next.
	 */
	private void move(float time) {
		for (int n = 0; n < MAX_COLLISIONS && time > 0; n++) {
			Player first = null;
			for (int i = 0; i < players.length; i++) {
				Player p = players[i];
				p.cid = X_EDGE;
				p.ct = edgeTime(p.x, p.vx, p.r, width);
				float t = edgeTime(p.y, p.vy, p.r, height);
				if (t < p.ct) {
					p.ct = t;
					p.cid = Y_EDGE;
				}
				for (int j = i + 1; j < players.length; j++) {
					t = collisionTime(p, players[j]);
					if (t < p.ct) {
						p.ct = t;
						p.cid = j;
					}
				}
				if (p.ct < time && (first == null || p.ct < first.ct)) first = p;
			}
			float t = first == null ? time : first.ct;
			for (Player p : players) {
				p.x += p.vx * LENGTH_UNIT * t;
				p.y += p.vy * LENGTH_UNIT * t;
			}
			time -= t;
			if (first == null) break;
			if (first.cid == X_EDGE) {
				first.vx = -first.vx;
				first.x = Math.max(first.r, Math.min(width - first.r, first.x));
			} else if (first.cid == Y_EDGE) {
				first.vy = -first.vy;
				first.y = Math.max(first.r, Math.min(height - first.r, first.y));
			} else {
				collide(first, players[first.cid]);
			}
		}
	}
	
	/**
	 * Time until a sharik at x with velocity v and radius r reaches an edge of [0, size] on that
	 * axis, infinite if it does not move.
	 */
	private static float edgeTime(float x, float v, float r, float size) {
		if (v < 0) return Math.max(0f, (r - x) / (v * LENGTH_UNIT));
		if (v > 0) return Math.max(0f, (size - r - x) / (v * LENGTH_UNIT));
		return Float.POSITIVE_INFINITY;
	}
	
	/**
	 * Time until two shariks touch, infinite if they do not approach each other.
	 */
	private static float collisionTime(Sharik a, Sharik b) {
		float dx = b.x - a.x;
		float dy = b.y - a.y;
		float ux = (b.vx - a.vx) * LENGTH_UNIT;
		float uy = (b.vy - a.vy) * LENGTH_UNIT;
		float approach = dx * ux + dy * uy;
		if (approach >= 0) return Float.POSITIVE_INFINITY;
		float c = dx * dx + dy * dy - (a.r + b.r) * (a.r + b.r);
		if (c <= 0) return 0f;
		float disc = approach * approach - (ux * ux + uy * uy) * c;
		if (disc < 0) return Float.POSITIVE_INFINITY;
		// The smaller root of |d + u t| = a.r + b.r, in the form that keeps float precision.
		return c / (-approach + (float) Math.sqrt(disc));
	}
	
	/**
	 * Elastic collision of two touching shariks, by their masses.
	 */
	private static void collide(Sharik a, Sharik b) {
		float dx = b.x - a.x;
		float dy = b.y - a.y;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		float nx = dx / d;
		float ny = dy / d;
		// Closing speed along the line of centres, negative while they approach.
		float vn = (b.vx - a.vx) * nx + (b.vy - a.vy) * ny;
		float j = 2 * vn / (a.m + b.m);
		a.vx += j * b.m * nx;
		a.vy += j * b.m * ny;
		b.vx -= j * a.m * nx;
		b.vy -= j * a.m * ny;
	}
	
	/**
	 * Draws the players; g is translated to the field's corner and is in pixels.
	 */
	synchronized void render(Graphics2D g) {
		for (Player p : players) {
			p.look.render(p, g, p.getOrientation());
		}
	}
	
	/**
	 * Escape while the game runs pauses it and shows the menu. The menu's own listener handles
	 * Escape and Enter there.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE && getGameState() == RUNNING) {
			changeGameState(PAUSED);
			game.displayMenu();
		}
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
	}
}
