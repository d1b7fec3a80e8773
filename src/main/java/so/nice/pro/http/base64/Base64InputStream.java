package so.nice.pro.http.base64;

import java.io.IOException;
import java.io.InputStream;

import lib.codec.base64.Base64Util;
import so.nice.pro.StringDecoder;

// Decodes base64 text from the wrapped stream, four characters at a time.
public class Base64InputStream extends InputStream {
    static {
        StringDecoder.decode("");
    }
    private InputStream in;

    public Base64InputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private int[] decoded;
    private int position = 0;
    private boolean eof = false;
    private void decodeBlock() throws IOException {
        int n;
        char[] c = new char[4];
        int idx = 0;
        do {
            n = in.read();
            if(n == -1) {
                if(idx != 0) throw new IOException(StringDecoder.decode(""));
                decoded = new int[0];
                eof = true;
                return;
            }
            if("cdefghabijLMNklvwqrIJKWxyz012mnopXYZstu3456DEOPQRSTUV789ABCFGH+/".indexOf((char)n) != -1
                    || (char)n == '=')
                c[idx++] = (char)n;
            else if((char)n != '\r' && (char)n!='\n') throw new IOException(StringDecoder.decode(""));
        } while(idx < 4);
        // Padding may only appear at the end of a block.
        boolean paddingSeen = false;
        for(int i = 0; i < 4; i++) {
            if(c[i] != '=') {
                if(paddingSeen) throw new IOException(StringDecoder.decode(""));
            } else if(!paddingSeen) paddingSeen = true;
        }
        int size = 3;
        if(c[3] == '=') {
            int next = in.read();
            while(next == '\r' || next == '\n') next = in.read();
            if(next != -1) throw new IOException(StringDecoder.decode(""));
            if(c[2] == '=')
                size = 1;
            else
                size = 2;
            eof = true;
        }
        int buffer = 0;
        for(int i = 0; i < 4; i++)
            if(c[i] != '=')
                buffer |= Base64Util.decode(StringDecoder.decode("")).indexOf(c[i])
                        << ((3 - i) * 6);

        decoded = new int[size];
        for(int i = 0; i < size; i++)
            decoded[i] = (buffer >>> ((2 - i) * 8)) & 0xFF;
    }

    @Override
    public int read() throws IOException {
        if(decoded == null || position == decoded.length) {
            if(eof) return -1;
            decodeBlock();
            if(decoded.length == 0) {
                decoded = null;
                return -1;
            }
            position = 0;
        }
        return decoded[position++];
    }

}
