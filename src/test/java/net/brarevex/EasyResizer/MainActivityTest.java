/*
 * Drives MainActivity under Robolectric only through its views. It picks an image from a faked
 * content URI, moves seek bars, types sizes and presses save buttons, then checks labels,
 * displayed bitmaps, toasts and files written to external storage. The helpers imitate user input
 * the way the screens expect it: seek bars act only when tracking stops, and text fields act only
 * on the done action. Each test starts from a fresh activity built in start().
 */
package net.brarevex.EasyResizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import net.brarevex.EasyResizer.fragment.CompressFragment;
import net.brarevex.EasyResizer.fragment.SendFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the pager has built both
        // pages before any view is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsOnResizeScreenWithCompressScreenSecond() {
        int pager = R.id.pager;
        assertEquals(0, ((ViewPager) activity.findViewById(pager)).getCurrentItem());
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
        // lets the test find each page without holding a reference to it.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":0") instanceof SendFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1") instanceof CompressFragment);
    }

    @Test
    public void pickShowsImageOnBothScreens() {
        IntentForResult request = pick(40, 30);
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertEquals("40x30", text(R.id.info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_send).getVisibility());
        assertEquals(40, shown(R.id.chosen_image).getWidth());
        // A 40x30 ARGB image holds 4800 pixel bytes, and 4800 / 1012 is about 4.74, which rounds
        // to the 5KB shown here.
        assertEquals("Quality: 100 \t Size: 5KB Dimensions: 40 30", text(R.id.compress_info));
        assertEquals(30, shown(R.id.compress_image).getHeight());
    }

    @Test
    public void cancelledPickChangesNothing() {
        activity.findViewById(R.id.choose_file_button).performClick();
        // A cancelled result with null data must leave both screens in their empty state.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("", text(R.id.info));
        assertEquals(View.GONE, activity.findViewById(R.id.home_send).getVisibility());
        assertEquals("", text(R.id.compress_info));
    }

    @Test
    public void sliderScalesOriginalByPercent() {
        pick(40, 30);
        release(R.id.slider, 50);
        // 50 percent of 40x30 gives 20x15, and 20 * 15 * 4 = 1200 bytes, which the compress label
        // shows as 1KB.
        assertEquals("20x15", text(R.id.info));
        assertEquals(20, shown(R.id.chosen_image).getWidth());
        assertEquals("Quality: 100 \t Size: 1KB Dimensions: 20 15", text(R.id.compress_info));
        release(R.id.slider, 100);
        assertEquals("40x30", text(R.id.info));
        // A progress of 0 leaves the size at 40x30 and does not produce an empty image.
        release(R.id.slider, 0);
        assertEquals("40x30", text(R.id.info));
    }

    @Test
    public void typedSizeScalesOriginalAndEmptyFieldKeepsCurrentSize() {
        pick(40, 30);
        type(R.id.resize_width, "60");
        type(R.id.resize_height, "10");
        assertEquals("60x10", text(R.id.info));
        assertEquals(10, shown(R.id.compress_image).getHeight());
        ((EditText) activity.findViewById(R.id.resize_width)).setText("");
        type(R.id.resize_height, "");
        assertEquals("60x10", text(R.id.info));
        // A zero width, with the height still empty, is ignored as well.
        type(R.id.resize_width, "0");
        assertEquals("60x10", text(R.id.info));
    }

    @Test
    public void saveWritesResizedImageAtQuality100() throws Exception {
        pick(40, 30);
        release(R.id.slider, 50);
        activity.findViewById(R.id.home_send).performClick();
        File saved = savedFile();
        assertEquals("Saved File " + saved.getName(), ShadowToast.getTextOfLatestToast());
        assertEquals(20, decode(saved).getWidth());
        // The length matches a fresh quality-100 JPEG of the 20x15 bitmap on screen, which shows
        // that saving re-encodes the resized image and does not copy the picked PNG.
        assertEquals(jpegLength(shown(R.id.chosen_image), 100), saved.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }

    @Test
    public void qualitySliderReencodesAsJpeg() {
        pick(40, 30);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.qualityBar);
        // Calling setProgress alone updates only the number label. The compress info changes only
        // after the release on the next lines.
        bar.setProgress(30);
        assertEquals("30", text(R.id.textViewQualityNum));
        release(R.id.qualityBar, 30);
        int size = jpegLength(shown(R.id.chosen_image), 30);
        // After a quality change the size comes from the JPEG length, not the pixel-byte count
        // used right after a pick. The expected text applies the same KB threshold and rounding to
        // that length.
        assertEquals("Quality: 30 \t Size: " + (size > 1012 ? Math.round(size / 1012.0) + "KB" : size + "B")
                + " Dimensions: 40 30", text(R.id.compress_info));
    }

    @Test
    public void compressSaveWritesChosenQuality() throws Exception {
        pick(40, 30);
        release(R.id.qualityBar, 30);
        activity.findViewById(R.id.compress_save).performClick();
        File saved = savedFile();
        assertEquals(jpegLength(shown(R.id.chosen_image), 30), saved.length());
        assertEquals(30, decode(saved).getHeight());
    }

    @Test
    public void newImageStartsAgainAtQuality100() {
        pick(40, 30);
        release(R.id.qualityBar, 30);
        release(R.id.slider, 50);
        // Resizing sends a new image to the compress page, which resets the bar and its label to
        // 100. A later compress save therefore uses quality 100, not the earlier 30.
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.qualityBar)).getProgress());
        assertEquals("100", text(R.id.textViewQualityNum));
        assertTrue(text(R.id.compress_info).startsWith("Quality: 100 "));
        activity.findViewById(R.id.compress_save).performClick();
        assertEquals(jpegLength(shown(R.id.chosen_image), 100), savedFile().length());
    }

    @Test
    public void sizeLabelUsesWrittenDivisors() {
        pick(20, 19); // 1520 pixel bytes: 1520 / 1012 rounds to 2, 1520 / 1024 would round to 1
        assertTrue(text(R.id.compress_info).contains("Size: 2KB "));
        release(R.id.slider, 50); // 10x9: 360 bytes
        assertTrue(text(R.id.compress_info).contains("Size: 360B "));
        type(R.id.resize_width, "600");
        type(R.id.resize_height, "500"); // 1200000 bytes
        assertTrue(text(R.id.compress_info).contains("Size: 1MB "));
    }

    @Test
    public void nothingHappensBeforePick() {
        // With no image picked, every control must be a no-op. compress_save fails silently (no
        // toast), while home_send reports the invalid image, and neither writes a file.
        release(R.id.slider, 50);
        type(R.id.resize_width, "10");
        release(R.id.qualityBar, 30);
        assertEquals("", text(R.id.info));
        assertEquals("", text(R.id.compress_info));
        activity.findViewById(R.id.compress_save).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.home_send).performClick();
        assertEquals("Chosen image is invalid", ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedFiles().length);
    }

    private IntentForResult pick(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Gives each pixel an opaque colour that depends on its position, so the encoders
                // work on non-uniform content and the saved sizes depend on real pixel data.
                image.setPixel(x, y, 0xff000000 | (x * 37 + y * 91) * 7919 & 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // The activity reads the picked image through its content resolver, so the PNG bytes are
        // registered under the URI that the result will carry.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        activity.findViewById(R.id.choose_file_button).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the pick request as a gallery would, returning the URI in the result data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return request;
    }

    private void release(int seekBarId, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(seekBarId);
        bar.setProgress(progress);
        // setProgress called from code never triggers onStopTrackingTouch, so the registered
        // listener is invoked directly. The screens react only to that event.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private void type(int fieldId, String value) {
        EditText field = (EditText) activity.findViewById(fieldId);
        field.setText(value);
        // Fires the field's editor-action listener as if the keyboard's done key were pressed.
        // That is the only point at which typed sizes are applied.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Gives the byte length that the same bitmap and quality produce. Tests compare against it
     * because encoder output size is not fixed in advance.
     */
    private static int jpegLength(Bitmap image, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.size();
    }

    private static Bitmap decode(File saved) throws Exception {
        byte[] bytes = Files.readAllBytes(saved.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static File[] savedFiles() {
        // Matches on the name prefix only, so a test that saves nothing gets an empty array.
        return Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("2131361811_"));
    }

    private static File savedFile() {
        File[] files = savedFiles();
        assertEquals(1, files.length);
        // Requires exactly one saved file per test. The digit part is checked only for length and
        // not for value.
        assertTrue(files[0].getName().matches("2131361811_\\d{14}\\.jpg"));
        return files[0];
    }
}
