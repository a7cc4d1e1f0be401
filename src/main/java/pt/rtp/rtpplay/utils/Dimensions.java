/*
 * Reads the display size once at construction and derives pixel sizes for the player area as
 * [width, height] pairs. There is one pair for each orientation and side-menu state. getDimensions
 * picks one pair using Utils.isMobile, Utils.menu_opened and the orientation passed in. Later
 * changes to the display or to the left margin are not reflected until a new instance is built.
 */
package pt.rtp.rtpplay.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;

import java.util.Arrays;

public class Dimensions {
    /**
     * Each array holds [width, height] in pixels.
     */
    float[] screenDimensions, menuClosedLandscape, menuClosedPortrait, menuOpenedLandscape, menuOpenedPortrait;
    /**
     * scale[0] is the width fraction and scale[1] is the height fraction applied to the landscape
     * screen size.
     */
    float[] scale = {0.75F,0.60F};

	public Dimensions(Activity act){
        Display display = act.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        
        //GLOBAL
        screenDimensions  = new float[2];
        // The longer side is always stored first, so the sizes are landscape whatever the current
        // rotation. A 1080x1920 portrait display gives [1920, 1080].
        screenDimensions[0] = size.x>size.y? size.x : size.y; //Largura
        screenDimensions[1] = size.x<size.y? size.x : size.y; //Altura

        //Landscape Menu Closed
        menuClosedLandscape  = new float[2];
        // With a 1920x1080 screen this gives [1440, 648].
        menuClosedLandscape[0] = screenDimensions[0]*scale[0];
        menuClosedLandscape[1] = screenDimensions[1]*scale[1];
        
        //Landscape Menu Opened
        menuOpenedLandscape = new float[2];
        // The open menu takes the left margin out of the landscape width.
        menuOpenedLandscape[0] = screenDimensions[0]*scale[0] - Utils.getLeftMargin(act.getBaseContext());
        menuOpenedLandscape[1] = screenDimensions[1]*scale[1];
        
        //Portrait Menu Closed
        menuClosedPortrait = new float[2];
        // Portrait uses the full short side as width and 60% of the long side as height. A
        // 1920x1080 screen gives [1080, 1152].
        menuClosedPortrait[0] = screenDimensions[1];
        menuClosedPortrait[1] = screenDimensions[0]*scale[1];

        //Portrait Menu Opened
        menuOpenedPortrait = new float[2];
        menuOpenedPortrait[0] = screenDimensions[1] - Utils.getLeftMargin(act.getBaseContext());
        menuOpenedPortrait[1] = screenDimensions[0]*scale[1];

        D.log("RTP Play", "DIMS:"+toString());
    }
    
    public float[] getDimensions(boolean isFull, int orientation){
    	// On mobile, orientation and menu state are ignored. On other devices, portrait fullscreen
    	// builds a new swapped array on each call. Every other case returns the stored arrays
    	// themselves, so a caller that writes into them changes later results.
    	return (Utils.isMobile)? (isFull?screenDimensions:menuClosedPortrait)
    		:
    		(
    				(Configuration.ORIENTATION_LANDSCAPE==orientation)?
    				(isFull?screenDimensions:Utils.menu_opened?menuOpenedLandscape:menuClosedLandscape)
					:
					(isFull?new float[]{screenDimensions[1],screenDimensions[0]}:Utils.menu_opened?menuOpenedPortrait:menuClosedPortrait)
			)
		;
    }

	/*
	 * GETTERS & SETTERS
	 */
    
	public float[] getScreenDimensions() {
		return screenDimensions;
	}
	
	public void setScreenDimensions(float[] screenDimensions) {
		this.screenDimensions = screenDimensions;
	}
	
	public float[] getMenuClosedLandscape() {
		return menuClosedLandscape;
	}
	
	public void setMenuClosedLandscape(float[] menuClosedLandscape) {
		this.menuClosedLandscape = menuClosedLandscape;
	}
	
	public float[] getMenuClosedPortrait() {
		return menuClosedPortrait;
	}
	
	public void setMenuClosedPortrait(float[] menuClosedPortrait) {
		this.menuClosedPortrait = menuClosedPortrait;
	}
	
	public float[] getMenuOpenedLandscape() {
		return menuOpenedLandscape;
	}
	
	public void setMenuOpenedLandscape(float[] menuOpenedLandscape) {
		this.menuOpenedLandscape = menuOpenedLandscape;
	}
	
	public float[] getMenuOpenedPortrait() {
		return menuOpenedPortrait;
	}
	
	public void setMenuOpenedPortrait(float[] menuOpenedPortrait) {
		this.menuOpenedPortrait = menuOpenedPortrait;
	}

	@Override
	public String toString() {
		return "Dimensions [screenDimensions=" + Arrays.toString(screenDimensions) + ", menuClosedLandscape="
				+ Arrays.toString(menuClosedLandscape) + ", menuClosedPortrait=" + Arrays.toString(menuClosedPortrait)
				+ ", menuOpenedLandscape=" + Arrays.toString(menuOpenedLandscape) + ", menuOpenedPortrait="
				+ Arrays.toString(menuOpenedPortrait) + ", scale=" + Arrays.toString(scale) + "]";
	}

}
