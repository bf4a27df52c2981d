/*
 * Stores downloaded images as files in one directory with no size limit. Each image sits next to a
 * text ".info" file holding its HTTP validators and dates. File names come from the key's hash
 * code: getSaveFile gives the path to write an image to, put(key, FileInfo) then writes the
 * metadata beside it, and get reads that metadata back but drops it when the image file is gone.
 * FileInfo is the in-memory form of one entry and owns both the text format and its parsing.
 */
package ashy.earl.imageloader;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class UnlimitDiskCache {

    private static final String INFO_FILE_END = ".info";
    private static final int INFO_FILE_END_LENGTH = INFO_FILE_END.length();

    private File mCacheDir;

    public UnlimitDiskCache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public void put(String key, final LruMemoryCacheNotLock.BitmapInfo value) {
    }

    public void put(String key, final String etag, String modifyTime, long serverDate, long expiredTime,
                           final ImageLoader.CopyListener copyListener)
            throws IOException {
    }

    /**
     * Metadata is written only when the image file it describes exists; the path comes from
     * info.file, not from key.
     */
    public void put(String key, FileInfo info) {
        if(info != null && info.file != null && info.file.exists()){
            info.saveInfoToFile();
        }
    }

    public File getSaveFile(String key) {
        // The directory is created here on demand, so callers can write to the returned file
        // directly.
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
        return new File(mCacheDir, getFileName(key));
    }

    public FileInfo get(String key) {
        // Lookup goes through the metadata file, not the image, so an image without an info file
        // is not found.
        File infoFile = new File(mCacheDir, getFileName(key) + INFO_FILE_END);
        FileInfo info = FileInfo.readFromFile(infoFile);
        // An info file whose image is missing is deleted as well, and null is returned, so the
        // pair stays in step.
        if(info != null && !info.file.exists()){
            infoFile.delete();
            info = null;
        }
        return info;
    }

    public void remove(String key) {
        File imageFile = new File(mCacheDir, getFileName(key));
        imageFile.delete();
        // The info path is the image path plus ".info", the same rule saveInfoToFile uses.
        new File(imageFile.getAbsolutePath() + INFO_FILE_END).delete();
    }

    public void clear() {
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Maps a key to a file name through String.hashCode: a hash of 42 gives "42", -42 gives
     * "N-42", and 0 gives "N0". Distinct keys with equal hashes share one file.
     */
    private String getFileName(String uri) {
        int hashCode = uri.hashCode();
        return hashCode > 0 ? String.valueOf(hashCode) : "N" + hashCode;
    }

    public static class FileInfo{
        public String etag;
        public String lastModifyTime;
        public long serverDate;
        public long expiredTime;
        public File file;

        /**
         * True when there is an ETag or Last-Modified value to revalidate with, or when
         * expiredTime is earlier than serverDate, e.g. serverDate 1000 with expiredTime 500.
         */
        public boolean shouldCheckupdate(){
            return etag != null
                    || lastModifyTime != null
                    || expiredTime < serverDate;
        }

        /**
         * Writes four "name:value" lines. A null etag or lastModifyTime is written as "null",
         * which readFromFile turns back into null. Write failures are only logged.
         */
        public void saveInfoToFile(){
            if(file != null){
                File infoFile = new File(file.getAbsolutePath() + UnlimitDiskCache.INFO_FILE_END);
                try {
                    IoUtil.saveString(infoFile, "etag:" + etag
                                                      + "\nlastModifyTime:" + lastModifyTime
                                                      + "\nserverDate:" + serverDate
                                                      + "\nexpiredTime:" + expiredTime);
                } catch (IOException e) {
                    Log.w("", "Can't save file info", e);
                }
            }
        }

        public static FileInfo readFromFile(File file){
            FileInfo info = null;
            if(file != null && file.exists()) {
                if(file.getName().endsWith(INFO_FILE_END)){
                    info = new FileInfo();
                    String infoFileName = file.getAbsolutePath();
                    // The image path is the info path minus ".info", e.g. "/cache/42.info" becomes
                    // "/cache/42".
                    info.file = new File(infoFileName.substring(0, infoFileName.length() - INFO_FILE_END_LENGTH));
                    try {
                        String infoString = IoUtil.readString(file);
                        // An empty info file counts as no entry.
                        if(TextUtils.isEmpty(infoString)){
                            info = null;
                        } else {
                            String[] lines = infoString.split("\n");
                            // Unknown lines, and a validator saved as "null", are skipped. An
                            // unparsable number leaves its field at 0.
                            for(String line : lines){
                                if(line.startsWith("etag:") && !line.equals("etag:null")){
                                    info.etag = line.substring("etag:".length());
                                } else if(line.startsWith("lastModifyTime:") && !line.equals("lastModifyTime:null")){
                                    info.lastModifyTime = line.substring("lastModifyTime:".length());
                                } else if(line.startsWith("serverDate:")){
                                    String serverDate = line.substring("serverDate:".length());
                                    try {
                                        info.serverDate = Long.valueOf(serverDate);
                                    }catch (NumberFormatException e){
                                        // ignore
                                    }
                                } else if(line.startsWith("expiredTime:")){
                                    String expiredTime = line.substring("expiredTime:".length());
                                    try {
                                        info.expiredTime = Long.valueOf(expiredTime);
                                    }catch (NumberFormatException e){
                                        // ignore
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        Log.w("", "Can't read file info", e);
                        // A read failure also yields null, so callers see it as a cache miss.
                        info = null;
                    }
                }
            }
            return info;
        }
    }
}
