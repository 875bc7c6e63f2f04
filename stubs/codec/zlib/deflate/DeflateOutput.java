// Stand-in for the outside zlib codec: a zlib output stream, handed on to java.util.zip.DeflaterOutputStream.
package codec.zlib.deflate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class DeflateOutput {
    private final DeflaterOutputStream out;

    public DeflateOutput(OutputStream target, DeflateEngine engine) {
        out = new DeflaterOutputStream(target, engine.deflater);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void close() throws IOException {
        out.close();
    }
}
