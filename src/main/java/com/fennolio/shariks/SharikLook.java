/*
 * Draws a sharik model onto graphics for a given orientation value.
 */
package com.fennolio.shariks;

import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * Sharik graphical representation class.
 * 
 */
interface SharikLook extends Serializable {
	void render(Sharik model, Graphics2D g, int orientation);
}
