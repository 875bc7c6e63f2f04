/*
 * Writes three 21x13 8-bit frames through PaintCanvas2's static image fields, saving each as a BMP
 * and a GIF. GifAssembler then scans from the first GIF, counts the numbered frames and packs them
 * into anim.gif. GifSplitter splits a copy of that file back into BMPs, which are compared byte
 * for byte with the originals. The proxy device and the file-system root must be registered before
 * any file call.
 */
package tallavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Three 256-colour BMP frames, exported as 1.gif … 3.gif the way BMPs->GIFs does, are packed into
 * one animated GIF, and splitting that GIF gives back three BMPs equal to the frames. Files go
 * through FileOps over MicroEmulator's JSR-75 on a temporary folder; the device does nothing.
 */
public class GifAnimationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every call on the proxy returns false for boolean, 0 for int, or another such proxy for an
     * interface return type, so chained device calls find no null.
     */
    static Object nothing(Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                Class r = m == null ? null : m.getReturnType();
                return r == null ? null : r.isInterface() ? nothing(r) : r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) 0 : null;
            }
        });
    }

    @Test
    public void framesPackIntoOneGifAndSplitBack() throws Exception {
        DeviceFactory.setDevice((Device) nothing(Device.class));
        File root = tmp.getRoot();
        new File(root, "c/anim/split").mkdirs();
        HashMap fs = new HashMap();
        // The trailing slash puts JSR-75 paths such as "c/anim/1.bmp" directly under the temporary
        // folder.
        fs.put("fsRoot", root.getPath() + "/");
        new FileSystem().registerImplementation(fs);

        PaintCanvas2 codec = new PaintCanvas2();
        PaintCanvas2.palette = new byte[768];
        for (int i = 0; i < 768; i++) {
            // Values wrap at 256, so entry 1 is (7, 14, 21).
            PaintCanvas2.palette[i] = (byte) (i * 7);
        }
        PaintCanvas2.imageWidth = 21;
        PaintCanvas2.imageHeight = 13;
        PaintCanvas2.colorBits = 8;
        PaintCanvas2.bmpVariant = 0;
        for (int f = 1; f <= 3; f++) {
            PaintCanvas2.indexGrid = new byte[21][13];
            for (int x = 0; x < 21; x++) {
                for (int y = 0; y < 13; y++) {
                    // Each frame gets its own pattern; for example f=2, x=3, y=1 gives 6+3+80=89.
                    PaintCanvas2.indexGrid[x][y] = (byte) (x * f + y * 3 + f * 40);
                }
            }
            PaintCanvas2.filePath = "c/anim/" + f + ".bmp";
            codec.saveBmpFile();
            PaintCanvas2.filePath = "c/anim/" + f + ".gif";
            codec.saveGifFile(f == 2, 5);
        }

        GifAssembler.fileName = "anim.gif";
        GifAssembler.frameList = "";
        GifAssembler.scan("c/anim/1.gif");
        assertEquals(3, GifAssembler.frameCount);
        GifAssembler.pack();
        // The splitter writes its numbered BMPs beside its input, so splitting a copy in split/
        // keeps the source frames it is compared with.
        FileOps.copyFile("c/anim/anim.gif", "c/anim/split/anim.gif");
        new GifSplitter().split("c/anim/split/anim.gif");

        assertEquals(3, GifSplitter.frame);
        for (int f = 1; f <= 3; f++) {
            // Byte equality also covers the header, palette and row padding: 21 pixels at 8 bits
            // make a 24-byte row.
            assertArrayEquals(Files.readAllBytes(new File(root, "c/anim/" + f + ".bmp").toPath()),
                    Files.readAllBytes(new File(root, "c/anim/split/" + f + ".bmp").toPath()));
        }
    }
}
