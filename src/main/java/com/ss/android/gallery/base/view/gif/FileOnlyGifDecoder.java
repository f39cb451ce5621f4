/*
 * Reads a whole GIF file into memory, then walks its blocks once. A graphic control extension sets
 * the delay, disposal method and transparent index for the next image only. Each image descriptor
 * is LZW-decoded and painted onto one screen-sized canvas that carries over between images, which
 * is then turned into a new full-size bitmap per frame. Disposal 2 clears the previous image's
 * rectangle, and disposal 3 restores a snapshot taken before that image was drawn. Call read
 * before the getters; its frames stay valid until recycle or the next read.
 */
package com.ss.android.gallery.base.view.gif;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF87a/GIF89a file, all frames up front, into full-canvas ARGB_8888 bitmaps with their
 * delays in ms. A file that is not a GIF, or that ends before its first complete frame, fails; a file
 * cut short later keeps the frames completed before the cut.
 */
public class FileOnlyGifDecoder {
    /**
     * When set, read and decode log the frame count and the position where decoding stopped.
     */
    public static boolean mPauseDebug = false;
    /**
     * Source of mId; each new decoder takes the current value and then increments it.
     */
    public static int ID_INDEX = 0;

    static final String TAG = "FileOnlyGifDecoder";
    /** Delays under 20 ms (0 or 1 hundredths) are played at this rate, as browsers do. */
    static final int MIN_DELAY = 100;
    /**
     * Upper bound on width times height, checked before the canvas is allocated; 4096 x 4096 ints
     * is 64 MiB for the canvas alone, and each frame bitmap is as large again.
     */
    static final int MAX_PIXELS = 4096 * 4096;

    /**
     * Only identifies this decoder in log lines.
     */
    private final int mId = ID_INDEX++;
    /**
     * Frames and delays grow in step, one entry each per decoded image, so an index valid for one
     * list is valid for the other.
     */
    private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final List<Integer> mDelays = new ArrayList<Integer>();
    private int mWidth;
    private int mHeight;
    /**
     * The whole file while decoding, read through mPos by u8; cleared after read so that only the
     * bitmaps stay in memory.
     */
    private byte[] mData;
    private int mPos;

    /** Decodes the file; true if at least one frame was decoded. */
    public boolean read(String path) {
        // Frees any earlier result so that a second read on the same decoder does not mix frames
        // from two files.
        recycle();
        try {
            mData = readFile(path);
            decode();
        } catch (IOException e) {
            recycle();
        } catch (RuntimeException e) {
            recycle();
        } catch (OutOfMemoryError e) {
            recycle();
        } finally {
            // Runs on success and failure alike and releases the file buffer.
            mData = null;
        }
        if (mPauseDebug)
            Log.e(TAG, mId + " read " + path + ": " + mFrames.size() + " frames");
        // A file that decodes to zero images, for example a header followed by the trailer, counts
        // as a failure.
        return !mFrames.isEmpty();
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    public Bitmap getFrame(int index) {
        return mFrames.get(index);
    }

    /** The delay of the frame in ms. */
    public int getDelay(int index) {
        return mDelays.get(index);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** Releases the frames. */
    public void recycle() {
        // Recycles every bitmap, so a caller holding one from getFrame must not draw it after
        // this.
        for (Bitmap b : mFrames)
            b.recycle();
        mFrames.clear();
        mDelays.clear();
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        // Lengths over 2 GiB do not fit in one Java array.
        if (file.length() > Integer.MAX_VALUE)
            throw new IOException("too large");
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int n = 0;
            // InputStream.read may return fewer bytes than asked for, so the loop keeps reading
            // until the array is full or read returns -1 or 0.
            for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; n += r) ;
            // A file that shrank after its length was taken fails, rather than leaving zero bytes
            // at the end of the array.
            if (n < data.length)
                throw new IOException("short read");
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * Running past the end throws ArrayIndexOutOfBoundsException, which decode treats as the data
     * being cut short.
     */
    private int u8() {
        return mData[mPos++] & 0xFF;
    }

    private int u16() {
        // GIF integers are little-endian, and Java evaluates the left call first, so the first
        // byte is the low one: bytes 0x40 0x01 give 0x0140 = 320.
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int sizeBits) {
        // A sizeBits value of 0..7 means 2^(sizeBits+1) RGB triples; 7 gives 256 entries read from
        // 768 bytes, each stored as an opaque ARGB int.
        int[] table = new int[2 << sizeBits];
        for (int i = 0; i < table.length; i++)
            table[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
        return table;
    }

    private void skipBlocks() {
        // Each sub-block is a length byte followed by that many bytes, and a zero length ends the
        // chain.
        for (int n = u8(); n > 0; n = u8())
            mPos += n;
    }

    private byte[] readBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = u8(); n > 0; n = u8()) {
            // A chain that runs past the end of the file stops decoding as truncated.
            if (mPos + n > mData.length)
                throw new IllegalStateException("truncated");
            out.write(mData, mPos, n);
            mPos += n;
        }
        return out.toByteArray();
    }

    private void decode() throws IOException {
        // The signature plus the logical screen descriptor take 13 bytes, so any shorter file
        // cannot be a GIF.
        if (mData.length < 13 || !new String(mData, 0, 6, "US-ASCII").matches("GIF8[79]a"))
            throw new IOException("not a GIF");
        mPos = 6;
        mWidth = u16();
        mHeight = u16();
        // Bit 7 says a global colour table follows, and the low 3 bits give its size.
        int packed = u8();
        mPos += 2; // background colour index, aspect ratio
        // The long cast keeps the product from overflowing int for sides up to 65535; 4096 x 4096
        // passes and 4097 x 4096 fails.
        if (mWidth <= 0 || mHeight <= 0 || (long) mWidth * mHeight > MAX_PIXELS)
            throw new IOException("bad size");
        int[] global = (packed & 0x80) != 0 ? colorTable(packed & 7) : null;
        // Starts all zero, that is fully transparent, and is changed between images only by
        // disposal, so each frame builds on the one before.
        int[] canvas = new int[mWidth * mHeight];
        int[] saved = null;
        // from the graphic control extension that precedes the next image
        int dispose = 0, transparent = -1, delay = 0;
        // Disposal method and rectangle of the previous image, applied just before the next image
        // is drawn.
        int lastDispose = 0, lx = 0, ly = 0, lw = 0, lh = 0;
        try {
            while (true) {
                int b = u8();
                // 0x21 starts an extension, and a label of 0xF9 marks a graphic control extension.
                if (b == 0x21) {
                    if (u8() == 0xF9) {
                        int size = u8(), p = u8();
                        // The delay is stored in hundredths of a second, so 5 gives 50 ms.
                        delay = u16() * 10;
                        int index = u8();
                        // Moves to the end of the block as its size byte says, so the terminator
                        // is found even when the block is longer than the four bytes read.
                        mPos += size - 4;
                        dispose = (p >> 2) & 7;
                        // Bit 0 enables the transparent index; -1 never matches a pixel index,
                        // which is always 0..255.
                        transparent = (p & 1) != 0 ? index : -1;
                    }
                    skipBlocks(); // the rest of any extension: application, comment, plain text
                } else if (b == 0x2C) {
                    // Disposal 2 sets the previous image's rectangle back to transparent, clipped
                    // to the screen.
                    if (lastDispose == 2) {
                        for (int y = ly; y < Math.min(ly + lh, mHeight); y++)
                            for (int x = lx; x < Math.min(lx + lw, mWidth); x++)
                                canvas[y * mWidth + x] = 0;
                    } else if (lastDispose == 3 && saved != null) {
                        System.arraycopy(saved, 0, canvas, 0, canvas.length);
                    }
                    int fx = u16(), fy = u16(), fw = u16(), fh = u16(), p = u8();
                    // A local table replaces the global one for this image only.
                    int[] table = (p & 0x80) != 0 ? colorTable(p & 7) : global;
                    if (table == null)
                        throw new IllegalStateException("no colour table");
                    int minSize = u8();
                    byte[] pixels = new byte[fw * fh];
                    // n can be below fw * fh when the data ends early, and the rest of the image
                    // then keeps the canvas underneath.
                    int n = lzw(minSize, readBlocks(), pixels);
                    // The snapshot is taken before this image is drawn, so disposal 3 can undo the
                    // image when the next one arrives.
                    if (dispose == 3)
                        saved = canvas.clone();
                    boolean interlaced = (p & 0x40) != 0;
                    // Stored rows are mapped to screen rows; pixels outside the screen are
                    // skipped, and an index past the end of the table is drawn opaque black.
                    for (int row = 0, i = 0; row < fh && i < n; row++) {
                        int y = fy + (interlaced ? interlacedRow(row, fh) : row);
                        for (int col = 0; col < fw && i < n; col++, i++) {
                            int x = fx + col, index = pixels[i] & 0xFF;
                            if (index != transparent && x < mWidth && y < mHeight)
                                canvas[y * mWidth + x] = index < table.length ? table[index] : 0xFF000000;
                        }
                    }
                    mFrames.add(Bitmap.createBitmap(canvas, mWidth, mHeight, Bitmap.Config.ARGB_8888));
                    // A delay field of 1 (10 ms) plays at 100 ms, while 2 (20 ms) plays as stored.
                    mDelays.add(delay < 20 ? MIN_DELAY : delay);
                    lastDispose = dispose;
                    lx = fx;
                    ly = fy;
                    lw = fw;
                    lh = fh;
                    // The control values apply to one image only, so they go back to their
                    // defaults here.
                    dispose = 0;
                    transparent = -1;
                    delay = 0;
                } else {
                    break; // 0x3B trailer, or garbage
                }
            }
        } catch (RuntimeException e) {
            // cut short or corrupt after the header: keep the frames completed so far
            if (mPauseDebug)
                Log.e(TAG, mId + " stopped at " + mPos + ": " + e);
        }
    }

    /** The image row that the n-th stored row of an interlaced image of height h goes to. */
    static int interlacedRow(int r, int h) {
        // The four passes store rows 0, 8, 16..., then 4, 12..., then 2, 6, 10..., then the odd
        // rows, and each pass's row count is subtracted in turn. For h = 10 and r = 5: pass 1
        // holds 2 rows, pass 2 holds 1 and pass 3 holds 2, so r becomes 0 in pass 4 and maps to
        // image row 1.
        int n = (h + 7) / 8;
        if (r < n)
            return r * 8;
        r -= n;
        n = (h + 3) / 8;
        if (r < n)
            return r * 8 + 4;
        r -= n;
        n = (h + 1) / 4;
        if (r < n)
            return r * 4 + 2;
        return (r - n) * 2 + 1;
    }

    /** LZW-decodes GIF image data into colour indices; returns how many were decoded. */
    static int lzw(int minSize, byte[] in, byte[] out) {
        // The bounds keep clear + 2 inside the 4096-entry table; minSize 11 gives clear = 2048.
        if (minSize < 1 || minSize > 11)
            throw new IllegalStateException("bad LZW code size");
        // Codes below clear are single indices, and new strings start at clear + 2. With minSize
        // 2: clear is 4, end is 5, the first new code is 6, and reading starts with 3-bit codes.
        int clear = 1 << minSize, end = clear + 1, next = clear + 2, size = minSize + 1, prev = -1;
        // Each added code is stored as its prefix code plus its last index, and first holds the
        // string's first index; strings are rebuilt backwards onto stack.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096], first = new byte[4096], stack = new byte[4097];
        for (int i = 0; i < clear; i++)
            first[i] = (byte) i;
        int n = 0, bits = 0, acc = 0, ip = 0;
        while (n < out.length) {
            // Codes are packed least significant bit first, so bytes are shifted in above the bits
            // still held in acc until a whole code is available.
            while (bits < size && ip < in.length) {
                acc |= (in[ip++] & 0xFF) << bits;
                bits += 8;
            }
            // The data ran out in the middle of a code, so decoding stops with what it has.
            if (bits < size)
                break;
            int code = acc & ((1 << size) - 1);
            acc >>>= size;
            bits -= size;
            // After a clear the next code is a raw index with no prefix.
            if (code == clear) {
                size = minSize + 1;
                next = clear + 2;
                prev = -1;
                continue;
            }
            if (code == end)
                break;
            if (prev < 0) {
                // The first code after the start or a clear must be a literal index, and anything
                // higher ends decoding.
                if (code > clear)
                    break;
                out[n++] = (byte) code;
                prev = code;
                continue;
            }
            int sp = 0, c = code;
            // code == next is the one code not yet in the table: its string is prev's string plus
            // prev's first index. Any larger code ends decoding.
            if (code >= next) {
                if (code > next)
                    break;
                stack[sp++] = first[prev]; // the string of prev plus its own first index
                c = prev;
            }
            // Follows the prefix links and pushes each last index until a literal remains, so c
            // ends as the first index of the current string.
            for (; c >= clear; c = prefix[c])
                stack[sp++] = suffix[c];
            stack[sp++] = (byte) c;
            // Once all 4096 entries are used, codes are still decoded but no new ones are added
            // until a clear.
            if (next < 4096) {
                prefix[next] = (short) prev;
                suffix[next] = (byte) c;
                first[next] = first[prev];
                // The width grows when next reaches a power of two, for example from 3 to 4 bits
                // when next reaches 8, and stops at 12 bits.
                if (++next == 1 << size && size < 12)
                    size++;
            }
            // Popping reverses the stack into string order; indices beyond out's length are
            // dropped.
            while (sp > 0 && n < out.length)
                out[n++] = stack[--sp];
            prev = code;
        }
        return n;
    }
}
