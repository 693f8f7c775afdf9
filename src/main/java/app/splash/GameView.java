/*
 * Lifecycle and size contract for a view backed by a Canvas.
 */
package app.splash;

import javax.microedition.lcdui.Canvas;

public interface GameView {

    void start();

    void stop();

    void reset();

    int getWidth();

    int getHeight();

    Canvas getCanvas();
}
