// Reads pixel sizes and content types of the image files the stand-in services serve (JPEG, GIF, PNG).
package com.ss.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class ImageInfo {
    private ImageInfo() {
    }

    static String contentType(String fileName) {
        String n = fileName.toLowerCase(java.util.Locale.ROOT);
        return n.endsWith(".gif") ? "image/gif" : n.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    /** {width, height} from the file header. */
    static int[] size(Path file) throws IOException {
        byte[] b = Files.readAllBytes(file);
        if (b.length > 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return new int[] {u8(b, 6) | u8(b, 7) << 8, u8(b, 8) | u8(b, 9) << 8};
        }
        if (b.length > 24 && u8(b, 0) == 0x89 && b[1] == 'P') {
            return new int[] {u16(b, 18), u16(b, 22)};
        }
        // JPEG: walk the segments up to the first start-of-frame marker (C0-CF but C4, C8, CC).
        for (int i = 2; i + 9 < b.length; ) {
            if (u8(b, i) != 0xFF) {
                break;
            }
            int marker = u8(b, i + 1);
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return new int[] {u16(b, i + 7), u16(b, i + 5)};
            }
            i += 2 + u16(b, i + 2);
        }
        throw new IOException("unknown image format: " + file);
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static int u16(byte[] b, int i) {
        return u8(b, i) << 8 | u8(b, i + 1);
    }
}
