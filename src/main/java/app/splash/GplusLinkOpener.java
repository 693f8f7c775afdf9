package app.splash;

import midlet.CMIDlet;

/**
 * Runs as a Thread so platformRequest, which may block, stays off the caller's thread.
 */
final class GplusLinkOpener extends Thread {

    // Opens the page named by the "gplus-url" property, or the default site.
    public final void run() {
        try {
            String url;
            // Falls back to the default site when the property is absent.
            if ((url = CMIDlet.instance.getAppProperty("gplus-url")) == null) {
                url = "http://gamestudio.example";
            }

            CMIDlet.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
