package cz.peldedex.contracts.android.meditationeasy.utils;

import android.content.Context;

import cz.peldedex.contracts.android.meditationeasy.model.Meditation;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it. A null or missing file does nothing.
     */
    public static void deleteDir(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * True when meditations are cached and every one that is not a preview has both its
     * "<id>.audio_en" and "<id>.audio_de" file, as DownloadService names them.
     */
    public static boolean checkIfAudioIsDownloaded(Context context) {
        ArrayList<Meditation> meditations = DBUtils.getAllCachedMeditations();
        File dir = context.getExternalFilesDir(null);
        if (meditations.isEmpty() || dir == null) {
            return false;
        }
        for (Meditation meditation : meditations) {
            if (meditation.isPreview()) {
                continue;
            }
            if (!new File(dir, meditation.getId() + ".audio_en").exists()
                    || !new File(dir, meditation.getId() + ".audio_de").exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Size of everything under the folder as "<number> <unit>" (units of 1024: B, KB, MB, GB,
     * TB; one decimal at most, a dot as separator), e.g. "12.5 MB". An empty or missing folder
     * gives "0".
     */
    public static String readableFolderSize(File dir) {
        long size = folderSize(dir);
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(size / Math.pow(1024, group)) + " " + units[group];
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }
}
