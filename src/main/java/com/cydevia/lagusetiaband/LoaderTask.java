package com.cydevia.lagusetiaband;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A fetch of a track's details that the screen waits on and can cancel.
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    /**
     * The charsets of an ID3v2 text frame by its first byte: ISO-8859-1, UTF-16 with a byte order
     * mark, UTF-16BE and UTF-8.
     */
    private static final Charset[] TEXT_ENCODINGS = {LATIN_1, Charset.forName("UTF-16"), Charset.forName("UTF-16BE"), Charset.forName("UTF-8")};

    /**
     * Reads the tags of the MP3 file that the stream holds: title, artist, album and year from an
     * ID3v2.3 or 2.4 tag at its start, or when it has none, from an ID3v1 tag in its last 128
     * bytes (the rest of the file is read to reach them). A tag that is absent leaves its field
     * null.
     */
    static AudioItem readTags(InputStream in) throws IOException {
        AudioItem item = new AudioItem();
        byte[] header = new byte[10];
        int n = readFully(in, header, 10);
        if (n == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3' && (header[3] == 3 || header[3] == 4)) {
            byte[] tag = new byte[synchsafe(header, 6)];
            readFully(in, tag, tag.length);
            readFrames(item, tag, header[3] == 4, (header[5] & 0x40) != 0);
            return item;
        }
        // Only the last 128 bytes read so far are kept.
        byte[] last = new byte[128];
        System.arraycopy(header, 0, last, 0, n);
        int kept = n;
        byte[] buffer = new byte[8192];
        for (int r; (r = in.read(buffer)) > 0; ) {
            int keep = Math.min(kept, 128 - Math.min(r, 128));
            System.arraycopy(last, kept - keep, last, 0, keep);
            System.arraycopy(buffer, Math.max(0, r - 128), last, keep, Math.min(r, 128));
            kept = keep + Math.min(r, 128);
        }
        if (kept == 128 && last[0] == 'T' && last[1] == 'A' && last[2] == 'G') {
            item.title = latin1(last, 3, 30);
            item.artist = latin1(last, 33, 30);
            item.album = latin1(last, 63, 30);
            item.year = latin1(last, 93, 4);
        }
        return item;
    }

    /**
     * Reads the text frames that the item shows from an ID3v2 tag's body. Version 2.4 gives frame
     * sizes as synchsafe integers and its extended header's size counts itself; version 2.3's
     * does not.
     */
    private static void readFrames(AudioItem item, byte[] tag, boolean v24, boolean extendedHeader) {
        int at = extendedHeader ? (v24 ? synchsafe(tag, 0) : 4 + bigEndian(tag, 0)) : 0;
        // Padding, made of zeros, may follow the last frame.
        while (at + 10 <= tag.length && tag[at] != 0) {
            String id = new String(tag, at, 4, LATIN_1);
            int size = v24 ? synchsafe(tag, at + 4) : bigEndian(tag, at + 4);
            at += 10;
            if (size <= 0 || at + size > tag.length) {
                break;
            }
            if (id.equals("TIT2")) {
                item.title = text(tag, at, size);
            } else if (id.equals("TPE1")) {
                item.artist = text(tag, at, size);
            } else if (id.equals("TALB")) {
                item.album = text(tag, at, size);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                // A 2.4 recording time may go on past its year: 2019-05-01.
                String year = text(tag, at, size);
                item.year = year != null && year.length() > 4 ? year.substring(0, 4) : year;
            }
            at += size;
        }
    }

    /**
     * A text frame's first value: its first byte names the encoding, and a zero (two zero bytes
     * in UTF-16) ends the value.
     */
    private static String text(byte[] tag, int at, int size) {
        int encoding = tag[at];
        if (encoding < 0 || encoding >= TEXT_ENCODINGS.length) {
            return null;
        }
        int start = at + 1;
        int end = start;
        int step = encoding == 1 || encoding == 2 ? 2 : 1;
        while (end + step <= at + size && !(tag[end] == 0 && tag[end + step - 1] == 0)) {
            end += step;
        }
        String value = new String(tag, start, end - start, TEXT_ENCODINGS[encoding]).trim();
        return value.length() > 0 ? value : null;
    }

    /**
     * An ID3v1 field: Latin-1, padded with zeros or spaces.
     */
    private static String latin1(byte[] tag, int at, int length) {
        int end = at;
        while (end < at + length && tag[end] != 0) {
            end++;
        }
        String value = new String(tag, at, end - at, LATIN_1).trim();
        return value.length() > 0 ? value : null;
    }

    /**
     * Four bytes of seven bits each, the high bit of each being zero.
     */
    private static int synchsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /**
     * Reads up to length bytes, fewer only at the end of the stream; gives how many were read.
     */
    private static int readFully(InputStream in, byte[] b, int length) throws IOException {
        int n = 0;
        for (int r; n < length && (r = in.read(b, n, length - n)) > 0; ) {
            n += r;
        }
        return n;
    }
}
