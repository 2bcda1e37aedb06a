/*
 * Draws each frame in layers: the skin background scaled to the field size, then the field, then
 * the scaled foreground, then a text message overlay. Scaled images are cached and rebuilt only
 * when the target size changes. Messages can be set from any thread under the object's lock; each
 * setMessage asks the game for a repaint, and the message is drawn into a translucent buffer with
 * centered, shadowed lines.
 */
package com.fennolio.shariks;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.Kernel;
import java.util.StringTokenizer;

class Renderer {
	private final Game game;
	private final Skin skin;
	private final Component target;
	
	private volatile String message = null;
	private boolean messageUpdated = false;
	/**
	 * -1 means the message never expires; otherwise it is a System.currentTimeMillis time after
	 * which render clears it.
	 */
	private long messageClearTime = -1;
	
	private Image background = null;
	private Image foreground = null;
	
	private BufferedImage messageBuffer = null;
	
	Renderer(Game game) {
		this.game = game;
		this.skin = game.skin;
		this.target = game.component;
	}
	
	void setMessage(String text) {
		synchronized (this) {
			message = text;
			messageUpdated =  true;
			messageClearTime = -1;
		}
		// Called after releasing the lock so the repaint request does not hold the renderer's
		// monitor.
		game.update();
	}
	
	void setMessage(String text, long period) {
		synchronized (this) {
			message = text;
			messageUpdated =  true;
			// With period 3000 the message is cleared by the first render more than three seconds
			// later.
			messageClearTime = System.currentTimeMillis() + period;
		}
		game.update();
	}
	
	public void render(Graphics2D g) {
		int width, height;
		
		// With a field, the frame is the field size times its scale, not the full component size;
		// Game already translated g to center it.
		if (game.field != null) {
			width = (int) (game.field.width * game.field.getScale());
			height = (int) (game.field.height * game.field.getScale());
		} else {
			width = game.getWidth();
			height = game.getHeight();
		}
				
		if (skin.getBackground() != null) {
			background = scale(skin.getBackground(), background, width, height, null);
			g.drawImage(background, 0, 0, null);
		} else {
			g.setBackground(Color.GRAY);
			g.clearRect(0, 0, width, height);
		}
		
		if (game.field != null) {
			game.field.render(g);
		}
		
		if (skin.getForeground() != null) {
			foreground = scale(skin.getForeground(), foreground, width, height, null);
			g.drawImage(foreground, 0, 0, null);
		}

		// The unsynchronized null check skips the lock on frames without a message; the check is
		// repeated inside because another thread or the expiry below may have changed it.
		if (message != null) {
			synchronized (this) {
				if (messageClearTime > 0 && messageClearTime < System.currentTimeMillis()) {
					message = null;
					messageClearTime = -1;
				}
				if (message != null) {
					if (messageUpdated) {
						// The buffer is recreated only when the frame size changes, then cleared
						// to fully transparent before the text is drawn.
						if (messageBuffer == null || messageBuffer.getWidth() != width || messageBuffer.getHeight() != height) {
							messageBuffer = game.component.getGraphicsConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
						}
						Graphics2D mg = messageBuffer.createGraphics();
						mg.setComposite(AlphaComposite.Clear);
						mg.fillRect(0, 0, width, height);
						mg.setComposite(AlphaComposite.SrcOver);
						mg.addRenderingHints( new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON) );
						mg.setColor(Color.white);
						mg.setFont(new Font("SansSerif", Font.BOLD, 24));
						drawStringInRect(message, 0, 0, width, height, 2, 0, 2, mg);
						mg.dispose();
					}
					g.drawImage(messageBuffer, 0, 0, null);
				}
			}
		}
	}
	
	Image scale(Image image, Image cached, int width, int height, ImageFilter filter) {
		// Returns the cached image when its size already matches, so scaling and filtering happen
		// only after a resize or on first use.
		if (cached != null && cached.getWidth(null) == width && cached.getHeight(null) == height) {
			return cached;
		}
        // Locks the skin while building the image.
        synchronized (skin) {
			MediaTracker tracker = new MediaTracker(target);
			if (filter != null) {
				image = target.createImage(new FilteredImageSource(image.getSource(), filter));
			}
			image = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
			tracker.addImage(image, 0);
			try {
				// Blocks the render thread until scaling completes. After an interrupt, the image
				// may be incomplete, and the interrupt is kept so that Game.stop still ends the loop.
				tracker.waitForID(0);
			} catch (InterruptedException e) {
				System.err.println(e);
				Thread.currentThread().interrupt();
			}
			return image;
		}
	}
	
	// align: 1 = left, 3 = right, anything else = centered
	void drawStringInRect(String s, int x, int y, int w, int h, int align, int gap, int shadow, Graphics2D g) {
		int BLUR_WIDTH = 4;
		
		
		x += gap;
		w = w - gap - gap;
		FontMetrics fm = g.getFontMetrics();
		StringTokenizer st = new StringTokenizer(s, "\n");
		int sh = fm.getHeight();
		// Centers the block of lines vertically, then moves to the first baseline: 3 lines of
		// height 30 in h = 546 start at y + 228 + ascent. StringTokenizer drops empty tokens, so
		// consecutive newlines give no blank line; a blank line needs a token such as a single
		// space.
		int sy = y + Math.round((h - sh * st.countTokens()) / 2f) + fm.getAscent();

		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			int sw = fm.stringWidth(line);
			int sx;
			switch (align) {
			case 1:
				sx = x;
				break;
			case 3:
				sx = x + w - sw;
				break;
			default:
				sx = x + (w - sw) / 2;
			}
			
			if (shadow != 0) {
				// The shadow is the line drawn in black on an image padded by BLUR_WIDTH, blurred
				// with a 3 by 3 box kernel whose weights sum to 1, and drawn shadow pixels down
				// and right of the text.
				BufferedImage si = target.getGraphicsConfiguration().createCompatibleImage(sw + BLUR_WIDTH, sh + BLUR_WIDTH, Transparency.TRANSLUCENT);
				Graphics2D sig = si.createGraphics();
				sig.setRenderingHints(g.getRenderingHints());
				sig.setFont(g.getFont());
				sig.setColor(Color.black);
				sig.drawString(line, BLUR_WIDTH / 2, fm.getAscent() + BLUR_WIDTH / 2);
				sig.dispose();
				Kernel kernel = new Kernel(
				    3, 3,
				    new float[]  {1f/9, 1f/9, 1f/9,
				                  1f/9, 1f/9, 1f/9,
				                  1f/9, 1f/9, 1f/9});
				BufferedImageOp op = new ConvolveOp(kernel); 
				g.drawImage(si, op, sx + shadow - BLUR_WIDTH / 2, sy + shadow - BLUR_WIDTH / 2 - fm.getAscent());
			}
			g.drawString(line, sx, sy);
			sy += sh;
		}
	}
}
