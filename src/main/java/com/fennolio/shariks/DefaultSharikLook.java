package com.fennolio.shariks;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * Default sharik look: the skin's tail image with the head image for the orientation over it,
 * both tinted with the player colour.
 * 
 */
class DefaultSharikLook implements SharikLook {
	private final PlayerColorFilter filter;
	/** Tinted and scaled images, rebuilt when the size changes. */
	private transient Image tail;
	private transient Image[] head;
	
	DefaultSharikLook(Color color) {
		filter = new PlayerColorFilter(color);
	}
	
	@Override
	public void render(Sharik model, Graphics2D g, int orientation) {
		Game game = model.field.game;
		float scale = model.field.getScale();
		int d = Math.round(2 * model.r * scale);
		int left = Math.round(model.x * scale) - d / 2;
		int top = Math.round(model.y * scale) - d / 2;
		// The cache is transient, so it is created again after deserialization.
		if (head == null) head = new Image[8];
		
		Image image = game.skin.getTailImage();
		if (image != null) {
			tail = game.renderer.scale(image, tail, d, d, filter);
			g.drawImage(tail, left, top, null);
		}
		image = game.skin.getHeadImage(orientation);
		if (image != null) {
			head[orientation] = game.renderer.scale(image, head[orientation], d, d, filter);
			g.drawImage(head[orientation], left, top, null);
		}
	}
}
