/*
 * Runs a multi-step post editor whose steps are fragments stacked in one container: crop, caption
 * and upload for images, or upload alone for video. The integer from the BOOM extra picks the
 * first step in onCreate and also decides where cropping leads, and the confirm button advances
 * from whichever fragment is on top. Before uploading, the file's MD5 hash is sent to the server,
 * and the reply decides whether the upload fragment is asked to continue or an error dialog is
 * shown. Uploads post the file as multipart data behind a progress dialog that can cancel the
 * request, and a finished upload closes the activity.
 */
package com.calnovia.gigiprikol;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class CreateActivity extends BaseActivity {

    /**
     * Read from the BOOM extra in onCreate. A value of 0 sends a cropped image to the caption
     * step, and any other value saves it and goes straight to the upload step; the value is also
     * passed to the caption fragment.
     */
    int mode;
    SeekBar seekBar;
    ImageView rotateButton;
    Button confirmButton;
    Button cancelButton;
    /**
     * Receives the result of verifyFileHash. It is not called when the server state leads to the
     * error dialog, or when hashing fails before the request is sent.
     */
    public interface HashCheckCallback {
        void onResult(boolean isLoaded);
    }

    /**
     * Unlike BaseActivity's version, this moves the container instead of padding it, so only the
     * part hidden behind the keyboard shifts out of view.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {

        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

        if (imeInsets.bottom > 0) {

            // With the keyboard up but no focused view, the previous translation is left as it is.
            View focus = getCurrentFocus();
            if (focus != null) {
                int[] pos = new int[2];
                focus.getLocationOnScreen(pos);
                int focusBottom = pos[1] + focus.getHeight();
                // Example: a 2000 px root with an 800 px keyboard leaves 1200 px visible. A
                // focused field ending at 1350 px shifts the container up by 150 px, while one
                // ending at 1100 px resets it to 0.
                int visibleHeight = v.getRootView().getHeight() - imeInsets.bottom;

                if (focusBottom > visibleHeight) {

                    v.setTranslationY(-(focusBottom - visibleHeight));
                } else {
                    v.setTranslationY(0);
                }
            }
        } else {

            v.setTranslationY(0);
        }

        return insets;
    }

    /**
     * Copies the URI to a local file, hashes it and asks the server about that hash, then reports
     * through the callback once the network result arrives. The copying and hashing run on the
     * calling thread before the request starts.
     */
    void verifyFileHash(Uri uri, HashCheckCallback callback)
    {
        try {
            File file = new File(AppUtils.cacheUriToFile(CreateActivity.this, uri));
            String hash = HashUtils.md5(file);

            Log.i("***MD5", "HASH:" + hash);

            String url = AppUtils.baseUrl + "/try.php?hash=" + hash;
            Log.i("***TRY HASH", "URL:" + url);

            Builders.Any.B b = Ion.with(this).load(url);
            b.asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {

                    Log.i("***TRY HASH", "RESULT:" + result);
                    // Starts at 3, so a reply without status OK, a null result from a failed
                    // request, or unparsable JSON all count the same as state 3.
                    int errorCode = 3;

                    try {
                        JSONObject jSon = new JSONObject(result);
                        if (jSon.getString("status").equalsIgnoreCase("OK")) {
                            errorCode = jSon.getInt("state");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errorCode = 3;
                    }

                    // State 0 reports false, and states 3, 5 and 6 report true. Any other state,
                    // such as 2, shows the error dialog instead of calling back, and errors thrown
                    // by the callback are only printed.
                    try {
                        if (errorCode == 0)
                            callback.onResult(false);
                        else if (errorCode == 3 || errorCode == 5 || errorCode == 6) {
                            callback.onResult(true);
                        } else
                            showErrorDialog(errorCode);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A failure while caching, hashing or starting the request is reported under ERR_TRY
            // and the callback is never called, so the confirm tap has no visible effect.
            AppUtils.reportPostError(this, e, "ERR_TRY", 0);
        }
    }

    /**
     * Stacks a caption fragment over the current step and shares the activity's font size bar as
     * its slider. bmp is null when the caption is started from text alone.
     */
    void showCaptionFragment(Bitmap bmp, String caption) {

        rotateButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.VISIBLE);

        CaptionFragment fragment = new CaptionFragment();
        fragment.setBitmap(bmp);
        fragment.setCaption(mode, caption);
        fragment.slider = seekBar;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
        fragmentTransaction.add(R.id.container, fragment);
        // The first fragment in the container is not put on the back stack, so going back from it
        // leaves the activity. Each later step can be popped to return to the one beneath it.
        if (fragmentManager.getFragments().size() > 0)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Replaces whatever is in the container with the crop step and records no back stack entry or
     * animation.
     */
    void showCropFragment(Uri uri) {

        ImageCropFragment fragment = new ImageCropFragment();
        fragment.imageUri = uri;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();

    }

    void showPhotoFragment(Uri uri) {

        // A null URI closes the activity only when nothing is shown yet; otherwise the current
        // step stays on screen.
        if (uri == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment == null)
                finish();
            return;
        }

        rotateButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        confirmButton.setText(R.string.publish);

        UploadFragment fragment = new UploadFragment();
        fragment.fname = uri;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
        fragmentTransaction.add(R.id.container, fragment);
        if (fragmentManager.getFragments().size() > 0)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Follows the same stacking rules as showPhotoFragment, with the video upload fragment.
     */
    void showVideoFragment(Uri uri) {
        if (uri == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment == null)
                finish();
            return;
        }

        rotateButton.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        confirmButton.setText(R.string.publish);

        UploadVideoFragment fragment = new UploadVideoFragment();
        fragment.fname = uri;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
        fragmentTransaction.add(R.id.container, fragment);
        if (fragmentManager.getFragments().size() > 0)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Writes the bitmap as a JPEG at quality 80 into app storage, under a name taken from the
     * current time. It schedules the file for later deletion and returns its file URI, or null if
     * any step throws.
     */
    Uri saveBitmap(Bitmap bitmap) {
        try {
            File temp = new File(this.getFilesDir(), System.currentTimeMillis() + ".jpg");
            // Only a file saved in the same millisecond can already exist under this name, and it
            // is deleted first.
            if (temp.exists()) {
                temp.delete();
                Log.i("***SAVE BMP", "DELETE");
            }

            FileOutputStream out = new FileOutputStream(temp);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

            MyApplication.deleteFileLater(this, temp);
            return Uri.fromFile(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Code 2 gets its own message; every other code, including those passed from verifyFileHash,
     * shows the second message.
     */
    void showErrorDialog(int code) {
        int resID;
        if (code == 2) resID = R.string.err_user_gender;
        else resID = R.string.err_correct_gender;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        builder.setMessage(resID);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
        return;
    }

    /**
     * options is appended as it is after the type value, so any extra query parameters it holds
     * must begin with their own separator.
     */
    void uploadImage(MyProgressDialog listener, Uri filename, int type, String options) {

        String url = String.format(AppUtils.baseUrl + "/upload/upload.php?type=" + type + options);
        Log.i("***UPLOAD", "URL:" + url);
        Log.i("***UPLOAD", "FILE:" + filename);

        try {
            File file = new File(AppUtils.cacheUriToFile(this, filename));

            // The progress dialog also serves as Ion's progress handler for the upload.
            final ResponseFuture<String> upload = Ion.with(this)
                    .load(url)
                    .progressHandler(listener)
                    .setMultipartFile("filename", "image/*", file)
                    .asString();

            upload.setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {

                    if (listener != null) listener.dismiss();

                    // A failed request only prints the error, so the activity stays open. Any
                    // reply that contains DONE counts as success, and both success and other
                    // replies close the activity.
                    if (e != null)
                        e.printStackTrace();
                    else {
                        Log.i("***DONE", "RESULT:" + result);
                        if (result.contains("DONE")) {
                            showToast(getString(R.string.post_good));
                            finish();
                        } else {
                            showToast(getString(R.string.post_error));
                            finish();
                        }
                    }
                }
            });

            // The dialog's negative button cancels the pending upload through the future kept
            // above.
            listener.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.or_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    upload.cancel();
                }
            });

            listener.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void uploadVideo(MyProgressDialog listener, Uri filename, String options) {

        // 100 MiB, that is 104,857,600 bytes; larger files are refused before any request is made.
        final int MAX_UPLOAD_SIZE = 100 * 1024 * 1024;
        // The type is fixed at 3 here, unlike uploadImage, which takes it from the caller.
        String url = String.format(AppUtils.baseUrl + "/upload/upload.php?type=3" + options);

        if (AppUtils.debug) Log.i("***UPLOAD VIDEO", "URL:" + url);
        if (AppUtils.debug) Log.i("***UPLOAD VIDEO", "FILE:" + filename);

        try {
            File file = new File(AppUtils.cacheUriToFile(this, filename));

            long fileLength = file.length();
            if (fileLength > MAX_UPLOAD_SIZE) {
                Toast.makeText(this, R.string.file_to_big, Toast.LENGTH_LONG).show();
                // The dialog is closed here because the request that would otherwise dismiss it
                // never starts.
                if (listener != null) listener.dismiss();
                return;
            }

            final ResponseFuture<String> upload = Ion.with(this)
                    .load(url)
                    .progressHandler(listener)
                    .setMultipartFile("filename", "video/*", file)
                    .asString();


            upload.setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {

                    if (listener != null) listener.dismiss();

                    if (e != null)
                        e.printStackTrace();
                    else {
                        if (AppUtils.debug) Log.i("***DONE", "RESULT:" + result);
                        if (result.contains("DONE")) {
                            showToast(getString(R.string.post_good_video));
                            finish();
                        } else {
                            showToast(getString(R.string.post_error));
                            finish();
                        }
                    }
                }
            });

            listener.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.or_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    upload.cancel();
                }
            });

            listener.show();

        } catch (Exception e) {
            e.printStackTrace();
            // Unlike uploadImage, a failure to start the video upload is also reported, under
            // ERR_UPLOAD.
            AppUtils.reportPostError(this, e, "ERR_UPLOAD", 0);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);

        seekBar = (SeekBar) findViewById(R.id.fontSizeBar);
        seekBar.setVisibility(View.GONE);

        rotateButton = findViewById(R.id.rotateButton);
        // Rotation only applies when the crop step is on top; for other steps the button does
        // nothing.
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (curFragment instanceof ImageCropFragment)
                    ((ImageCropFragment) curFragment).rotateLeft();
            }
        });

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each step's confirm action is chosen by the type of the fragment now on top of
                // the container.
                Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (curFragment instanceof ImageCropFragment) {

                    // A null crop result leaves the crop step on screen.
                    Bitmap bmp = ((ImageCropFragment) curFragment).getCroppedBitmap();
                    if (bmp != null) {
                        if (mode == 0)
                            showCaptionFragment(bmp, null);
                        else {
                            // For modes other than 0 the cropped image is saved to a file first,
                            // because the upload step takes a URI rather than a bitmap.
                            Uri newUri = saveBitmap(bmp);
                            if (newUri != null)
                                showPhotoFragment(newUri);
                        }
                    }
                } else if (curFragment instanceof CaptionFragment) {
                    Bitmap bmp = ((CaptionFragment) curFragment).getCaptionImage();
                    if (bmp != null) {
                        Uri newUri = saveBitmap(bmp);
                        if (newUri != null)
                            showPhotoFragment(newUri);
                    }
                } else if (curFragment instanceof UploadFragment) {
                    // The upload fragment is asked to continue only after the server's hash check,
                    // and isLoaded carries its true or false answer.
                    verifyFileHash(((UploadFragment) curFragment).fname, new HashCheckCallback() {
                        @Override
                        public void onResult(boolean isLoaded) {
                            ((UploadFragment) curFragment).askUpload(isLoaded);
                        }
                    });
                } else if (curFragment instanceof UploadVideoFragment) {
                    verifyFileHash(((UploadVideoFragment) curFragment).fname , new HashCheckCallback() {
                        @Override
                        public void onResult(boolean isLoaded) {
                            ((UploadVideoFragment) curFragment).askUpload(isLoaded);
                        }
                    });
                }

            }
        });

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (curFragment instanceof CaptionFragment) {
                    // When the caption fragment reports that it hid something, the tap stops
                    // there. Otherwise it goes back a step or leaves the activity.
                    boolean ret = ((CaptionFragment) curFragment).hideCaptionIfShown();
                    if (ret)
                        return;
                }

                onBackPressed();

            }
        });


        Uri imageUri = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {

                // A missing BOOM extra gives 0, which is the crop-then-caption path.
                mode = extras.getInt("BOOM");
                imageUri = (Uri) extras.get("IMG");

                // Modes 0 and 2 start with cropping, 3 with photo upload, 4 with video upload, and
                // 1 with a caption over TEXT and no image. Modes 6 and 7 choose video upload when
                // TEXT is exactly video and cropping otherwise, and any other mode shows no step.
                if (mode == 0 || mode == 2) {

                    showCropFragment(imageUri);

                } else if (mode == 3) {

                    showPhotoFragment(imageUri);
                } else if (mode == 4) {

                    showVideoFragment(imageUri);
                } else if (mode == 1) {

                    String caption = extras.getString("TEXT");
                    showCaptionFragment(null, caption);
                } else if (mode == 6 || mode == 7) {

                    String caption = extras.getString("TEXT");

                    if( caption.equals("video") )
                        showVideoFragment(imageUri);
                    else
                        showCropFragment(imageUri);
                }
            }
        }

        cancelButton.setText(R.string.cancel_exit);

        // The buttons are restored from whichever fragment is on top after back navigation.
        // UploadVideoFragment is not matched, so its buttons are left unchanged.
        FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof ImageCropFragment) {
                    rotateButton.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    Log.i("***CHANGED", "CROP");
                    confirmButton.setText(R.string.next);
                } else if (fragment instanceof CaptionFragment) {
                    rotateButton.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                    Log.i("***CHANGED", "CAPTION");
                    confirmButton.setText(R.string.next);
                } else if (fragment instanceof UploadFragment) {
                    rotateButton.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                    Log.i("***CHANGED", "UPLOAD");
                    confirmButton.setText(R.string.publish);
                }
            }
        };

        getSupportFragmentManager().addOnBackStackChangedListener(listener);

        // The link text is wrapped in an anchor so it renders as a link. Clicks reach the listener
        // below, which opens the clicked URL through AppUtils.openLinkPage.
        String source = "<a href=\"#\">" + getString(R.string.post_info_link) + "</a>";

        // FROM_HTML_MODE_LEGACY exists only from API 24 (N), so older versions use the
        // one-argument form.
        Spanned result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source);
        TextView tv = (TextView) findViewById(R.id.linkText);
        tv.setText(result);

        LinkTextMovement.LinkClickListener clickListener = new LinkTextMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String url) {
                AppUtils.openLinkPage(CreateActivity.this, url);
            }

            @Override
            public void onLinkInfoClicked(String url, LinkTextMovement.LinkInfo info) {
                AppUtils.openLinkPage(CreateActivity.this, url);
            }
        };

        tv.setMovementMethod(new LinkTextMovement(clickListener, this));

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // super first attaches BaseActivity's padding listener to the layout root. This second
        // listener, on the container, moves the container above the keyboard.
        super.onPostCreate(savedInstanceState);

        View view = findViewById(R.id.container);
        if (view != null) {

            ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> applyWindowInsets(target, insets));

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
