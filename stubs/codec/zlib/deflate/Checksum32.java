// Stand-in for the outside zlib codec: CRC-32 over PNG chunks, handed on to java.util.zip.CRC32.
package codec.zlib.deflate;

import java.util.zip.CRC32;

public class Checksum32 {
    private final CRC32 crc = new CRC32();

    public void reset() {
        crc.reset();
    }

    public void update(byte[] b) {
        crc.update(b, 0, b.length);
    }

    public void update(byte[] b, int off, int len) {
        crc.update(b, off, len);
    }

    public long getValue() {
        return crc.getValue();
    }
}
