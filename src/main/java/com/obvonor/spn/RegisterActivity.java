/*
 * Registers a new account. doDaftar collects the five form fields into JSON, encodes it through
 * UtilHelper and posts it to user/register while a spinner is shown. On a success reply, the
 * "user" and "setting" objects are stored in the "DataUser" and "DataSetting" preferences, then
 * MainActivity starts and finishAffinity closes the registration screens. A rejected reply shows
 * an invalid-data message. A transport failure offers a retry through clickDaftar.
 */
package com.obvonor.spn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvonor.spn.util.UtilHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import dmax.dialog.SpotsDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Form fields bound in initialize. They are read only when a request is built, so a retry
     * sends whatever they hold at that moment.
     */
    TextInputEditText username, nama_lengkap, telepon, email, password;

    private AlertDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initialize();
    }

    private void initialize() {
        progressDialog = new SpotsDialog(this, R.style.ProgressDialog);
        username = (TextInputEditText) findViewById(R.id.username);
        nama_lengkap = (TextInputEditText) findViewById(R.id.nama_lengkap);
        telepon = (TextInputEditText) findViewById(R.id.telepon);
        email = (TextInputEditText) findViewById(R.id.email);
        password = (TextInputEditText) findViewById(R.id.password);
    }

    public void clickKembali(View view) {
        finish();
    }

    /**
     * Button handler. The retry dialog also calls it with a null view, which is harmless because
     * the view is never used.
     */
    public void clickDaftar(View view) {

        doDaftar();

    }

    /**
     * Builds the request from the current field texts. Empty fields are sent as empty strings,
     * since no checks run here.
     */
    public void doDaftar() {
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("username",username.getText().toString());
            dataJSON.put("name",nama_lengkap.getText().toString());
            dataJSON.put("email",email.getText().toString());
            dataJSON.put("password",password.getText().toString());
            dataJSON.put("phone",telepon.getText().toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Shown before the request. Each callback branch dismisses it.
        progressDialog.show();
        Ion.with(getApplicationContext())
                .load(UtilHelper.getUrl_server()+"user/register")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result)    {
                        if (e == null) {
                            System.out.println(result);
                            try {

                                JSONObject resultJSON = new JSONObject(result);
                                if(resultJSON.getBoolean("success")){
                                    progressDialog.dismiss();

                                    // getJSONObject throws if "user" or "setting" is absent, and
                                    // control jumps to the catch below. If only "setting" is
                                    // missing, the user keys have already been written.
                                    saveDataUser(resultJSON.getJSONObject("user"));
                                    saveDataSetting(resultJSON.getJSONObject("setting"));

                                    // Reached only after both objects were stored. finishAffinity
                                    // then clears this screen and those below it in the task.
                                    Intent i = new Intent(getApplicationContext(),MainActivity.class);
                                    startActivity(i);
                                    finishAffinity();
                                }else{
                                    progressDialog.dismiss();
                                    new MaterialDialog.Builder(RegisterActivity.this)
                                            .content("Data yang anda masukan tidak valid")
                                            .positiveText("OK")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }

                            } catch (JSONException e1) {
                                // A malformed reply only hides the spinner. No message is shown
                                // and the form stays open.
                                progressDialog.dismiss();
                                e1.printStackTrace();
                            }

                        }else{
                            progressDialog.dismiss();
                            e.printStackTrace();
                            new MaterialDialog.Builder(RegisterActivity.this)
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Retries by rebuilding the request from the fields,
                                            // not by re-sending the first body.
                                            clickDaftar(null);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }

                    }
                });
    }

    /**
     * Stores the account fields as separate keys in "DataUser". Each put is followed by apply, so
     * keys written before a missing one stay saved when getString throws. updated_at is written
     * only when present and not null, while created_at is required.
     */
    private void saveDataUser(JSONObject resultJSON) {
        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        try {
            edit.putString("id",resultJSON.getString("id")).apply();
            edit.putString("name",resultJSON.getString("name")).apply();
            edit.putString("email",resultJSON.getString("email")).apply();
            edit.putString("phone",resultJSON.getString("phone")).apply();
            edit.putString("username",resultJSON.getString("username")).apply();
            if(!resultJSON.isNull("updated_at"))
                edit.putString("updated_at",resultJSON.getString("updated_at"));
            edit.putString("created_at",resultJSON.getString("created_at"));
            edit.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps only the setting's email and phone in "DataSetting". A missing email throws before
     * phone is stored.
     */
    private void saveDataSetting(JSONObject resultJSON) {
        SharedPreferences prefs = getSharedPreferences("DataSetting", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        try {
            edit.putString("email",resultJSON.getString("email")).apply();
            edit.putString("phone",resultJSON.getString("phone")).apply();
            edit.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
