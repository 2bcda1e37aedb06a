package com.fennolio.shariks;

/**
 * Mutable two-dimensional vector, used for forces.
 * 
 */
class Vector2D {
	float x;
	float y;
	
	Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Adds the given components to this vector in place.
	 */
	void add(float dx, float dy) {
		x += dx;
		y += dy;
	}
}
