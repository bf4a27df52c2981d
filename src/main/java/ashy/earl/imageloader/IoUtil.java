/*
 * Reads and writes whole files as UTF-8 text. Each method opens and closes its own stream inside
 * try/finally, so the file is closed even when the read or write throws.
 */
package ashy.earl.imageloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具，字符串均按 UTF-8 读写。
 */
public class IoUtil {
    private static final String CHARSET = "UTF-8";

    public static void saveString(File file, String content) throws IOException {
        // FileOutputStream without append truncates an existing file, so the file then holds only
        // the new content.
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(content.getBytes(CHARSET));
        } finally {
            os.close();
        }
    }

    public static String readString(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            while ((count = is.read(buf)) != -1) {
                bos.write(buf, 0, count);
            }
            // Decoding only after all bytes are gathered keeps multi-byte characters split across
            // 4096-byte chunks intact.
            return bos.toString(CHARSET);
        } finally {
            is.close();
        }
    }
}
