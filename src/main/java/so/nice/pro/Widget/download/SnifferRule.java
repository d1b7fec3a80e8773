/*
 * Maps one file extension to the Mime types that also identify it.
 */
package so.nice.pro.Widget.download;

/**
 * 一种视频格式：后缀与它的 Mime 类型
 */
public class SnifferRule {
    private String extension;
    private String[] mimeTypes;

    public SnifferRule(String extension, String[] mimeTypes) {
        this.extension = extension;
        this.mimeTypes = mimeTypes;
    }

    public String getExtension() {
        return extension;
    }

    public String[] getMimeTypes() {
        return mimeTypes;
    }
}
