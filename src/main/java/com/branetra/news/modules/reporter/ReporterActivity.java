package com.branetra.news.modules.reporter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.ReporterMessage;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Reader reporter: a message with phone, e-mail and an optional picture, sent as a ReporterMessage
 * to the NC2 mailAPI/send (parts body, telefon, email, image). A sent message closes the screen;
 * a failed one is reported and the form stays filled.
 */
public class ReporterActivity extends DialogActionBarActivity {

    private static final String TAG = "ReporterActivity";

    private static final int REQUEST_PICK_IMAGE = 1;
    private static final String STATE_IMAGE_URI = "STATE_IMAGE_URI";
    private static final String DEFAULT_IMAGE_TYPE = "image/jpeg";

    private EditText mText;
    private EditText mPhone;
    private EditText mEmail;
    private ImageView mImage;
    private View mSendButton;
    private Uri mImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporter);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.reporter);
        }

        mText = (EditText) findViewById(R.id.reporter_text);
        mPhone = (EditText) findViewById(R.id.reporter_phone);
        mEmail = (EditText) findViewById(R.id.reporter_email);
        mImage = (ImageView) findViewById(R.id.reporter_image);
        mSendButton = findViewById(R.id.reporter_send);

        findViewById(R.id.reporter_pick_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });

        if (savedInstanceState != null && savedInstanceState.getParcelable(STATE_IMAGE_URI) != null) {
            showImage((Uri) savedInstanceState.getParcelable(STATE_IMAGE_URI));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_URI, mImageUri);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app to pick an image", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            showImage(data.getData());
        }
    }

    private void showImage(Uri uri) {
        mImageUri = uri;
        mImage.setImageURI(uri);
        mImage.setVisibility(View.VISIBLE);
    }

    private void send() {
        String text = String.valueOf(mText.getText()).trim();
        if (TextUtils.isEmpty(text)) {
            mText.setError(getString(R.string.reporter_text_missing));
            return;
        }

        ReporterMessage message = new ReporterMessage();
        message.setBodyText(text);
        message.setTelNum(String.valueOf(mPhone.getText()).trim());
        message.seteMail(String.valueOf(mEmail.getText()).trim());

        mSendButton.setEnabled(false);
        showLoadingOverlay();
        new SendTask(message, mImageUri).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the picked picture into the cache, so it can be sent as a file.
     */
    private File copyToCache(Uri uri, String type) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        File file = new File(getCacheDir(), "reporter_image." + (TextUtils.isEmpty(extension) ? "jpg" : extension));
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot read " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private class SendTask extends AsyncTask<Void, Void, Boolean> {

        private final ReporterMessage mMessage;
        private final Uri mUri;

        SendTask(ReporterMessage message, Uri imageUri) {
            mMessage = message;
            mUri = imageUri;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                NewsNC2RESTClient.News client = NewsNC2RESTClient.getInstance(getResources());
                Call<String> call;
                if (mUri != null) {
                    String type = getContentResolver().getType(mUri);
                    if (TextUtils.isEmpty(type)) {
                        type = DEFAULT_IMAGE_TYPE;
                    }
                    mMessage.setFile(copyToCache(mUri, type));
                    File file = mMessage.getFile();
                    MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image",
                            file.getName(), RequestBody.create(MediaType.parse(type), file));
                    call = client.sendReporterMessage(mMessage.getBodyText(), mMessage.getTelNum(),
                            mMessage.geteMail(), imagePart);
                } else {
                    call = client.sendReporterMessage(mMessage.getBodyText(), mMessage.getTelNum(),
                            mMessage.geteMail());
                }
                Response<String> response = call.execute();
                Log.d(TAG, "mailAPI/send answered " + response.code());
                return response.isSuccessful();
            } catch (Exception e) {
                Log.w(TAG, "sending the reporter message failed", e);
                return false;
            } finally {
                if (mMessage.getFile() != null) {
                    mMessage.getFile().delete();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            hideLoadingOverlay();
            mSendButton.setEnabled(true);
            if (sent) {
                Toast.makeText(ReporterActivity.this, R.string.reporter_sent, Toast.LENGTH_LONG).show();
                finish();
            } else if (!NetworkUtils.getInstance(ReporterActivity.this).isOnline()) {
                openAlertDialog(R.string.title_info, R.string.device_is_offline);
            } else {
                openAlertDialog(R.string.title_info, R.string.reporter_send_failed);
            }
        }
    }
}
