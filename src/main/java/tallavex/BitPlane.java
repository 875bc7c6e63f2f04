package tallavex;

/**
 * One bit per pixel of a width x height area, eight pixels to a byte. Board.initPlane sizes it,
 * and Board.setBit/getBit read and write it; the flood fills mark the pixels they reached here.
 */
public class BitPlane {
    int width;
    int height;
    int size;
    byte[] data;
}
