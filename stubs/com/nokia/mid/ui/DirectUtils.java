/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. Only the one
 * member the game calls is here, written from that call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	/**
	 * A mutable image of the given size filled with argb. MicroEmulator's mutable images hold no
	 * alpha, so the alpha byte is lost.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// Nokia's DirectUtils keeps this alpha, giving a translucent image; this stub fills
		// opaque.
		g.setColor(argb & 0xffffff);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
