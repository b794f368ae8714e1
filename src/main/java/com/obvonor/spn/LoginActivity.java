/*
 * Logs a user in by posting the typed email and password, encoded by UtilHelper.encodeData, to the
 * server's personnel/auth endpoint, then opens MainActivity. A successful reply carries a
 * "personnel" object, saved to the "DataUser" preferences, and a "setting" object, saved to
 * "DataSetting". onCreate skips the form when "DataUser" already holds a "name" key, which
 * saveDataUser writes, so later launches go straight to the main screen. At startup it also asks
 * for any missing runtime permissions from a fixed list.
 */
package com.obvonor.spn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvonor.spn.custom_view.FloatLabeledEditText;
import com.obvonor.spn.util.UtilHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import dmax.dialog.SpotsDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Shown just before the auth request is sent; every branch of the response callback dismisses
     * it before showing a dialog or leaving.
     */
    private AlertDialog progressDialog;
    FloatLabeledEditText edit_email, edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edit_email = (FloatLabeledEditText) findViewById(R.id.edit_email);
        edit_password = (FloatLabeledEditText) findViewById(R.id.edit_password);

        //check apakah sudah pernah login sebelumnya
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        // The "name" key marks a logged-in user; it is written early in saveDataUser, so even a
        // partly saved login counts.
        if (prefs.contains("name")) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }


        // Created here so that clickLogin, which calls show() on it without a null check, can run
        // on any click.
        progressDialog = new SpotsDialog(this, R.style.ProgressDialog);

        // Permissions variables
        int PERMISSION_ALL = 1;
        // All nine are requested together under request code 1, and only when hasPermissions finds
        // at least one of them not granted.
        String[] PERMISSIONS = {android.Manifest.permission.INTERNET, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.VIBRATE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.SEND_SMS,};

        //persmission method.
        if (!hasPermissions(this, PERMISSIONS)) {
            //ask for permission
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }
    }

    /**
     * Reads both fields each time it runs, so the retry path, which passes a null view, sends
     * whatever the fields hold at that moment; the view argument itself is never read.
     */
    public void clickLogin(View v) {

        JSONObject dataJSON = new JSONObject();
        // JSONObject.put declares the checked JSONException, so the catch is required; on failure
        // the request is still sent with whatever was put.
        try {
            dataJSON.put("email", edit_email.getText().toString());
            dataJSON.put("password", edit_password.getText().toString());
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        progressDialog.show();

        Ion.with(getApplicationContext())
                .load(UtilHelper.getUrl_server() + "personnel/auth")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A non-null exception means the request itself failed, for example a
                        // timeout, so no response body is parsed; the user may retry or cancel.
                        if (e != null) {
                            progressDialog.dismiss();

                            e.printStackTrace();
                            new MaterialDialog.Builder(LoginActivity.this)
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Starts a new request and shows the progress dialog
                                            // again, so the retry goes through exactly the same
                                            // path as the first attempt.
                                            clickLogin(null);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                        } else {
                            System.out.println(result);
                            try {
                                JSONObject resultJSON = new JSONObject(result);
                                // getBoolean throws when "success" is missing or not a boolean,
                                // which sends control to the catch below.
                                boolean success = resultJSON.getBoolean("success");
                                if (success) {
                                    // Personnel is saved before settings; if "setting" is missing,
                                    // getJSONObject throws after the user data is already stored,
                                    // so MainActivity is not opened now but the next launch skips
                                    // the login form.
                                    progressDialog.dismiss();

                                    //save data user
                                    saveDataUser(resultJSON.getJSONObject("personnel"));
                                    //save data setting
                                    saveDataSetting(resultJSON.getJSONObject("setting"));

                                    //get start to main activity
                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(i);
                                    // Finishing removes the login screen, so Back from
                                    // MainActivity does not return to it.
                                    finish();

                                } else {
                                    progressDialog.dismiss();

                                    new MaterialDialog.Builder(LoginActivity.this)
                                            .content("Wrong email or password")
                                            .positiveText("OK")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }


                            } catch (JSONException jsonEx) {
                                // Unparseable replies and missing fields only close the progress
                                // dialog; no message is shown to the user.
                                progressDialog.dismiss();
                                jsonEx.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Returns true below API 23, where permissions are granted at install, and when context or
     * permissions is null; otherwise it stops at the first permission not granted, so an empty
     * array also yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first five puts are each applied at once, so if, say, "phone" is missing, id, name and
     * email are already committed and only the later keys are lost; the whole object is kept under
     * "data" for other screens to read.
     */
    private void saveDataUser(JSONObject resultJSON) {
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        try {
            edit.putString("id", resultJSON.getString("id")).apply();
            edit.putString("name", resultJSON.getString("name")).apply();
            edit.putString("email", resultJSON.getString("email")).apply();
            edit.putString("phone", resultJSON.getString("phone")).apply();
            edit.putString("data", resultJSON.toString()).apply();

            // isNull is true for both a missing key and a JSON null, so "updated_at" is optional,
            // while a missing "created_at" throws and discards the pending "updated_at" edit.
            if (!resultJSON.isNull("updated_at")) {
                edit.putString("updated_at", resultJSON.getString("updated_at"));
            }
            edit.putString("created_at", resultJSON.getString("created_at"));

            edit.putString("id", resultJSON.getString("id"));
            edit.apply();

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    /**
     * Both keys are committed in one apply, so if either is missing nothing from this call is
     * written.
     */
    private void saveDataSetting(JSONObject resultJSON) {
        SharedPreferences prefs = getSharedPreferences("DataSetting", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            edit.putString("email", resultJSON.getString("email"));
            edit.putString("phone", resultJSON.getString("phone"));
            edit.apply();

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    /**
     * The login screen is not finished here, so Back from registration returns to it.
     */
    public void clickRegister(View v) {
        startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
    }
}
