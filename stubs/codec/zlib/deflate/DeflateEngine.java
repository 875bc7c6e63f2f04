// Stand-in for the outside zlib codec: a deflater at a compression level, handed on to java.util.zip.Deflater.
package codec.zlib.deflate;

import java.util.zip.Deflater;

public class DeflateEngine {
    final Deflater deflater;

    public DeflateEngine(int level) {
        deflater = new Deflater(level);
    }

    public void release() {
        deflater.end();
    }
}
