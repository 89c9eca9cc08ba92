package utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the recordings: files whose name ends in ".wav", in any case.
 */
public class RecordFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".wav");
    }
}
