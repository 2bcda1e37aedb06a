/*
 * Image filter that tints grey pixels toward a player color and leaves other pixels and all alpha
 * values unchanged.
 */
package com.fennolio.shariks;

import java.awt.Color;
import java.awt.image.RGBImageFilter;
import java.io.Serializable;

public class PlayerColorFilter extends RGBImageFilter implements Serializable {
	private Color color;
	PlayerColorFilter(Color color) {
		this.color = color;
		canFilterIndexColorModel = true;
	}
	@Override
	public int filterRGB(int x, int y, int rgb) {
		int a = (rgb >> 24) & 0xff;
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >>  8) & 0xff;
		int b = (rgb >>  0) & 0xff;
		// only grey pixels are tinted with the player color
		if (r != g | r != b) return rgb;
		// Each channel is the mean of grey and player color: grey 100 with GREEN (0, 255, 0)
		// becomes (50, 177, 50).
		r = (color.getRed() + r) / 2;
		g = (color.getGreen() + g) / 2;
		b = (color.getBlue() + b) / 2;
		return ((a & 0xff) << 24) |
			   ((r & 0xff) << 16) |
			   ((g & 0xff) <<  8) |
			   ((b & 0xff) <<  0);
	}
}
