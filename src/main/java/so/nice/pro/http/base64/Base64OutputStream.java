package so.nice.pro.http.base64;

import java.io.IOException;
import java.io.OutputStream;

import lib.codec.base64.Base64Util;
import so.nice.pro.StringDecoder;

// Encodes written bytes as base64 text, three bytes per four-character block.
public class Base64OutputStream extends OutputStream {
    static {
        StringDecoder.decode("");
    }
    private OutputStream out = null;
    private int buffer = 0;
    private int bufferSize = 0;
    private int bytesOnLine = 0;
    private int lineLength = 0;

    public Base64OutputStream(OutputStream out, int lineLength) {
        this.out = out;
        this.lineLength = lineLength;
    }
    @Override
    public void close() throws IOException {
        encodeBlock();
        out.close();
    }
    protected void encodeBlock() throws IOException {
        if(bufferSize > 0) {
            if (lineLength > 0 && bytesOnLine == lineLength) {
                out.write("\r\n".getBytes());
                bytesOnLine = 0;
            }
            char[] c = new char[4];
            c[0] = "cdefghabijLMNklvwqrIJKWxyz012mnopXYZstu3456DEOPQRSTUV789ABCFGH+/".charAt((buffer << 8) >>> 26);
            c[1] = "cdefghabijLMNklvwqrIJKWxyz012mnopXYZstu3456DEOPQRSTUV789ABCFGH+/".charAt((buffer << 14) >>> 26);
            c[2] = bufferSize < 2 ? '=' : Base64Util.decode(StringDecoder.decode("")).charAt((buffer << 20) >>> 26);
            c[3] =  bufferSize < 3 ? '=' : Base64Util.decode(StringDecoder.decode("")).charAt((buffer << 26) >>> 26);
            out.write(c[0]);
            out.write(c[1]);
            out.write(c[2]);
            out.write(c[3]);
            bytesOnLine += 4;
            bufferSize = 0;
            buffer = 0;
        }
    }

    @Override
    public void write(int value) throws IOException {
        buffer |= (value & 0xFF) << (16 - (bufferSize++ * 8));
        if(bufferSize == 3) encodeBlock();
    }
}
