/*
 * Part of the Google Drive v3 replacement (see DriveServer): the picture size of a JPEG, and the size
 * and duration of an MP4, read from their headers as Drive does for imageMediaMetadata and
 * videoMediaMetadata. Anything unreadable gives null.
 */
package replacements;

import java.nio.ByteBuffer;

final class MediaInfo {

    private MediaInfo() {
    }

    /** {width, height} of a JPEG. */
    static int[] jpegSize(byte[] data) {
        if (data.length < 4 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) return null;
        int at = 2;
        while (at + 9 < data.length) {
            if ((data[at] & 0xff) != 0xff) return null;
            int marker = data[at + 1] & 0xff;
            int length = ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff);
            boolean frame = marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
            if (frame) {
                int height = ((data[at + 5] & 0xff) << 8) | (data[at + 6] & 0xff);
                int width = ((data[at + 7] & 0xff) << 8) | (data[at + 8] & 0xff);
                return new int[] {width, height};
            }
            at += 2 + length;
        }
        return null;
    }

    /** {width, height, duration in ms} of an MP4, from its mvhd and first video tkhd. */
    static long[] mp4Info(byte[] data) {
        long[] info = new long[3];
        boolean[] found = new boolean[2];
        walk(ByteBuffer.wrap(data), 0, data.length, info, found);
        return found[0] && found[1] ? info : null;
    }

    private static void walk(ByteBuffer b, int from, int to, long[] info, boolean[] found) {
        int at = from;
        while (at + 8 <= to) {
            long size = b.getInt(at) & 0xffffffffL;
            String type = new String(new byte[] {b.get(at + 4), b.get(at + 5), b.get(at + 6), b.get(at + 7)});
            int header = 8;
            if (size == 1 && at + 16 <= to) {
                size = b.getLong(at + 8);
                header = 16;
            } else if (size == 0) size = to - at;
            if (size < header || at + size > to) return;
            int body = at + header;
            if (type.equals("moov") || type.equals("trak")) {
                walk(b, body, (int) (at + size), info, found);
            } else if (type.equals("mvhd")) {
                boolean v1 = b.get(body) == 1;
                long timescale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                long duration = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                if (timescale > 0) {
                    info[2] = duration * 1000 / timescale;
                    found[0] = true;
                }
            } else if (type.equals("tkhd") && !found[1]) {
                int sizes = body + (b.get(body) == 1 ? 88 : 76);
                if (sizes + 8 <= at + size) {
                    info[0] = (b.getInt(sizes) >>> 16);
                    info[1] = (b.getInt(sizes + 4) >>> 16);
                    found[1] = info[0] > 0 && info[1] > 0;
                }
            }
            at += size;
        }
    }
}
