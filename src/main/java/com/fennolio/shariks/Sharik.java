/*
 * Base model of a round body with position, velocity, acceleration, mass, radius and drag, plus a
 * look that draws it. Subclasses add motion by overriding the driving and attracting forces, which
 * are zero here. The field is transient, so a deserialized sharik needs setField before use.
 */
package com.fennolio.shariks;

import java.io.Serializable;

/**
 * Basic sharik class. Subclass it to create a player.
 * 
 */
public abstract class Sharik implements Serializable {
	/**
	 * Transient, so it is null after deserialization until setField is called.
	 */
	protected transient Field field = null;
	float drag = 10f;
	float vx = 0f;
	float vy = 0f;
	float ax;
	float ay;
	float x;
	float y;
	float m;
	float r;
	SharikLook look;
	
	transient int cid;
	transient float ct;
	
	public Sharik() {
		
	}
	
	public Sharik(Field field) {
		this.field = field;
	}
	
	void setField(Field field) {
		this.field = field;
	}
	
	Vector2D getDrivingForce() {
	    return new Vector2D(0f, 0f);
	}
	
	Vector2D getAttractingForce(Sharik s) {
	    return new Vector2D(0f, 0f);
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "[(" + x + "," + y + "),v=(" + vx + "," + vy + "),m=" + m + ",r=" + r + ")]";
	}
}
