/*
 * Receives a recording's progress text and then a final stop notice.
 */
package callback;

public interface RecordCallback {
    void onStop();

    void onProgress(String text);
}
