/*
 * Lets the user take or pick a photo, shows it through a circular mask, applies colour effects to
 * it and saves the result once an ad closes. The camera (request 1) and gallery (request 2)
 * results are decoded in onActivityResult and passed to showMaskedPhoto, which publishes the
 * bitmap as MyApp.currentBitmap, builds sixteen 80x80 effect previews and fills the effects strip
 * with them. Tapping a preview runs applyEffect on a worker thread against currentBitmap and puts
 * the result back into both currentBitmap and the view. The save button shows an ad, and
 * onAdClosed does the saving. The shape, effect and save steps all refuse to work while
 * currentBitmap is null.
 */
package zalnetec.videocallerringtone.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import zalnetec.videocallerringtone.d.ImageEffects;
import zalnetec.videocallerringtone.ads.AdController;
import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videocallerringtone.utils.AssetImageLoader;
import zalnetec.videocallerringtone.utils.ContactPhotoLoader;
import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetPhotoActivity extends Activity implements View.OnClickListener, AdController.AdListener {
    /**
     * Passed to showAd by the save button and matched by case 1 in onAdClosed, so the two values
     * must stay equal.
     */
    public final int saveAdId = 1;
    /**
     * Where the camera app is told to write its capture. onCreate sets it to temp.jpg on external
     * storage when that is mounted, otherwise to temp.jpg in the app's files directory.
     */
    static public File cameraFile;
    CallSettings photoStore;
    Uri selectedUri;
    /**
     * Chooses the save path in onAdClosed. When true, phoneNumber must also be set, because
     * savePhoto builds the file name from it.
     */
    boolean openedFromContact = false;
    /**
     * phoneNumber comes from the "number" extra only when the screen is opened from a contact.
     * savePhoto replaces it in place with its digits only.
     */
    String phoneNumber,tempFileName = "temp.jpg";
    ProgressDialog progressDialog;
    ImageEffects imageEffects;
    /**
     * The mask is kept so that applyEffect can show each new result through the same shape.
     */
    Bitmap thumbnail, maskBitmap;
    MaskImageView photoView;
    LinearLayout shapesLayout;
    /**
     * One preview per effect, and the list position is the effect index used by applyEffect. It
     * stays null until a photo has been shown.
     */
    private ArrayList<Bitmap> effectPreviews = null;
    LinearLayout effectsLayout;
    int photoCount = 0, saveMode;

    boolean useCamera = false;


    AdController adController;


    boolean fromMainMenu = false;

    int pendingAction = 0;

    /**
     * The absolute path of the last file that savePhoto targeted.
     */
    String savedPath="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_photo);

        photoStore = CallSettings.getInstance(this);

        // Either location names the same file, temp.jpg, so each capture replaces the previous
        // one.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cameraFile = new File(Environment.getExternalStorageDirectory(), tempFileName);
        } else {
            cameraFile = new File(getFilesDir(), tempFileName);
        }

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());


        imageEffects = new ImageEffects();

        // Shown while applyEffect works and dismissed when its result has been posted to the view.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");

        effectsLayout = (LinearLayout) findViewById(R.id.ll_effects);

        Bundle extras = getIntent().getExtras();

        // Extras can be null when the activity is started without any, and then both flags keep
        // their default of false.
        if (extras != null) {
            openedFromContact = extras.getBoolean("fromContact");
        }
        if (openedFromContact) {
            phoneNumber = getIntent().getStringExtra("number");
        }

        photoView = (MaskImageView) findViewById(R.id.img_photo);
        // Kept off until a photo is shown. showMaskedPhoto and applyEffect turn it on again with
        // each new image.
        photoView.setTransformation(false);
        shapesLayout = (LinearLayout) findViewById(R.id.ll_shapes);

        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_effect).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_shape).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        if (extras != null) {
            fromMainMenu = extras.getBoolean("isfromMainMenu");
        }


        // The ad is loaded here so that the save button can show it later.
        initAds();

    }

    /**
     * A null bitmap, such as a failed decode, only shows a toast and leaves the current photo as
     * it was. Otherwise the order matters: currentBitmap must be set before buildEffectPreviews,
     * which scales it, and the previews must exist before showEffectOptions reads them. The mask
     * must not be null, because its size is read for the log.
     */
    private void showMaskedPhoto(Bitmap bitmap, Bitmap maskBitmap) {
        if (bitmap == null) {
            Log.e(" is bitmap ", "null");
            Toast.makeText(this, "Select Photo first.", Toast.LENGTH_SHORT).show();
        } else {

            Log.e(" is bitmap ", "not null");

            this.maskBitmap = maskBitmap;
            Log.e(" mask ", this.maskBitmap.getWidth() + " , " + this.maskBitmap.getHeight());

            photoView.setImageWithMask(bitmap, this.maskBitmap);
            photoView.setTransformation(true);
            ((MyApp) getApplication()).currentBitmap = bitmap;

            buildEffectPreviews();

            showEffectOptions();
        }
    }

    private void initAds() {
        // The controller reports back through onAdClosed, because this activity passes itself as
        // the listener.
        adController = new AdController(this, this);
        adController.loadAd();
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        adController.showBanner(null, adContainer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, so a cancelled camera or picker leaves the screen
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:

                    // Looks for temp.jpg in the external storage root. If the file is not found, f
                    // stays the directory itself. If listFiles returns null, the exception is
                    // caught and f also stays the directory. In both cases decodeFile returns null
                    // and showMaskedPhoto only shows its toast.
                    File f = new File(Environment.getExternalStorageDirectory().toString());
                    try {
                        for (File temp : f.listFiles()) {
                            if (temp.getName().equals("temp.jpg")) {
                                f = temp;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // listing failed: go on with the storage directory itself
                    }
                    try {

                        BitmapFactory.Options options = new BitmapFactory.Options();

                        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

                        Bitmap maskBitmap = AssetImageLoader.loadBitmap(this, "Outgoing/circle.png");
                        showMaskedPhoto(b, maskBitmap);

                        // The Phoenix/default directory is not created here. If it is missing,
                        // opening the stream fails and the error is only logged.
                        String path = Environment.getExternalStorageDirectory() + File.separator + "Phoenix" + File.separator + "default";

                        // The temporary capture is deleted once it has been decoded. The bitmap b
                        // remains in memory and is still used for the copy below.
                        f.delete();
                        OutputStream fOut = null;
                        // The copy is named after the current time in milliseconds, for example
                        // 1234567890123.jpg. If b is null, compress throws, and the exception is
                        // caught by the general catch below.
                        File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                        try {
                            fOut = new FileOutputStream(file);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    // The gallery result carries a content Uri. getPathFromUri turns it into a
                    // file path so that BitmapFactory can decode it.
                    selectedUri = data.getData();

                    Bitmap bitmap2 = BitmapFactory.decodeFile(getPathFromUri(selectedUri, this), new BitmapFactory.Options());
                    Bitmap maskBitmap2 = AssetImageLoader.loadBitmap(this, "Outgoing/circle.png");
                    showMaskedPhoto(bitmap2, maskBitmap2);
                    break;
            }
        }
    }

    /**
     * Asks the MediaStore for the DATA column of the Uri and returns that column from the first
     * row. managedQuery ties the cursor to this activity's lifecycle. The result of moveToFirst is
     * not checked, so an empty result makes getString throw.
     */
    public String getPathFromUri(Uri contentUri, Activity context) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_gallery:
                // Request code 2 routes the picked image to the gallery branch of
                // onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 2);

                break;

            case R.id.btn_camera:

                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 1 routes the result to the branch that reads temp.jpg. EXTRA_OUTPUT
                // makes the camera app write the full image to cameraFile instead of returning a
                // thumbnail.
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                startActivityForResult(intentCamera, 1);
                break;

            case R.id.btn_shape:
                // The shape and effect buttons each hide the other strip first and then toggle
                // their own, so at most one strip is visible at a time.
                findViewById(R.id.scroll_effects).setVisibility(View.GONE);
                if (((MyApp) getApplication()).currentBitmap != null) {
                    if (findViewById(R.id.scroll_shapes).getVisibility() == View.VISIBLE)
                        findViewById(R.id.scroll_shapes).setVisibility(View.GONE);
                    else
                        findViewById(R.id.scroll_shapes).setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, "Please select image first.", Toast.LENGTH_LONG).show();
                    Log.e("select image ", "btn_shape");
                }
                break;

            case R.id.btn_effect:
                findViewById(R.id.scroll_shapes).setVisibility(View.GONE);
                if (((MyApp) getApplication()).currentBitmap != null) {
                    if (findViewById(R.id.scroll_effects).getVisibility() == View.VISIBLE)
                        findViewById(R.id.scroll_effects).setVisibility(View.GONE);
                    else
                        findViewById(R.id.scroll_effects).setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, "Please select image first.", Toast.LENGTH_LONG).show();
                    Log.e("select image ", "btn_effect");
                }
                break;

            case R.id.btn_save:
                // Saving waits for the ad, and the work continues in onAdClosed with id
                // saveAdId.
                pendingAction = 0;
                adController.showAd(saveAdId);
                break;

        }
    }

    /**
     * Writes a PNG named after the digits of phoneNumber. For example, "+1 (555) 123" becomes
     * photo_1555123.png, or bg_1555123.png for a default background. Saving again for the same
     * number overwrites the file. Returns false, after saying so, when the file cannot be written.
     */
    public boolean savePhoto(Bitmap bitmap,boolean fromDefaultBackground)
    {
        File folder = getSaveDirectory();
        String path ="";
        if (fromDefaultBackground){
            // A null phoneNumber makes replaceAll throw. This method is only reached on the
            // contact path, where onCreate has read the number.
            phoneNumber=phoneNumber.replaceAll("[^0-9]","");
            path = "bg_" + phoneNumber + ".png";
        }
        else{
            phoneNumber=phoneNumber.replaceAll("[^0-9]","");
            path = "photo_" + phoneNumber + ".png";
        }
        File file = new File(folder, path);
        // The path is recorded before the write, so it is set even when the write fails.
        savedPath=file.getAbsolutePath();
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // Default backgrounds are saved without the success toast. A failure still shows the
            // "Could not save image" toast below.
            if (!fromDefaultBackground)
                Toast.makeText(this, "Save Image successfully", Toast.LENGTH_SHORT).show();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("GREC" , e.getMessage() , e);
        } catch (IOException e) {
            Log.e("GREC" , e.getMessage() , e);
        }
        Toast.makeText(this, "Could not save image", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Builds a folder named after the app_name string under the external storage root. mkdirs
     * returns false both when the folder already exists and when it cannot be made, so a real
     * failure only shows up as a FileNotFoundException in savePhoto.
     */
    private File getSaveDirectory() {
        String sdCard = Environment.getExternalStorageDirectory().toString();
        String folderName = getString(R.string.app_name);
        File folder = new File(sdCard + "/" + folderName + "/");
        folder.mkdirs();
        return folder;
    }

    @Override
    public void onAdClosed(int id) {
        // Only id 1, which is saveAdId, does any work. Other ad ids are ignored.
        switch (id) {
            case 1:
                if (((MyApp) getApplication()).currentBitmap != null) {
                    if (openedFromContact) {
                        // The contact path writes a per-number file. The other path stores the
                        // photo in CallSettings and opens the preview. Both clear currentBitmap
                        // before finishing, so the next visit starts with no selection. A failed
                        // write keeps the screen and the photo.
                        if (!savePhoto(photoView.getBitmap() , false)) {
                            break;
                        }
                        ((MyApp) getApplication()).currentBitmap = null;
                        finish();
                    } else {
                        // saveMode is passed on as it stands, together with the photo below.
                        photoStore.setSaveMode(saveMode);

                        // Stores what photoView currently shows, converted by ContactPhotoLoader,
                        // rather than the raw currentBitmap.
                        photoStore.setPhoto(ContactPhotoLoader.fromBitmap(photoView.getBitmap()));

                        Toast.makeText(this, "Save Image successfully", Toast.LENGTH_SHORT).show();

                        ((MyApp) getApplication()).currentBitmap = null;
                        startActivity(new Intent(this, PreviewActivity.class));
                        finish();
                    }
                } else {
                    Toast.makeText(this, "Please select image first.", Toast.LENGTH_LONG).show();
                    Log.e("select image ", "selectActivity == 0");
                }
                break;

        }
    }

    private void showEffectOptions() {
        // Old tiles are removed first, so showing a new photo replaces the strip instead of adding
        // to it.
        effectsLayout.removeAllViewsInLayout();
        for (int i = 0; i < effectPreviews.size(); i++) {
            View tileView = getLayoutInflater().inflate(R.layout.layout_single_photo, null);

            // The listener reads the tile's tag when it is clicked, so setting the tag after
            // attaching the listener is fine. Because the tile count comes from effectPreviews,
            // the tags run from 0 to 15, which matches the branches in applyEffect.
            tileView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int selectedEffect = Integer.parseInt(view.getTag().toString());
                    // Effects are applied to the current image, not the first one picked, so they
                    // build on each other.
                    Bitmap bitmap = ((MyApp) getApplication()).currentBitmap;
                    applyEffect(selectedEffect, bitmap);
                }
            });
            ImageView img = (ImageView) tileView.findViewById(R.id.img_single);
            img.setImageBitmap(effectPreviews.get(i));
            tileView.setTag(i);
            effectsLayout.addView(tileView);
        }

    }

    /**
     * The bitmap work runs on a new thread. The dialog and all view updates are posted to the UI
     * thread. Example: tapping the cyan tile and then the shade tile gives a shaded cyan image,
     * and index 0 returns the current image unchanged rather than undoing earlier effects.
     */
    private void applyEffect(final int effectIndex, final Bitmap source) {

        new Thread() {
            Bitmap result;

            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });

                // These index-to-effect pairs, with their arguments, must stay in the same order
                // as in buildEffectPreviews, or a tile will preview one effect and apply another.
                if (effectIndex == 0) {
                    result = source;
                } else if (effectIndex == 1) {
                    result = imageEffects.applyFilterEffect(source);
                } else if (effectIndex == 2) {
                    result = imageEffects.applyToning(source, 10, 1.5d, 0.6d, 0.12d);
                } else if (effectIndex == 3) {
                    result = imageEffects.applyToning(source, 10, 0.88d, 2.45d, 1.43d);
                } else if (effectIndex == 4) {
                    result = imageEffects.applyToning(source, 10, 1.2d, 0.87d, 2.1d);
                } else if (effectIndex == 5) {
                    result = imageEffects.applyIntensityEffect(source, 70.0d);
                } else if (effectIndex == 6) {
                    result = imageEffects.applyStrengthEffect(source, 80);
                } else if (effectIndex == 7) {
                    result = imageEffects.applyColorTint(source, Color.CYAN);
                } else if (effectIndex == 8) {
                    result = imageEffects.applyColorTint(source, Color.YELLOW);
                } else if (effectIndex == 9) {
                    result = imageEffects.applyColorTint(source, Color.GREEN);
                } else if (effectIndex == 10) {
                    result = imageEffects.applyShadeEffect(source);
                } else if (effectIndex == 11) {
                    result = imageEffects.applyRgbFactors(source, 2, 1.8d, 3);
                } else if (effectIndex == 12) {
                    result = imageEffects.applyRgbFactors(source, 2, 2.5d, 1.8);
                } else if (effectIndex == 13) {
                    result = imageEffects.applyRgbFactors(source, 3, 2, 1.8);
                } else if (effectIndex == 14) {
                    result = imageEffects.applyRgbFactors(source, 2.8d, 3, 3);
                } else if (effectIndex == 15) {
                    result = imageEffects.applyBlendEffect(source);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MyApp) getApplication()).currentBitmap = result;
                        photoView.setImageWithMask(result, maskBitmap);
                        photoView.setTransformation(true);
                        result = null;
                        progressDialog.dismiss();
                    }
                });

            }
        }.start();
    }


    /**
     * createScaledBitmap ignores the aspect ratio, so a 1600x1200 photo becomes an 80x80 tile that
     * is squeezed, not cropped. Each effect is applied to the same small thumbnail, so building
     * all sixteen previews is cheap compared with applying one effect to the full image.
     */
    public void buildEffectPreviews() {
        effectPreviews = new ArrayList<Bitmap>();
        thumbnail = Bitmap.createScaledBitmap(((MyApp) getApplication()).currentBitmap, 80, 80, true);
        effectPreviews.add(thumbnail);
        effectPreviews.add(imageEffects.applyFilterEffect(thumbnail));
        effectPreviews.add(imageEffects.applyToning(thumbnail, 10, 1.5d, 0.6d, 0.12d));
        effectPreviews.add(imageEffects.applyToning(thumbnail, 10, 0.88d, 2.45d, 1.43d));
        effectPreviews.add(imageEffects.applyToning(thumbnail, 10, 1.2d, 0.87d, 2.1d));
        effectPreviews.add(imageEffects.applyIntensityEffect(thumbnail, 70.0d));
        effectPreviews.add(imageEffects.applyStrengthEffect(thumbnail, 80));
        effectPreviews.add(imageEffects.applyColorTint(thumbnail, Color.CYAN));
        effectPreviews.add(imageEffects.applyColorTint(thumbnail, Color.YELLOW));
        effectPreviews.add(imageEffects.applyColorTint(thumbnail, Color.GREEN));
        effectPreviews.add(imageEffects.applyShadeEffect(thumbnail));
        effectPreviews.add(imageEffects.applyRgbFactors(thumbnail, 2, 1.8d, 3));
        effectPreviews.add(imageEffects.applyRgbFactors(thumbnail, 2, 2.5d, 1.8));
        effectPreviews.add(imageEffects.applyRgbFactors(thumbnail, 3, 2, 1.8));
        effectPreviews.add(imageEffects.applyRgbFactors(thumbnail, 2.8d, 3, 3));
        effectPreviews.add(imageEffects.applyBlendEffect(thumbnail));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 3: {

                // Both storage permissions start as granted and are then overwritten by the
                // results that were actually returned. A permission that was not part of this
                // request therefore counts as granted.
                Map<String, Integer> perms = new HashMap<>();

                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // useCamera chooses between opening the image picker and the camera.
                    if (!useCamera) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
                    } else {
                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                        startActivityForResult(intentCamera, 0);
                    }
                } else {
                    // The screen closes if either storage permission is refused.
                    Toast.makeText(this, "Some Permission is Denied, Please Allow it to start.", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
