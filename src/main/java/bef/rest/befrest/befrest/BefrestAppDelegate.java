/*
 * Callbacks for the app moving into the foreground or the background.
 */
package bef.rest.befrest.befrest;

public interface BefrestAppDelegate {
    void onAppForeground();
    void onAppBackground();
}
