/*
 * Lets a user attach a photo of an identity document from the gallery or the camera, enter its
 * number, and post it as Base64 JSON to the upload-id endpoint. onCreate picks the mode from the
 * intent extras. One mode is government ID, with a spinner of card types; the other is driving
 * licence. Either way it preloads any image already saved for this user. onActivityResult fills
 * the shared bitmap field, which validate and uploadImage then read. The upload runs on an
 * AsyncTaskUtil watched by a 25-second timer. On success processResponse saves the image locally,
 * updates the stored user JSON and opens UserProfileActivity.
 */
package in.normeto.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.util.AsyncTaskUtil;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.SweetAlertDialogUtil;
import in.normeto.util.UserImageStorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageActivity extends ActionBarActivity implements View.OnClickListener {

    private EditText documentNumber;
    private ImageView documentImage;
    private Spinner spinner;

    /**
     * Image shown in documentImage, then encoded for upload and written to disk; null until a
     * saved image is preloaded or the user picks or captures one, which validate checks first.
     */
    private Bitmap bitmap;

    /**
     * Request codes that let onActivityResult tell a gallery pick (1) from a camera capture (2).
     */
    private int PICK_IMAGE_REQUEST = 1;
    private int CAPTURE_IMAGE_REQUEST = 2;

    /**
     * Current document type; onCreate replaces it with the spinner placeholder or DRIVING_LICENSE,
     * and it then drives the request fields, the messages and which profile keys processResponse
     * writes.
     */
    public String documentType = "Document";

    /**
     * Created by startTimer in onPreExecute and cancelled in onPostExecute.
     */
    CountDownTimer countDownTimer;

    /**
     * JSON field names of the request body built in uploadImage.
     */
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_DOCUMENT_TYPE = "documentType";
    public static final String KEY_DOCUMENT_NUMBER = "documentNumber";
    public static final String KEY_IMAGE = "image";

    JSONObject userObject;

    /**
     * Owner of the document, taken from the intent extra; also part of the saved file names, e.g.
     * user 42 gives "dl_42.jpg" or "id_42.jpg".
     */
    public String userId;

    SharedPreferences userDetails;

    /**
     * Either "dl" or "id"; sent under KEY_DOCUMENT_TYPE instead of the readable type.
     */
    public String fileName;

    /**
     * Type and number joined by a bar, e.g. type T with number 123 gives "T|123"; built in
     * uploadImage and reused by processResponse after the upload succeeds.
     */
    String formattedDocumentName;
    String mainWebservice;
    String userWebservice;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        initToolbar();
        CommonFunctionsUtil.setStatusBarColor(this, ConstantsUtil.STATUS_BAR_COLOR_MIDNIGHT_THEME);
        documentNumber = (EditText) findViewById(R.id.documentNumber);
        documentImage = (ImageView) findViewById(R.id.documentImage);

        Intent documentIntent = this.getIntent();

        // Both extras are optional; without them userId stays null and documentType keeps
        // "Document", which the else branch below turns into a driving licence.
        if (documentIntent.hasExtra(ConstantsUtil.USER_ID_STRING)) {
            userId = documentIntent.getStringExtra(ConstantsUtil.USER_ID_STRING);
        }

        if (documentIntent.hasExtra(ConstantsUtil.DOCUMENT_TYPE_STRING)) {
            documentType = documentIntent.getStringExtra(ConstantsUtil.DOCUMENT_TYPE_STRING);
        }

        getSupportActionBar().setTitle("Upload Driving License");
        // Read later by processResponse to get the stored user JSON.
        userDetails = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
        mainWebservice = getResources().getString(R.string.main_webservice);
        userWebservice = getResources().getString(R.string.user_webservice);
        // Full endpoint: the two string resources followed by "upload-id".
        url = mainWebservice + userWebservice + "upload-id";

        spinner = (Spinner) findViewById(R.id.spinner);

        // Only GOVT_ID_STRING gets the spinner; any other value, including the default, is handled
        // as a driving licence.
        if (documentType.equals(ConstantsUtil.GOVT_ID_STRING)) {
            // Preloads an image saved by an earlier successful upload, using saveToSdCard's
            // naming, so the bitmap field is already set and validate passes without picking
            // again.
            if (UserImageStorageUtil.checkifIdImageExists("id_" + userId)) {

                File file = UserImageStorageUtil.getIdImage("/id_" + userId + ".jpg");


                String path = file.getAbsolutePath();

                if (path != null) {
                    documentImage.setImageBitmap(BitmapFactory.decodeFile(path));
                    bitmap = BitmapFactory.decodeFile(path);
                }
            }

            spinner.setVisibility(View.VISIBLE);
            // Placeholder that validate rejects; it is also entry 0 of types, so the user must
            // pick a real card type before uploading.
            documentType = "Select Document Type";
            getSupportActionBar().setTitle("Upload Govt Id");
            final String types[] = {"Select Document Type", ConstantsUtil.PAN_CARD, ConstantsUtil.ADHAAR_CARD, ConstantsUtil.VOTER_CARD};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, types);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes straight into types, so choosing entry 0 puts the
                    // placeholder back.
                    documentType = types[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            // Fixed type for this mode, which makes fileName "dl" and selects the driving-licence
            // profile keys.
            documentType = ConstantsUtil.DRIVING_LICENSE;
            if (UserImageStorageUtil.checkifIdImageExists("dl_" + userId)) {
                File file = UserImageStorageUtil.getIdImage("/dl_" + userId + ".jpg");
                String path = file.getAbsolutePath();

                if (path != null) {
                    documentImage.setImageBitmap(BitmapFactory.decodeFile(path));
                    bitmap = BitmapFactory.decodeFile(path);
                }
            }
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // Show back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // SRC_ATOP tints only the arrow's opaque pixels, so it turns white but keeps its shape.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(getResources().getColor(R.color.fab_material_white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // title
        getSupportActionBar().setTitle("Upload Document");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or empty result matches neither branch, and bitmap keeps its previous value.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            Uri filePath = data.getData();
            try {
                //Getting the Bitmap from Gallery
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                //Setting the Bitmap to ImageView
                documentImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                // On a failed load bitmap and the preview stay as they were; the trace is printed
                // only in debug mode.
                if (MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == CAPTURE_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            // With no output URI passed in onClick, the camera returns its bitmap in the "data"
            // extra.
            bitmap = (Bitmap) data.getExtras().get("data");

            // Compressed at quality 90 and written to a file in the cache directory named by the
            // current time in milliseconds; write errors are only logged in debug mode and the
            // preview is set regardless.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            // Kept in the app's own cache, out of other apps' reach.
            File destination = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            FileOutputStream fo;
            try {
                destination.createNewFile();
                fo = new FileOutputStream(destination);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (Exception e) {
                if (MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }
            //Setting the Bitmap to ImageView
            documentImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Encodes at full JPEG quality; Base64.DEFAULT wraps lines every 76 characters, and JSONObject
     * escapes those breaks inside the body string.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    public void uploadImage() {
        // When validation fails, a toast has already explained why and nothing is sent.
        if (validate()) {

            JSONObject setImageObject = new JSONObject();
            String documentNumberString = documentNumber.getText().toString().trim();
            String image = getStringImage(bitmap);

            try {
                fileName = "dl";
                // Any type other than DRIVING_LICENSE, compared ignoring case, counts as "id";
                // saveToSdCard and processResponse apply the same rule.
                if (!documentType.equalsIgnoreCase(ConstantsUtil.DRIVING_LICENSE)) {
                    fileName = "id";
                }
                formattedDocumentName = documentType + "|" + documentNumberString;
                setImageObject.put(KEY_USER_ID, userId);
                setImageObject.put(KEY_DOCUMENT_TYPE, fileName);
                setImageObject.put(KEY_DOCUMENT_NUMBER, formattedDocumentName);
                setImageObject.put(KEY_IMAGE, image);
            } catch (JSONException e) {
                // If a put fails, the request still goes out with whatever fields were added
                // before it.
                if (MyApplicationUtil.isDebugMode()) {
                    e.printStackTrace();
                }
            }

            // AsyncTaskUtil reads its parameters in this order: method, URL, body.
            String[] urls = {AsyncTaskUtil.POST_REQUEST, url, setImageObject.toString()};
            new AsyncTaskUtil() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The timer starts before the dialog opens, so a slow request still has the
                    // dialog closed after 25 seconds.
                    startTimer();
                    SweetAlertDialogUtil.createProcessingDialog(UploadImageActivity.this, "Uploading " + documentType);
                }

                @Override
                protected void onPostExecute(String result) {

                    countDownTimer.cancel();

                    // Any result other than RESPONSE_SUCCESS, compared ignoring case, takes the
                    // failure branch.
                    if (result.equalsIgnoreCase(ConstantsUtil.RESPONSE_SUCCESS)) {
                        SweetAlertDialogUtil.dismissProcessingDialog();
                        processResponse();
                        Toast.makeText(UploadImageActivity.this, documentType + " uploaded successfully.", Toast.LENGTH_SHORT).show();
                    } else {
                        SweetAlertDialogUtil.dismissProcessingDialog();
                        Toast.makeText(UploadImageActivity.this, documentType + " Error uploading " + documentType + ", please contact customer care.", Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(urls);

        }
    }

    private boolean validate() {
        // Checks image, then type, then number, and shows only the first failure; with no image
        // and no number, only the image message appears.
        boolean valid = false;

        if (bitmap == null) {
            Toast.makeText(this, "Please select the document image.", Toast.LENGTH_SHORT).show();
        } else if (documentType.equalsIgnoreCase("Select Document Type")) {
            Toast.makeText(this, "Please select the document type.", Toast.LENGTH_SHORT).show();
        } else if (documentNumber.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "Please enter " + documentType + " number.", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    private void startTimer() {

        // 25 seconds with 1-second ticks that do nothing; only onFinish matters, and it runs
        // unless onPostExecute cancels the timer first.
        this.countDownTimer = new CountDownTimer(25000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                SweetAlertDialogUtil.dismissProcessingDialog();
                Toast.makeText(UploadImageActivity.this, "Taking a little bit longer, please try again after sometime.", Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    private void processResponse() {
        // Saved first, so the image file exists before the profile screen is started below.
        saveToSdCard();

        try {
            // If reading or changing the stored user fails, the exception is caught and the
            // preferences stay as they were, but the screen change below still happens.
            userObject = new JSONObject(userDetails.getString(ConstantsUtil.USER_BO_STRING, null));
            String key = ConstantsUtil.DRIVING_LICENSE_STRING;
            String keyVerified = ConstantsUtil.DRIVING_LICENSE_VERIFIED_STRING;

            if (!documentType.equalsIgnoreCase(ConstantsUtil.DRIVING_LICENSE)) {
                key = ConstantsUtil.IDENTITY_PROOF_STRING;
                keyVerified = ConstantsUtil.IDENTITY_PROOF_VERIFIED_STRING;
            }

            userObject.put(key, formattedDocumentName);
            // The verified field becomes -1 on every upload, whatever it held before.
            userObject.put(keyVerified, -1);

            SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(ConstantsUtil.USER_BO_STRING, userObject.toString());
            // commit writes synchronously, so the updated user is stored before
            // UserProfileActivity starts.
            editor.commit();

        } catch (Exception e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }

        Intent verificationIntent = new Intent(UploadImageActivity.this, UserProfileActivity.class);
        startActivity(verificationIntent);
        // No transition animation; finish takes this screen off the back stack, so Back from the
        // profile does not return here.
        overridePendingTransition(0, 0);
        finish();
    }

    private void saveToSdCard() {

        // The app's private files, out of other apps' reach; UserImageStorageUtil reads them there.
        File filesDir = getFilesDir();

        // A hidden folder in internal storage; mkdir's result is ignored, so an existing folder is
        // simply reused.
        File folder = new File(filesDir.getAbsoluteFile(), ".idImageUser");//the dot makes this directory hidden to the user
        folder.mkdir();

        String fileName = "dl";
        if (!documentType.equalsIgnoreCase(ConstantsUtil.DRIVING_LICENSE)) {
            fileName = "id";
        }

        // E.g. an ID card for user 42 is saved as "id_42.jpg", the name onCreate's preload looks
        // for on the next visit.
        File file = new File(folder.getAbsoluteFile(), fileName + "_" + userId + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Written at full quality; any failure is only logged in debug mode, since the upload
            // has already succeeded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.takePhoto:
                // Without a camera, a toast points the user to the gallery and no intent is sent.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
                } else {
                    Toast.makeText(getBaseContext(), "Please select from Gallery, Camera is not supported", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.gallery:
                // Opens a picker over shared images; its result comes back under
                // PICK_IMAGE_REQUEST.
                Intent i = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, PICK_IMAGE_REQUEST);
                break;

            case R.id.buttonUpload:
                uploadImage();
                break;

            default:
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = true;

        switch (id) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                // Other items go to the superclass, and its return value is passed on.
                returnValue = super.onOptionsItemSelected(item);
                break;

        }
        return returnValue;
    }

}
