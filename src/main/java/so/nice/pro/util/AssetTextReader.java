/*
 * Reads a bundled asset into one string, buffering every byte before decoding, so a multi-byte
 * UTF-8 character split across two reads is still decoded whole.
 */
package so.nice.pro.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AssetTextReader {
    /** The whole asset as UTF-8 text, or "" when it cannot be read. */
    public static String readText(Context context, String path) {
        // try-with-resources closes the stream on return and on failure alike.
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
