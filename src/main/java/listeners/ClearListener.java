package listeners;

/**
 * Called when a playback or a highlight has ended.
 */
public interface ClearListener {
    void onClear();
}
