/*
 * Lets the user pick a picture from the gallery, resize it with a percentage slider or with a
 * typed width and height, and save the resized bitmap as a full-quality JPEG. The host activity
 * must implement the nested Compressor interface, which onAttach checks, and each newly picked or
 * resized bitmap is passed to its onNewImage. onActivityResult decodes the picked image and keeps
 * an unscaled reference. Each resize starts from that reference, so repeated resizes do not
 * compound. The info text shows the latest dimensions held in imageDims.
 */
package net.brarevex.EasyResizer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

import net.brarevex.EasyResizer.R;

public class SendFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    public static final String TAG = "SendFragment";
    TextView     mInfoTextView;
    ImageView    mImageView;
    Button mChooseFileButton;
    Button mSubmitButton;
    EditText mWidth;
    EditText mHeight;
    Bitmap       mImageFile;
    Bitmap       mImageFileOrig; // have an unscaled reference when going from one scaled image to another.
    String imageDims = ""; // Used to store the most recent image dimensions
    String imageCompress = "";
    SeekBar    mSeekBar;
    /**
     * Host activity cast in onAttach; onNewImage receives each newly picked or resized bitmap.
     */
    Compressor mCompressor;
    /**
     * Request code that ties the gallery result back to this fragment in onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;

    public static SendFragment newInstance(int sectionNumber) {
        SendFragment fragment = new SendFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send, container,false);

        mWidth = (EditText) rootView.findViewById(R.id.resize_width);
        mHeight = (EditText) rootView.findViewById(R.id.resize_height);
        mImageView = (ImageView)rootView.findViewById(R.id.chosen_image);
        mInfoTextView = (TextView)rootView.findViewById(R.id.info);
        mSeekBar = (SeekBar)rootView.findViewById(R.id.slider);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "[*] Start Tracking: "+seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mImageFile == null || mImageFileOrig == null || seekBar.getProgress() < 1){
                    ; // dont do anything
                }
                else {
                    // Progress is a percentage of the original, and the int casts truncate: 50 on
                    // an 800x600 original gives f = 0.5 and 400x300, and 33 on 100x100 gives
                    // 33x33.
                    double f = seekBar.getProgress() / 100.0;
                    Log.d(TAG, "[*] Stop Tracking: "+seekBar.getProgress());
                    mImageFile = Bitmap.createScaledBitmap(mImageFileOrig,
                            (int) (mImageFileOrig.getWidth() * f), (int) (mImageFileOrig.getHeight() * f), false);
                    // Refreshes the dimension text and the image view before the host is told
                    // about the new bitmap.
                    updateInfoTextView(true);
                    mCompressor.onNewImage(mImageFile);
                }
            }
        });
        mChooseFileButton = (Button) rootView.findViewById(R.id.choose_file_button);

        mChooseFileButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    Intent fileChooserIntent = new Intent(Intent.ACTION_PICK);
                    fileChooserIntent.setType("image/*");
                    // The picked image comes back through onActivityResult under this request
                    // code.
                    startActivityForResult(fileChooserIntent, SELECT_PHOTO);
                    }
                }
        );
        mSubmitButton = (Button) rootView.findViewById(R.id.home_send);
        mSubmitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mImageFile != null) {
                                // Saves the current resized bitmap at quality 100 through the
                                // static saver shared with CompressFragment.
                                CompressFragment.saveBitmapToSD(mImageFile, 100, getActivity());
                            }else{
                                Toast.makeText(getActivity(), "Chosen image is invalid", Toast.LENGTH_SHORT).show();
                            }
                    }
                }
        );

        mWidth.setOnEditorActionListener(mDimensionListener);
        mHeight.setOnEditorActionListener(mDimensionListener);

        if(mImageFile != null){
            mImageView.setImageBitmap(mImageFile);
        }

        // Restores the last dimension string, which stays empty until an image is picked.
        updateInfoTextView();

        return rootView;
    }


    private TextView.OnEditorActionListener mDimensionListener = new TextView.OnEditorActionListener(){
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            // Accepts the keyboard Done or Search action, or an Enter key press; other actions
            // fall through and return false.
            if(actionId == EditorInfo.IME_ACTION_DONE||
                    actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getAction()==KeyEvent.ACTION_DOWN && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER))){
                if(mImageFile != null) {
                    int width;
                    // An empty field keeps the current bitmap's size on that axis, not the
                    // original's. With a 400x300 current bitmap, width 640 and an empty height
                    // give 640x300, scaled from the original.
                    if ((""+mWidth.getText()).isEmpty()) {
                        width = mImageFile.getWidth();
                    }else{
                        width = Integer.parseInt(mWidth.getText().toString());
                    }
                    int height;
                    if ((""+mHeight.getText()).isEmpty()) {
                        height = mImageFile.getHeight();
                    } else {
                        height = Integer.parseInt(mHeight.getText().toString());
                    }
                    if (width < 1 || height < 1) {
                        return handled; // a zero size is skipped, as the slider skips 0
                    }

                    // Scaling always starts from mImageFileOrig, and the aspect ratio is not kept;
                    // the two numbers are used as typed.
                    mImageFile = Bitmap.createScaledBitmap(mImageFileOrig, width, height, false);

                    updateInfoTextView(true);
                    mCompressor.onNewImage(mImageFile);
                    handled = true; // Boolean to whether we move onto the next edittext
                }

            }

            return handled;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturned) {
        // Only SELECT_PHOTO results are handled; a cancelled pick or another request code leaves
        // the current image untouched.
        switch (requestCode) {
            case SELECT_PHOTO:
            if(resultCode == Activity.RESULT_OK){
                Uri image = imageReturned.getData();
                try{
                    InputStream imageStream = getActivity().getContentResolver().openInputStream(image);
                    // If the data cannot be decoded, decodeStream returns null and the getWidth
                    // call below throws, so the catch also handles undecodable files.
                    mImageFile = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    mImageFileOrig = Bitmap.createScaledBitmap(mImageFile, mImageFile.getWidth(), mImageFile.getHeight(), false);
                }catch (Exception e){
                    Log.e(TAG,e.getMessage());
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Chosen image is invalid", Toast.LENGTH_SHORT).show();
                    // Leaves without updating the views or notifying the host.
                    break;
                }
                if(mImageFile == null){
                    Log.e(TAG,"[-] ImageFile is NULL");
                }
                mImageView.setImageBitmap(mImageFile);
                mImageView.setVisibility(View.VISIBLE);
                mSubmitButton.setVisibility(View.VISIBLE);
                Log.d(TAG,"[+] Added Image to imageView");
                // The host gets the full-size picked image before the dimension text is rebuilt.
                mCompressor.onNewImage(mImageFile);
                imageDims = mImageFile.getWidth() + "x" + mImageFile.getHeight();
                updateInfoTextView();
            }
        }
    }

    /**
     * Gzips the whole array in memory; closing the GZIPOutputStream writes the trailer, so out
     * holds complete gzip data only after close.
     */
    private byte[] compress(byte[] input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(input);
        gzip.close();
        return out.toByteArray();
    }
    /**
     * Copies the raw pixels (getByteCount bytes), gzips them and Base64-encodes the result,
     * logging each size. imageCompress records the encoded length divided by 160 and rounded up,
     * so 1000 characters give "7.0 Messages".
     */
    private String compressAndEncode(Bitmap img) throws IOException {
        int count = img.getByteCount();
        ByteBuffer buff = ByteBuffer.allocate(count);
        img.copyPixelsToBuffer(buff);
        byte[] input = buff.array();
        Log.i(TAG,"[+] Size before Compression: "+input.length);
        input = compress(input);
        Log.i(TAG,"[+] Size after Compression: "+input.length);
        String result = Base64.encodeToString(input, Base64.DEFAULT);
        Log.i(TAG,"[+] Size after Compression and base64 encoding: "+result.length());
        imageCompress = Math.ceil(result.length()/160.0)+" Messages";
        updateInfoTextView();
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time when the host does not implement Compressor, and the
            // exception is rethrown with the activity named in the message.
            mCompressor = (Compressor)activity;

        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Logger interface");
        }
    }

    /**
     * Callback implemented by the host activity; onNewImage receives the bitmap after every pick
     * or resize.
     */
    public interface Compressor {
        public void onNewImage(Bitmap image);
    }

    private void updateInfoTextView(){
        mInfoTextView.setText(imageDims);
    }

    /**
     * With resetDims true, rebuilds the WxH string from the current bitmap and shows that bitmap;
     * callers pass true after each resize.
     */
    private void updateInfoTextView(boolean resetDims){
        if(resetDims){
            imageDims = mImageFile.getWidth() + "x" + mImageFile.getHeight();
            mImageView.setImageBitmap(mImageFile);
        }
        updateInfoTextView();
    }

}
