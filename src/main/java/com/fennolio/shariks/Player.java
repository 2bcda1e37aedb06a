/*
 * Player sharik with fixed mass and radius that adds a constant driving force in one of eight
 * compass directions. The direction comes from getDirection, which is -1 (no force) here and is
 * overridden by controllers such as Keyboarder.
 */
package com.fennolio.shariks;

import java.awt.Color;

/**
 * Player implementation.
 * 
 */
public class Player extends Sharik {
	/**
	 * Values run clockwise in steps of 45 degrees, so (d + 2) % 8 is a quarter turn and (d + 1) %
	 * 8 the next diagonal.
	 */
	static final int NORTH     = 0;
	static final int NORTHEAST = 1;
	static final int EAST      = 2;
	static final int SOUTHEAST = 3;
	static final int SOUTH     = 4;
	static final int SOUTHWEST = 5;
	static final int WEST      = 6;
	static final int NORTHWEST = 7;
	
	static final float DRIVING_FORCE = 18f;
	/**
	 * Force on each axis for a diagonal direction: about 12.73, so a diagonal force has the same
	 * magnitude (18) as a straight one.
	 */
	static final float DIAGONAL_DRIVING_FORCE = DRIVING_FORCE / (float) Math.sqrt(2);
	static final float MASS = 34000f;
	static final float RADIUS = 12f;
	
	/**
	 * Keeps the last non-negative direction, so the player stays facing that way after keys are
	 * released.
	 */
	private int orientation = NORTH;
	private String name;
	
	public Player(Field field, Color color, String name) {
		super(field);
		m = MASS;
		r = RADIUS;
		this.name = name;
		look = new DefaultSharikLook(color);
	}
	
	public String getName() {
		return name;
	}
	
	protected int getDirection() {
		return -1;
	}
	
	int getOrientation() {
		return orientation;
	}

	void start() {
	}
	
	void stop() {
	}
	
	@Override
	Vector2D getDrivingForce() {
		// The force from Sharik is added to, not replaced. NORTH gives a negative y, so y grows
		// downward; EAST adds 18 to x.
		Vector2D f = super.getDrivingForce();
		int direction = getDirection();
		if (direction < 0) return f;
		orientation = direction;
		switch (direction) {
		case NORTH:
			f.add(0f, -DRIVING_FORCE);
			break;
		case NORTHEAST:
			f.add(DIAGONAL_DRIVING_FORCE, -DIAGONAL_DRIVING_FORCE);
			break;
		case EAST:
			f.add(DRIVING_FORCE, 0f);
			break;
		case SOUTHEAST:
			f.add(DIAGONAL_DRIVING_FORCE, DIAGONAL_DRIVING_FORCE);
			break;
		case SOUTH:
			f.add(0f, DRIVING_FORCE);
			break;
		case SOUTHWEST:
			f.add(-DIAGONAL_DRIVING_FORCE, DIAGONAL_DRIVING_FORCE);
			break;
		case WEST:
			f.add(-DRIVING_FORCE, 0f);
			break;
		case NORTHWEST:
			f.add(-DIAGONAL_DRIVING_FORCE, -DIAGONAL_DRIVING_FORCE);
			break;
		}
		return f;
	}
}
