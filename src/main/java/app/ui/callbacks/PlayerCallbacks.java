package app.ui.callbacks;

/**
 * Marks a registered video player listener (EventHub.videoListeners); it has no members.
 */
public interface PlayerCallbacks {
}
