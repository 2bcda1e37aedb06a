/*
 * Loads skin images from a resource stream and serves them to the renderer and sharik looks. load
 * reads resources one at a time, reporting progress through the game status, and stores images by
 * resource name; any image not present in the stream stays null.
 */
package com.fennolio.shariks;

import com.fennolio.util.ResourceLoader;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

/**
 * Skin class.
 * 
 */
class Skin {
	private final Game game;
    /**
     * Indexed by orientation, so the eight slots match Player's eight directions.
     */
    private Image[] head = new Image[8];
    private Image tail = null;
    private Image crazy = null;
    private Image background = null;
    private Image foreground = null;
    Thread loadThread;
    
    Skin(Game game) {
    	this.game = game;
    }
    
    void load(InputStream in) throws IOException, InterruptedException {
        ResourceLoader loader = new ResourceLoader(game.component, "Shariks Skin", in);
        while (true) {
            // Progress runs to 255, which ends the load; 128 shows as (128 * 100) / 255 = 50%.
            // Status is reported before the check, so 100% is shown too.
            int progress = loader.loadNext();
        	game.setStatus("Loading Skin (" + (progress * 100) / 255 + "%)...");
            if (progress == 255) break;
            String name = loader.getResourceName();
            // Only type 8 (image) resources are kept; any other type is skipped.
            switch (loader.getResourceType()) {
            case 8: // image resource
                if ("sharik-tail".equals(name)) {
                    tail = loader.getImage();
                } else if ("sharik-crazy".equals(name)) {
                    crazy = loader.getImage();
                } else if ("background".equals(name)) {
                    background = loader.getImage();
                } else if ("foreground".equals(name)) {
                    foreground = loader.getImage();
                } else if (name.startsWith("sharik-head")) {
                    // The suffix after the 11-character prefix is the slot: "sharik-head3" fills
                    // head[3]. Indexes of 8 or more are ignored; a non-numeric suffix throws
                    // NumberFormatException and ends the load.
                    int index = Integer.parseInt(name.substring(11));
                    if (index < head.length) head[index] = loader.getImage();
                }
                break;
            }
        }
    }
    
    Image getCrazyImage() {
        return crazy;
    }
    
    Image getTailImage() {
        return tail;
    }
    
    /**
     * Returns null for an orientation whose head image was not in the skin.
     */
    Image getHeadImage(int orientation) {
        return head[orientation];
    }
    
    Image getBackground() {
        return background;
    }
    
    Image getForeground() {
        return foreground;
    }
}
