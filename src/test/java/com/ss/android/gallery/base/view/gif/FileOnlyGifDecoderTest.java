/*
 * Builds a tiny two-frame GIF file byte by byte, including its own LZW encoder, and checks that
 * FileOnlyGifDecoder reads size, frame count, delays and pixels, including a transparent index and
 * frame disposal. FileOnlyGifView is then driven on the main looper: parse sets a listener, hands
 * over the file path and blocks on a latch until parsing reports, and the playback test advances
 * the looper clock to step through frames and check that pause holds the frame. twoFrameGif writes
 * to a TemporaryFolder, so every test gets fresh files.
 */
package com.ss.android.gallery.base.view.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View.MeasureSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class) // a plain application: these tests need none of the app's setup
public class FileOnlyGifDecoderTest {
    /**
     * Opaque ARGB red, green and blue, which the decoded pixels are compared against.
     */
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** 4x2: frame 1 a red row over a green row (20/100 s); frame 2 a 2x2 patch at x=2, index 3 transparent, disposal 1 (50/100 s). */
    File twoFrameGif() throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("GIF89a".getBytes());
        o.write(new byte[] {4, 0, 2, 0, (byte) 0x81, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1});
        o.write(new byte[] {0x21, -1, 11});
        o.write("NETSCAPE2.0".getBytes());
        o.write(new byte[] {3, 1, 0, 0, 0});
        // Frame 1 covers the whole 4x2 image at x = 0: four pixels of index 0 over four of index
        // 1; the -1 means no transparent index.
        frame(o, 0, 20, -1, 0, 4, new int[] {0, 0, 0, 0, 1, 1, 1, 1});
        // Frame 2 is a 2x2 patch at x = 2, with index 3 transparent, so only its index 2 pixels
        // change the picture.
        frame(o, 1, 50, 3, 2, 2, new int[] {2, 3, 3, 2});
        // 0x3B is the GIF trailer byte that ends the stream.
        o.write(0x3B);
        return write(o.toByteArray());
    }

    static void frame(ByteArrayOutputStream o, int dispose, int delay, int transparent, int x, int w, int[] px) throws IOException {
        // In the GIF graphic control extension the disposal method sits in bits 2 to 4 and bit 0
        // flags a transparent index; for dispose 1 with transparent 3 the packed byte is 1 << 2 |
        // 1 = 5. The delay is in hundredths of a second and fits one byte here.
        o.write(new byte[] {0x21, -7, 4, (byte) (dispose << 2 | (transparent >= 0 ? 1 : 0)), (byte) delay, 0, (byte) transparent, 0});
        // The image descriptor puts the left edge x and width w in the low bytes and a fixed
        // height of 2; the patch always starts at y = 0.
        o.write(new byte[] {0x2C, (byte) x, 0, 0, 0, (byte) w, 0, 2, 0, 0, 2});
        // A minimum code size of 2 allows four colour indices.
        byte[] data = lzw(2, px);
        // The whole LZW output goes into one data sub-block, so it must be under 256 bytes; the
        // zero after it ends the block list.
        o.write(data.length);
        o.write(data);
        o.write(0);
    }

    /** GIF-flavoured LZW: codes packed LSB first, the code size grows when the table needs it. */
    static byte[] lzw(int minSize, int[] px) {
        // With minSize 2 the clear code is 4, end-of-information is 5, new entries start at 6, and
        // codes begin at 3 bits wide.
        int clear = 1 << minSize, next = clear + 2, size = minSize + 1;
        Map<String, Integer> dict = new HashMap<String, Integer>();
        List<int[]> codes = new ArrayList<int[]>();
        codes.add(new int[] {clear, size});
        // Pixel runs are kept as strings of chars, one char per index, so the map can look up a
        // run by value.
        String w = "" + (char) px[0];
        for (int i = 1; i < px.length; i++) {
            String wc = w + (char) px[i];
            if (dict.containsKey(wc)) {
                w = wc;
                continue;
            }
            // A run of one pixel is sent as its own index, a longer run as its table code.
            codes.add(new int[] {w.length() == 1 ? w.charAt(0) : dict.get(w), size});
            dict.put(wc, next);
            // The width grows once the new entry's code reaches 1 << size. Traced for
            // 0,0,0,0,1,1,1,1: codes 6 and 7 are added at 3 bits, code 8 makes size 4, and the
            // rest of that frame is sent in 4 bits.
            if (next++ == 1 << size)
                size++;
            w = "" + (char) px[i];
        }
        codes.add(new int[] {w.length() == 1 ? w.charAt(0) : dict.get(w), size});
        // The end code is one bit wider when next has just reached the current limit.
        codes.add(new int[] {clear + 1, next == 1 << size ? size + 1 : size});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc = 0, bits = 0;
        for (int[] c : codes) {
            // Codes are packed least significant bit first: each one is shifted above the bits
            // still waiting, and full bytes are taken from the bottom. For example, clear 4 and
            // pixel 0 at 3 bits each make 6 bits, so no byte is written until the third code.
            acc |= c[0] << bits;
            for (bits += c[1]; bits >= 8; bits -= 8, acc >>>= 8)
                out.write(acc & 0xFF);
        }
        // A last partial byte is flushed, its unused high bits zero.
        if (bits > 0)
            out.write(acc & 0xFF);
        return out.toByteArray();
    }

    File write(byte[] bytes) throws IOException {
        File f = mTmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    static void assertPixels(Bitmap b, int... expected) {
        // Checks the decoder gives ARGB_8888 before it reads any pixel.
        assertEquals(Bitmap.Config.ARGB_8888, b.getConfig());
        // Pixels are read row by row across a width of 4, so index i is at (i % 4, i / 4).
        for (int i = 0; i < expected.length; i++)
            assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(b.getPixel(i % 4, i / 4)));
    }

    @Test
    public void decodesFramesDelaysAndTransparency() throws IOException {
        FileOnlyGifDecoder d = new FileOnlyGifDecoder();
        assertTrue(d.read(twoFrameGif().getPath()));
        assertEquals(2, d.getFrameCount());
        assertEquals(4, d.getWidth());
        assertEquals(2, d.getHeight());
        // 20 hundredths of a second come back as 200 ms, and 50 as 500 ms.
        assertEquals(200, d.getDelay(0));
        assertEquals(500, d.getDelay(1));
        assertPixels(d.getFrame(0), R, R, R, R, G, G, G, G);
        // Frame 2 paints blue at (2,0) and (3,1); its transparent pixels at (3,0) and (2,1) leave
        // frame 1's red and green showing.
        assertPixels(d.getFrame(1), R, R, B, R, G, G, G, B);
    }

    @Test
    public void brokenFileFails() throws Exception {
        // A valid signature followed by junk must still fail.
        File broken = write("GIF89a followed by no GIF at all".getBytes());
        assertFalse(new FileOnlyGifDecoder().read(broken.getPath()));
        assertFalse(new FileOnlyGifDecoder().read(new File(mTmp.getRoot(), "missing.gif").getPath()));
        // The view reports the same failure through its listener.
        assertFalse(parse(new FileOnlyGifView(RuntimeEnvironment.getApplication()), broken));
    }

    @Test
    public void viewPlaysParsedGif() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileOnlyGifView view = new FileOnlyGifView(activity);
        activity.setContentView(view);
        assertTrue(parse(view, twoFrameGif()));
        // An exact width of 400 with an at-most height leaves the view to keep the 4:2 ratio,
        // giving a height of 200.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredHeight());
        view.resume();
        // Frame 0 lasts 200 ms, so exactly that much looper time moves it to frame 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, view.getCurrentFrame());
        view.pause();
        // While paused, a whole second leaves the frame unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, view.getCurrentFrame());
        view.resume();
        // Frame 1's 500 ms then pass and playback wraps to frame 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, view.getCurrentFrame());
        view.stop();
    }

    static boolean parse(FileOnlyGifView view, File file) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand back its result.
        final boolean[] result = new boolean[1];
        view.setParsedListener(new FileOnlyGifView.OnGifParsedListener() {
            @Override
            public void onGifParsed(boolean successful) {
                result[0] = successful;
                done.countDown();
            }
        });
        view.setFilePath(file.getPath());
        // Fails the test if the parse does not report within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs whatever main-looper work the parse posted before the result is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
