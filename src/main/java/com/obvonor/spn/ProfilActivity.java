/*
 * Shows the signed-in user's profile from a JSON record cached under "data" in the "DataUser"
 * preferences, and lets the user edit a few fields or change the password. initialize sets up a
 * two-tab pager, binds the header views, fills them from the cached record and starts an Ion image
 * load for the photo. clickEdit and clickEditPass prefill and show a dialog. Its Save button
 * passes a small JSON object to doSave or doSavePassword. These add the stored "id", encode the
 * body through UtilHelper and post it to the server while a spinner dialog is showing. A
 * successful profile save merges the returned fields back into the cached record, and initialize
 * then redraws the screen from it. The four navigation handlers each start an activity and then
 * call finishAffinity.
 */
package com.obvonor.spn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvonor.spn.font.RobotoTextView;
import com.obvonor.spn.util.UtilHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import dmax.dialog.SpotsDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilActivity extends AppCompatActivity{
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    /**
     * Header text views, each filled in initialize from one key of the cached user record.
     */
    RobotoTextView email,no_hp,alamat,tempat_tgl_lahir,lulusan_sma,angkatan_spn,nama_wali,name,no_reg,pleton;
    ImageView photo;
    /**
     * Opened in initialize. doSave and doSavePassword read it later, so they depend on initialize
     * having run first.
     */
    SharedPreferences prefs;

    /**
     * Spinner shown while a save request is in flight. Each completion branch of both save
     * callbacks dismisses it before or right after showing its result dialog.
     */
    private AlertDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil);
        initialize();
    }

    private void initialize() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pager holds only two pages, so a limit of 2 keeps both fragments alive and switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        // The adapter must be set before setupWithViewPager, because TabLayout builds its tabs
        // from the adapter's pages. getTabAt(0) and getTabAt(1) below return null unless
        // setupViewPager added at least two pages.
        setupViewPager(viewPager);

        TabLayout tab_layout = (TabLayout) findViewById(R.id.tab_layout);
        tab_layout.setupWithViewPager(viewPager);
        // These titles replace whatever TabLayout took from the adapter. Index 0 and index 1 must
        // match the order of addFragment calls.
        tab_layout.getTabAt(0).setText("Siswa");
        tab_layout.getTabAt(1).setText("Orang Tua");

        progressDialog = new SpotsDialog(this, R.style.ProgressDialog);



        photo = (ImageView) findViewById(R.id.photo);
        name = (RobotoTextView) findViewById(R.id.name);
        no_reg = (RobotoTextView) findViewById(R.id.no_reg);
        pleton = (RobotoTextView) findViewById(R.id.pleton);
        nama_wali = (RobotoTextView) findViewById(R.id.nama_wali);
        email = (RobotoTextView) findViewById(R.id.email);
        no_hp = (RobotoTextView) findViewById(R.id.no_hp);
        alamat = (RobotoTextView) findViewById(R.id.alamat);
        tempat_tgl_lahir = (RobotoTextView) findViewById(R.id.tempat_tgl_lahir);
        lulusan_sma = (RobotoTextView) findViewById(R.id.lulusan_sma);
        angkatan_spn = (RobotoTextView) findViewById(R.id.angkatan_spn);

        // The whole user record is one JSON string. The default "{}" parses to an empty object, so
        // the first getString throws JSONException. The catch then leaves every view unfilled.
        prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        try {
            JSONObject data = new JSONObject(prefs.getString("data", "{}"));
            Log.d("data",data.toString());
            // Each getString throws on a missing key. That ends the block early, so only the views
            // set before the missing key show data.
            name.setText(data.getString("name"));
            no_reg.setText(data.getString("nrp"));
            // Reads the name from a nested "department" object. A record without that object stops
            // filling here.
            pleton.setText(data.getJSONObject("department").getString("name"));
            nama_wali.setText(data.getString("parent_name"));
            email.setText(data.getString("email"));
            no_hp.setText(data.getString("phone"));
            alamat.setText(data.getString("address"));
            // Birthplace and birthday are joined by a single space in one view.
            tempat_tgl_lahir.setText(data.getString("birthplace")+" "+data.getString("birthday"));
            lulusan_sma.setText(data.getString("sma")+" (SMA)");
            angkatan_spn.setText(data.getString("spn")+" (SPN)");

            // Runs last, so any missing earlier key also skips the photo load.
            loadImageFromUrl(data.getString("photo"), photo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The order of addFragment calls decides the page index: Siswa is page 0 and Orang Tua is page
     * 1. initialize relies on that order when it titles the tabs.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new SiswaFragment(), "Siswa");
        adapter.addFragment(new OrtuFragment(), "Orang Tua");
        viewPager.setAdapter(adapter);
    }

    /* Loading image using Ion */
    void loadImageFromUrl(String url,ImageView imgView) {
        // Both the placeholder and the error image are logo_spn, so a failed or unusable url
        // leaves the logo in place.
        Ion.with(this.getApplicationContext())
                .load(url)
                .withBitmap()
                .placeholder(R.drawable.logo_spn)
                .error(R.drawable.logo_spn)
                .intoImageView(imgView);

    }

    /**
     * Starts a fresh profile screen, then finishAffinity closes this activity and those below it
     * in the task, so Back does not lead to the old one. The three handlers below follow the same
     * pattern for their targets.
     */
    public void clickHome(View view) {
        startActivity(new Intent(getApplicationContext(), ProfilActivity.class));
        finishAffinity();
    }

    public void clickChat(View view) {
        startActivity(new Intent(getApplicationContext(), ChatRoomActivity.class));
        finishAffinity();
    }

    public void clickBMM(View view) {
        startActivity(new Intent(getApplicationContext(), LaporanActivity.class));
        finishAffinity();
    }

    public void clickNotif(View view) {
        startActivity(new Intent(getApplicationContext(), NotifikasiActivity.class));
        finishAffinity();
    }

    /**
     * Prefills the edit dialog from the cached record. The getString calls run in order:
     * parent_name, email, address, then name. If one key is missing, the fields after it stay
     * empty and the title stays "Edit Profil".
     */
    public void clickEdit(View view) {
        View dialog_edit = View.inflate(this, R.layout.dialog_edit, null);

        final EditText editEmail = (EditText) dialog_edit.findViewById(R.id.email);
        final EditText editAddress = (EditText) dialog_edit.findViewById(R.id.alamat_surat);
        final EditText editWali = (EditText) dialog_edit.findViewById(R.id.nama_wali);

        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        String nama="Edit Profil";
        try {
            JSONObject data = new JSONObject(prefs.getString("data", "{}"));
            Log.d("data",data.toString());
            editWali.setText(data.getString("parent_name"));
            editEmail.setText(data.getString("email"));
            editAddress.setText(data.getString("address"));
            nama = data.getString("name");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // customView's second argument wraps the inflated form in a scroll view inside the dialog.
        new MaterialDialog.Builder(this)
            .customView(dialog_edit, true)
            .title(nama)
            .positiveText("Save")
            .negativeText("Cancel")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // The guardian field's text is sent under "name". doSave forwards it under
                        // "name", and on success the cache's parent_name is taken from the server
                        // reply.
                        jsonObject.put("name",editWali.getText().toString());
                        jsonObject.put("email",editEmail.getText().toString());
                        jsonObject.put("address",editAddress.getText().toString());
                        // doSave only starts an asynchronous request. The outcome appears later in
                        // separate dialogs, so this dialog closes at once whether or not the save
                        // succeeds.
                        doSave(jsonObject);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    dialog.dismiss();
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
    /**
     * Password dialog. The cached record supplies only the title, which falls back to "Edit
     * Profil" if "name" is missing.
     */
    public void clickEditPass(View view) {
        View dialog_edit = View.inflate(this, R.layout.dialog_edit_pass, null);

        final EditText editOldPass = (EditText) dialog_edit.findViewById(R.id.old_password);
        final EditText editNewPass = (EditText) dialog_edit.findViewById(R.id.new_password);

        SharedPreferences prefs = getSharedPreferences("DataUser", MODE_PRIVATE);
        String nama="Edit Profil";
        try {
            JSONObject data = new JSONObject(prefs.getString("data", "{}"));

            Log.d("data",data.toString());
            nama = data.getString("name");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        new MaterialDialog.Builder(this)
                .customView(dialog_edit, true)
                .title(nama)
                .positiveText("Save")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("old_pass",editOldPass.getText().toString());
                            jsonObject.put("new_pass",editNewPass.getText().toString());
                            // The raw field texts are passed on, including empty strings.
                            // doSavePassword does no checks of its own.
                            doSavePassword(jsonObject);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        dialog.dismiss();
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

    /**
     * Builds the change-password request. personnel_id comes from the "id" key of the same
     * "DataUser" preferences and defaults to "0". The new password is sent both as new_password
     * and as confirm_password, so the form needs no confirmation field.
     */
    private void doSavePassword(final JSONObject jsonObject) {
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("personnel_id",prefs.getString("id","0"));
            dataJSON.put("old_password",jsonObject.getString("old_pass"));
            dataJSON.put("new_password",jsonObject.getString("new_pass"));
            dataJSON.put("confirm_password",jsonObject.getString("new_pass"));

            // The spinner is shown inside the try, only after every put has succeeded.
            progressDialog.show();
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The body is the JSON text passed through UtilHelper.encodeData. Ion delivers the reply,
        // or a transport exception, to the callback below.
        Ion.with(getApplicationContext())
                .load(UtilHelper.getUrl_server()+"personnel/change_password")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result)    {
                        // A non-null e means the request itself failed. Otherwise result holds the
                        // reply body.
                        if (e == null) {
                            System.out.println(result);
                            try {

                                JSONObject resultJSON = new JSONObject(result);
                                // getBoolean throws if "success" is missing or cannot be read as a
                                // boolean. That case lands in the "Server Error" branch.
                                if(resultJSON.getBoolean("success")){
                                    new MaterialDialog.Builder(ProfilActivity.this)
                                            .content("Berhasil merubah password")
                                            .positiveText("OK")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                    progressDialog.dismiss();
                                }else{
                                    progressDialog.dismiss();
                                    new MaterialDialog.Builder(ProfilActivity.this)
                                            .content("Gagal merubah password")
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
                                // Reached when the body is not JSON or lacks a usable "success"
                                // flag.
                                new MaterialDialog.Builder(ProfilActivity.this)
                                        .content("Server Error")
                                        .positiveText("OK")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                progressDialog.dismiss();
                                e1.printStackTrace();
                            }

                        }else{
                            // Transport failure. Try Again calls doSavePassword again with the
                            // same input object, which rebuilds the request and shows the spinner
                            // again.
                            progressDialog.dismiss();
                            e.printStackTrace();
                            new MaterialDialog.Builder(ProfilActivity.this)
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            doSavePassword(jsonObject);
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
     * Sends the edited profile. It works like doSavePassword but with name, email and address, and
     * photo is always an empty string. On success it also merges the returned values into the
     * cached record.
     */
    public void doSave(final JSONObject jsonObject) {
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("personnel_id",prefs.getString("id","0"));
            dataJSON.put("name",jsonObject.getString("name"));
            dataJSON.put("email",jsonObject.getString("email"));
            dataJSON.put("address",jsonObject.getString("address"));
            dataJSON.put("photo","");

            // As in doSavePassword, the spinner appears only if all puts succeeded.
            progressDialog.show();
        }catch (JSONException e){
            e.printStackTrace();
        }
        Ion.with(getApplicationContext())
                .load(UtilHelper.getUrl_server()+"personnel/profile")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result)    {
                        if (e == null) {
                            System.out.println(result);
                            try {

                                JSONObject resultJSON = new JSONObject(result);
                                // The success dialog is shown before the cache is merged, so the
                                // user sees success even if the merge below fails.
                                if(resultJSON.getBoolean("success")){
                                    new MaterialDialog.Builder(ProfilActivity.this)
                                        .content("Berhasil merubah profil")
                                        .positiveText("OK")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                        .show();

                                    try {
                                        // Re-reads the cached record and overwrites only three
                                        // keys with the server's values. apply updates the
                                        // in-memory preferences at once, so the initialize call
                                        // below already sees the new values.
                                        JSONObject dataAwal = new JSONObject(prefs.getString("data", "{}"));
                                        // The reply's "data" object must hold parent_name, email
                                        // and address. If any is missing, the exception is caught
                                        // here and nothing is written back.
                                        dataAwal.put("parent_name",resultJSON.getJSONObject("data").getString("parent_name"));
                                        dataAwal.put("email",resultJSON.getJSONObject("data").getString("email"));
                                        dataAwal.put("address",resultJSON.getJSONObject("data").getString("address"));
                                        prefs.edit().putString("data", dataAwal.toString()).apply();
                                    } catch (JSONException eu) {
                                        eu.printStackTrace();
                                    }


                                    progressDialog.dismiss();
                                }else{
                                    progressDialog.dismiss();
                                    new MaterialDialog.Builder(ProfilActivity.this)
                                            .content("Gagal merubah profil")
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
                                new MaterialDialog.Builder(ProfilActivity.this)
                                        .content("Server Error")
                                        .positiveText("OK")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                progressDialog.dismiss();
                                e1.printStackTrace();
                            }

                        }else{
                            progressDialog.dismiss();
                            e.printStackTrace();
                            new MaterialDialog.Builder(ProfilActivity.this)
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            doSave(jsonObject);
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
                        // Runs after every completion, success or not. It re-binds the views,
                        // rebuilds the pager adapter and spinner, and redraws everything from the
                        // possibly updated cache.
                        initialize();
                    }
                });
    }
}
