/*
 * Previews a picture re-encoded as JPEG at a quality picked on a slider, shows the encoded size
 * and dimensions, and writes the result to external storage. updateImage takes a new source
 * bitmap, keeps it as the unchanged original and resets quality to 100. It may run before
 * onCreateView, and the views are filled in when they are created. Releasing the slider re-encodes
 * that original, decodes the bytes back into the preview bitmap and stores the byte count that
 * updateUI prints. The save button calls the static saveBitmapToSD, which encodes the original
 * again at the last chosen quality.
 */
package net.brarevex.EasyResizer.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.brarevex.EasyResizer.R;

public class CompressFragment extends Fragment {
    Button       mSaveButton;
    /**
     * Last quality taken from the slider, passed to Bitmap.compress as the JPEG quality; each
     * updateImage call resets it to 100.
     */
    public int   currentQuality = 100;
    public static final String TAG = "CompressFragment";
    Bitmap       mImageFile; // the compressed bitmap this fragment displays
    /**
     * Source bitmap that every compression starts from, so repeated slider moves never stack JPEG
     * losses on the preview.
     */
    Bitmap       mImageFileOrig;
    TextView     mQualityTextView;
    TextView     mInfoTextView;
    SeekBar      mQualityBar;
    ImageView    mImageView;
    /**
     * Byte count shown as Size: the raw pixel byte count after updateImage, and the encoded JPEG
     * length after a slider move.
     */
    int          compressedSize;
    private View.OnClickListener saveOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the preview but saves the original, encoded at currentQuality, rather
                    // than the decoded preview pixels.
                    if(mImageFile == null){
                        Log.e(TAG, "[-] No Image selected Cannot save");
                    }else{
                        saveBitmapToSD(mImageFileOrig, currentQuality, getActivity());
                    }
                }
            };

    private static final String ARG_SECTION_NUMBER = "section_number";
    public static CompressFragment newInstance(int sectionNumber) {
        CompressFragment fragment = new CompressFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_compress, container,false);
        mSaveButton = (Button)rootView.findViewById(R.id.compress_save);
        mQualityTextView = (TextView) rootView.findViewById(R.id.textViewQualityNum);
        mInfoTextView = (TextView) rootView.findViewById(R.id.compress_info);
        mImageView = (ImageView) rootView.findViewById(R.id.compress_image);
        if(mImageFile != null){
            Log.d(TAG,"[+] Adding Image in Compressor");
        }else{
            Log.d(TAG,"[-] ERROR: mImageFile is null");
        }
        // Restores the preview when the view is recreated; a null bitmap leaves the image view
        // empty.
        mImageView.setImageBitmap(mImageFile);

        mQualityBar = (SeekBar)rootView.findViewById(R.id.qualityBar);
        mQualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag; the costly re-encode waits until the thumb is
                // released.
                mQualityTextView.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mImageFile == null || mImageFileOrig == null){
                    ;// IGNORE
                }else{
                    // Encoding always starts from the original, so moving to 40 after 70 gives the
                    // same result as moving to 40 straight from 100.
                    currentQuality = seekBar.getProgress();
                    mImageFile = compress(mImageFileOrig, seekBar.getProgress());
                    updateUI();
                }
            }
        });

        mSaveButton.setOnClickListener(saveOnClickListener);

        return rootView;
    }

    public void updateImage(Bitmap img){
        mImageFileOrig = img;
        currentQuality = 100;
        // The preview starts with the source's width and height, and its size is the raw pixel
        // byte count until the first slider move.
        mImageFile = Bitmap.createScaledBitmap(img, img.getWidth(), img.getHeight(), false);
        compressedSize = mImageFile.getByteCount();
        if(mQualityBar != null){ // allows it to work before view are created
            mQualityBar.setProgress(100);
            mQualityTextView.setText(Integer.toString(mQualityBar.getProgress()));
            updateUI();
        }
    }

    private Bitmap compress(Bitmap img, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes in memory only; out.size() is the length recorded for the info text, and
        // decoding those bytes back makes the preview show the compression artifacts.
        img.compress(Bitmap.CompressFormat.JPEG, quality, out);
        Log.d(TAG, "[*] Compressed size: "+out.size());
        compressedSize = out.size();
        return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
    }

    private void updateUI(){
        mImageView.setImageBitmap(mImageFile);
        mInfoTextView.setText("Quality: " + currentQuality + " \t Size: " + formatByte(compressedSize) + " Dimensions: " + mImageFile.getWidth() + " " + mImageFile.getHeight());
    }

    /**
     * Rounds to the nearest whole unit using the thresholds below: 900 gives 900B, 5000 gives
     * 5000/1012.0 ≈ 4.94 and so 5KB, and 3000000 gives about 2.93 and so 3MB.
     */
    private String formatByte(int b){
        String newStr = "";
        Log.d(TAG,"[*] b is "+b);
        if(b > 1012 && b <= 1024144 ){
            newStr = Math.round(b/1012.0) + "KB";
        }else{
            if(b > 1024144) {
                newStr = Math.round(b/1024144.0) + "MB";
            }else{
                newStr = b + "B";
            }
        }
        return newStr;
    }

    /**
     * Writes img as a JPEG named from the current time to the external storage root, registers it
     * with the media provider and asks the media scanner to index it. Two saves within the same
     * second get the same name, and the second write replaces the first file.
     */
    public static void saveBitmapToSD(Bitmap img, int quality, Context context){
        OutputStream fOut;
        Date date = new Date() ;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String filename = sdf.format(date);
        try  {
            String path = Environment.getExternalStorageDirectory().toString();
            // The name is the fixed prefix plus the 14-digit yyyyMMddHHmmss stamp.
            File file = new File(path,"2131361811_"+filename + ".jpg");
            fOut = new FileOutputStream(file);
            try {
                img.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
                fOut.flush();
            } finally {
                // Closes the stream even when compress or flush throws; the IOException still
                // reaches the catch below.
                fOut.close();
            }
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            Toast.makeText(context, "Saved File " + file.getName(), Toast.LENGTH_SHORT).show();
            // Scanning runs asynchronously and its listener only logs, so the success toast is
            // already shown before the scan finishes.
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.d(TAG, "[+] File Successfully saved");
                }
            });
        } catch (IOException e)  {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            // Only IOException is caught here; the user sees this toast while the details go to
            // the log.
            Toast.makeText(context, "Could not save the file", Toast.LENGTH_SHORT).show();
        }
    }
}
