/*
 * Opens the Track info entry of rows in the shipped list and compares the dialog's texts from its
 * title onward. The class-wide resource qualifier selects which list is shipped. A TestServer on
 * port 38403 is started before each test and closed after it. It serves the URL track's MP3, and
 * in some tests also a one-entry PLS for the live stream and a status page at /7.html. Tests swap
 * what it serves to reach tag parsing, stream status and the rules on asking again for a missing
 * page.
 */
package com.cydevia.lagusetiaband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The row's Track info entry: the tags of an asset and of a file on a server, a live stream's
 * status page, and the tracks that have no tags or no file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc003")
public class TrackInfoTest {
    private static final String STREAM = "http://127.0.0.1:38403/listen.pls";
    /**
     * The comma-separated fields come out as the listener, peak, maximum and bitrate lines. The
     * last field keeps its own comma as the song title.
     */
    private static final String GOOD_PAGE = "<html><body>3,1,7,50,2,128,Song, with comma</body></html>";
    private TestServer server;
    private AppLauncher app;

    @Before
    public void setUp() throws IOException {
        // /song.mp3 is the file behind the URL track in row 1.
        server = new TestServer(38403).serve("/song.mp3", "audio/mpeg", TestServer.asset("track2.mp3"));
        app = AppLauncher.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void playlist() {
        // The playlist's only entry points at the server root, on the same host as the status
        // page.
        server.serve("/listen.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:38403/\n".getBytes(StandardCharsets.UTF_8));
    }

    private void status(String page) {
        server.serve("/7.html", "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Picks Track info in the row's context menu and gives the texts on the screen after. */
    private String trackInfo(int row) {
        // Group 6 of the row's context menu is the Track info entry.
        app.chooseRowEntry(row, 6);
        app.settle();
        List<String> texts = app.texts();
        // When "Track info" is absent, indexOf gives -1 and Math.max keeps every text.
        // missingAssetWarns relies on this to see whether a progress text was shown.
        return String.join("|", texts.subList(Math.max(0, texts.indexOf("Track info")), texts.size()));
    }

    @Test
    public void assetTrackShowsItsTags() {
        assertEquals("Track info|Morning Tone|Artist|Test Tones|Album|Tone Samples|Year|2019|Description|An asset|OK", trackInfo(0));
    }

    @Test
    public void urlTrackShowsTheServedFilesTags() {
        assertEquals("Track info|Evening Tone|Artist|Test Tones|Album|Tone Samples|Year|2020|Description|On the server|OK", trackInfo(1));
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        playlist();
        status(GOOD_PAGE);
        // The status lines are joined with the platform line separator, so the expected text is
        // built with it too.
        String n = System.getProperty("line.separator");
        assertEquals("Track info|Test Radio" + n + n + "Song, with comma|Stream|Online" + n + "Listeners: 3 (2 unique)" + n
                + "Peak listeners: 7" + n + "Maximum listeners: 50" + n + "Bitrate: 128 kbps|Description|Live|OK", trackInfo(2));
    }

    @Test
    public void untaggedTrackShowsItsPlaylistTitleOnly() {
        assertEquals("Track info|Untagged Tone|Description|No tags|OK", trackInfo(3));
    }

    @Test
    public void missingAssetWarns() {
        assertFalse(trackInfo(4).contains("Getting track info"));
        assertEquals("The track's file was not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageThatIsNoStatusPageIsNotAskedForAgainEvenAfterRecreation() {
        playlist();
        status("<html><body>Not found</body></html>");
        // A page that does not match the status format adds no Stream section.
        assertEquals("Track info|Test Radio|Description|Live|OK", trackInfo(2));
        app.controller.recreate();
        app.activity = app.controller.get();
        app.settle();
        status(GOOD_PAGE);
        // After recreation, even a good page is not fetched again, so the verdict on the status
        // page outlives the activity.
        assertFalse(trackInfo(2).contains("Online"));
    }

    @Test
    public void aMissingPlaylistIsAskedForAgainButAMissingStatusPageIsNot() {
        // No PLS is served yet, so the lookup fails and leaves lastUrl unset.
        trackInfo(2);
        assertNull(((Audio496048) app.activity).lastUrl);
        playlist();
        trackInfo(2);
        // Serving the playlist lets a second try succeed, so a failed playlist fetch is tried
        // again.
        assertEquals(STREAM, ((Audio496048) app.activity).lastUrl);
        status(GOOD_PAGE);
        // The status page was missing at that try and is not asked for again.
        assertFalse(trackInfo(2).contains("Online"));
    }

    @Test
    public void tagsInId3v24UnicodeFramesOrOnlyInId3v1() throws IOException {
        byte[] audio = TestServer.asset("notags.mp3");
        String album = "Tone Samples, Volume Two: The Long Edition of the Test Album Series";
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // Encoding 1 is UTF-16 with a byte order mark; FF FE marks little-endian.
        frame(tag, "TIT2", 1, concat(new byte[]{(byte) 0xff, (byte) 0xfe}, "Café Señal".getBytes(StandardCharsets.UTF_16LE)));
        // Encoding 3 is UTF-8, and the value after the NUL is dropped, leaving the first artist.
        frame(tag, "TPE1", 3, "Ünï Band\0Other Band".getBytes(StandardCharsets.UTF_8));
        // Encoding 2 is UTF-16 big-endian without a mark. The album is longer than 30 characters,
        // to show v2 text is not cut short.
        frame(tag, "TALB", 2, album.getBytes(StandardCharsets.UTF_16BE));
        // Encoding 0 is ISO-8859-1; only the year 2021 is taken from the full TDRC date.
        frame(tag, "TDRC", 0, "2021-03-04".getBytes(StandardCharsets.ISO_8859_1));
        int size = tag.size();
        // The header holds "ID3", version 4.0, no flags, then the tag size as a synchsafe integer
        // of 7 bits per byte. A size of 300 becomes 0, 0, 2, 44, since 2 * 128 + 44 = 300.
        byte[] header = {'I', 'D', '3', 4, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
        server.serve("/song.mp3", "audio/mpeg", concat(concat(header, tag.toByteArray()), audio));
        assertEquals("Track info|Café Señal|Artist|Ünï Band|Album|" + album + "|Year|2021|Description|On the server|OK", trackInfo(1));

        byte[] v1 = new byte[128];
        int at = 0;
        // An ID3v1 tag is the last 128 bytes of the file, with "TAG" at offset 0.
        for (String field : new String[]{"TAG", "Old Tone", "Old Band", "Old Album", "1999"}) {
            System.arraycopy(field.getBytes(StandardCharsets.ISO_8859_1), 0, v1, at, field.length());
            // The step is 3 after "TAG" and 30 after each other field, so the title, artist, album
            // and year start at 3, 33, 63 and 93.
            at += at == 0 ? 3 : 30;
        }
        server.serve("/song.mp3", "audio/mpeg", concat(audio, v1));
        assertEquals("Track info|Old Tone|Artist|Old Band|Album|Old Album|Year|1999|Description|On the server|OK", trackInfo(1));
    }

    /** An ID3v2.4 text frame: its size a synchsafe integer, its text led by its encoding's byte. */
    private static void frame(ByteArrayOutputStream tag, String id, int encoding, byte[] text) {
        // The frame size counts the encoding byte as well as the text.
        int size = text.length + 1;
        tag.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        // The four synchsafe size bytes are followed by two zero flag bytes, then the encoding
        // byte that leads the text.
        tag.write(new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0, (byte) encoding}, 0, 7);
        tag.write(text, 0, text.length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads the copy with zeros up to the joint length, and b is then copied over that
        // tail.
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
