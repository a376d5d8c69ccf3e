/*
 * Checks several static helpers: hex encoding and decoding, stream labels built from the alias
 * table, user handles, resource loading, and recursive file copy and delete. Both stream tests
 * replace the shared alias table through VolumeStreams.setStreamAliases before reading labels.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.landetro.xedgepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hexCodecRoundTripsLowNibbleFirstAndRefusesBadDigits() {
        // Each byte is written low nibble first, so 0xF1 becomes "1F", 127 (0x7F) becomes "F7" and
        // -128 (0x80) becomes "08", which gives the expected string below.
        byte[] bytes = { 0, 1, (byte) 0xF1, 127, -128, -1 };
        String hex = AppUtils.bytesToHex(bytes);
        assertEquals("00101FF708FF", hex);
        assertArrayEquals(bytes, AppUtils.hexToBytes(hex));
        // A null string is expected to decode to an empty array, not to throw.
        assertEquals(0, AppUtils.hexToBytes(null).length);
        // A non-hex digit must raise InvalidParameterException; reaching the next line fails the
        // test.
        try {
            AppUtils.hexToBytes("0g");
            throw new AssertionError("bad hex accepted");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void streamLabelShowsItsAlias() {
        int[] aliases = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        // Stream 2 is made an alias of stream 3, so its label should end with stream 3's label in
        // parentheses, while stream 3's own label has none.
        aliases[2] = 3;
        VolumeStreams.setStreamAliases(aliases);
        String music = VolumeStreams.getStreamLabel(context, 3).toString();
        String ring = VolumeStreams.getStreamLabel(context, 2).toString();
        assertFalse(music.contains("("));
        assertTrue(ring, ring.endsWith("(" + music + ")") && ring.length() > music.length() + 2);
        // A stream with no label of its own falls back to the default label.
        assertEquals(context.getString(R.string.volume_stream_default), VolumeStreams.getStreamLabel(context, 42).toString());
    }

    @Test
    public void streamPastTheLabelledOnesShowsTheDefaultLabelWithLongerAliases() {
        // With twelve entries in the table, index 11 lies past the labelled streams, so a longer
        // table alone must not give it a label.
        VolumeStreams.setStreamAliases(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 3 });
        assertEquals(context.getString(R.string.volume_stream_default), VolumeStreams.getStreamLabel(context, 11).toString());
    }

    @Test
    public void userHandleCarriesTheRequestedUser() {
        assertEquals(10, UserHelper.getUserHandle(10).getIdentifier());
        // -1 is the platform's identifier for the all-users handle.
        assertEquals(-1, UserHelper.getAllUsersHandle().getIdentifier());
    }

    @Test
    public void appResourcesLoad() {
        assertFalse(context.getString(R.string.key_click).isEmpty());
        assertNotNull(context.getDrawable(R.drawable.ic_back));
        assertEquals(context.getString(R.string.key_double_click), AppUtils.getClickLabel(context, 1));
    }

    @Test
    public void deleteRecursivelyRemovesATree() throws Exception {
        File dir = Files.createTempDirectory("tree").toFile();
        File sub = new File(dir, "a/b");
        assertTrue(sub.mkdirs());
        Files.write(new File(sub, "f").toPath(), new byte[] { 1 });
        // The copy is a sibling of dir, not inside it, so deleting dir leaves the copy for its own
        // delete check.
        File copy = new File(dir.getParent(), dir.getName() + "-copy");
        FileUtils.copy(dir, copy);
        assertTrue(new File(copy, "a/b/f").isFile());
        assertTrue(FileUtils.deleteRecursively(dir));
        assertTrue(FileUtils.deleteRecursively(copy));
        assertFalse(dir.exists());
    }
}
