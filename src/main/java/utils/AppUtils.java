/*
 * Holds static helpers for toasts, the keyboard, accent stripping, network state and recorded
 * phrase files. getRecordFileName names a phrase's WAV file inside getRecordDirectory, and
 * playRecord reads that file back whole and hands its bytes to AudioPlayer.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Normalizer;

import listeners.ClearListener;

public class AppUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the Vietnamese accents one character for one, so the result has the input's length.
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // đ and Đ are separate letters with no canonical decomposition, so NFD alone would
            // keep them.
            if (c == 'đ') {
                c = 'd';
            } else if (c == 'Đ') {
                c = 'D';
            } else if (c > 127) {
                // NFD splits an accented letter into its base and its combining marks, with the
                // base first, so 'ế' gives 'e'. Characters with no decomposition stay as they are.
                c = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
            }
            out.append(c);
        }
        return out.toString();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // When nothing is focused, the window's decor view still supplies a token for hiding
            // the keyboard.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(float dp, Context context) {
        // The result is rounded to the nearest pixel: 10 dp at density 1.5 is 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The app has no purchase flow, so it is never paid for. */
    public static boolean isSubscribed(Context context) {
        return false;
    }

    public static File getRecordDirectory(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "records");
        dir.mkdirs();
        return dir;
    }

    public static String getRecordFileName(String english) {
        // Strips \ / : * ? " < > | and then trims, so "What? Why?" becomes "What Why.wav".
        return english.replaceAll("[\\\\/:*?\"<>|]", "").trim() + ".wav";
    }

    public static void playRecord(String english, ClearListener listener, Activity activity) {
        File file = new File(getRecordDirectory(activity), getRecordFileName(english));
        // The whole file is read into memory. A missing file raises FileNotFoundException, which
        // is printed; nothing then plays and the listener is not called.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            AudioPlayer.getInstance().play(data, activity, listener);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
