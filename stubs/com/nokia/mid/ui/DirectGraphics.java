// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the members of DirectGraphics that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;

    /** Draws img at (x, y) by anchor, mirrored or turned as manipulation says. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
