/*
 * One static, writable recording path that every caller shares.
 */
package utils;

public class StoragePaths {
    public static String recordPath = "";
}
