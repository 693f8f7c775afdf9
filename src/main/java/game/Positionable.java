/*
 * Contract for objects that can be placed, sped, layered, faded and measured.
 */
package game;

public interface Positionable {
	
	void setPosition(int x, int y);
	void setSpeed(int pix);
	void setLayer(int layer);
	void setAlpha(int alpha);
	int getWidth();
	int getHeight();

}
