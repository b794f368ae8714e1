/*
 * Shows the signed-in user's profile from a JSON string cached in the "DataUser" preferences under
 * "data", and lets the user edit the profile or change the password through dialogs. initialize
 * fills the views from that cache and sets the shared prefs and progress dialog fields, so it must
 * run (through onCreateView) before either save method. clickEdit collects edits and doSave posts
 * them, with an optional camera photo captured through onActivityResult. On success doSave writes
 * the server's reply back into the cache, and its callback then refreshes the views. clickEditPass
 * and doSavePassword follow the same dialog-then-post pattern for the password but never touch the
 * cache.
 */
package com.obvonor.spn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvonor.spn.font.RobotoTextView;
import com.obvonor.spn.util.UtilHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SiswaFragment extends Fragment {

    ImageView photo;
    /**
     * Each view shows one field of the cached profile JSON; initialize assigns them and reassigns
     * them each time it runs.
     */
    RobotoTextView name, pleton, nama_wali, email, no_hp, alamat, tempat_tgl_lahir, no_reg, lulusan_sma, angkatan_spn;
    RobotoTextView edit;
    SharedPreferences prefs;
    /**
     * Shown when a save request starts and dismissed in every branch of its callback; initialize
     * replaces it with a new instance each time it runs.
     */
    private AlertDialog progressDialog;
    /**
     * Kept so the profile save callback can rerun initialize on the same view tree after the
     * request finishes.
     */
    View rootViewmain;
    /**
     * Request code that onActivityResult compares against, so only the camera capture started here
     * is handled there.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Points at the photo view of the most recently opened edit dialog, so a camera result is
     * shown in that dialog.
     */
    ImageView editPhoto;
    /**
     * Last captured camera bitmap. Once set it stays for this fragment instance and is sent with
     * every later profile save; while null, doSave sends an empty photo string.
     */
    private Bitmap image_send;
    public SiswaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootViewmain = inflater.inflate(R.layout.fragment_siswa, container, false);
        // Runs here so the fields, prefs and progress dialog exist before any click handler or
        // save method uses them.
        initialize(rootViewmain);
        return rootViewmain;
    }

    /**
     * Builds a fresh progress dialog, binds the views and copies cached profile values into them.
     * Running it again after a save shows whatever the cache now holds.
     */
    private void initialize(View rootView) {
        progressDialog = new SpotsDialog(getActivity(), R.style.ProgressDialog);
        photo = (ImageView) rootView.findViewById(R.id.photo);
        name = (RobotoTextView) rootView.findViewById(R.id.name);
        no_reg = (RobotoTextView) rootView.findViewById(R.id.no_reg);
        pleton = (RobotoTextView) rootView.findViewById(R.id.pleton);
        nama_wali = (RobotoTextView) rootView.findViewById(R.id.nama_wali);
        email = (RobotoTextView) rootView.findViewById(R.id.email);
        no_hp = (RobotoTextView) rootView.findViewById(R.id.no_hp);
        alamat = (RobotoTextView) rootView.findViewById(R.id.alamat);
        tempat_tgl_lahir = (RobotoTextView) rootView.findViewById(R.id.tempat_tgl_lahir);
        lulusan_sma = (RobotoTextView) rootView.findViewById(R.id.lulusan_sma);
        angkatan_spn = (RobotoTextView) rootView.findViewById(R.id.angkatan_spn);
        edit = (RobotoTextView) rootView.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickEdit(view);
            }
        });
        // This field is also read by doSave and doSavePassword for the personnel id, and by the
        // save callback when it updates the cache.
        prefs = getActivity().getSharedPreferences("DataUser", getActivity().MODE_PRIVATE);
        try {
            // A missing preference parses as an empty object, so the first getString below throws
            // and no field is filled.
            JSONObject data = new JSONObject(prefs.getString("data", "{}"));
            Log.d("data", data.toString());
            // getString throws on the first missing key, which skips every later line. For
            // example, a cache without "email" fills name, registration number, pleton and
            // guardian but leaves email, phone, address, birth, schools and photo as they were.
            name.setText(data.getString("name"));
            no_reg.setText(data.getString("nrp"));
            // The pleton text comes from the nested department object's name, so "department" must
            // hold an object, not a plain string.
            pleton.setText(data.getJSONObject("department").getString("name"));
            nama_wali.setText(data.getString("parent_name"));
            email.setText(data.getString("email"));
            no_hp.setText(data.getString("phone"));
            alamat.setText(data.getString("address"));
            // Birthplace and birthday are joined with a single space into one text.
            tempat_tgl_lahir.setText(data.getString("birthplace") + " " + data.getString("birthday"));
            lulusan_sma.setText(data.getString("sma") + " (SMA)");
            angkatan_spn.setText(data.getString("spn") + " (SPN)");
            // Photo loading comes last, so any missing key above also leaves the image as the
            // layout set it.
            loadImageFromUrl(data.getString("photo"),photo);
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    /**
     * Ion loads the URL asynchronously into the view; the app logo shows while loading and also
     * replaces the image if loading fails.
     */
    void loadImageFromUrl(String url, ImageView imgView) {

        Ion.with(getActivity())
                .load(url)
                .withBitmap()
                .placeholder(R.drawable.logo_spn)
                .error(R.drawable.logo_spn)
                .intoImageView(imgView);

    }

    /**
     * Opens the profile edit dialog prefilled from the cache; Save hands the edited values to
     * doSave and closes the dialog whether or not building them succeeded.
     */
    public void clickEdit(View view) {
        View dialog_edit = View.inflate(getActivity(), R.layout.dialog_edit, null);
        final EditText editEmail = (EditText) dialog_edit.findViewById(R.id.email);
        final EditText editAddress = (EditText) dialog_edit.findViewById(R.id.alamat_surat);
        final EditText editWali = (EditText) dialog_edit.findViewById(R.id.nama_wali);
        final EditText editNo_hp = (EditText) dialog_edit.findViewById(R.id.no_hp);
        final EditText editPenempatan = (EditText) dialog_edit.findViewById(R.id.penempatan);
        editPhoto = (ImageView) dialog_edit.findViewById(R.id.photo);
        // The camera listener is attached before the cached keys are read, so a missing key
        // doesn't stop photo editing.
        editPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // startActivityForResult throws when no app handles image capture; the catch
                    // turns that into a toast instead of a crash.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), "Kamera Tidak Terdeteksi", Toast.LENGTH_LONG).show();
                }
            }
        });

        // This local shadows the prefs field but opens the same preferences file.
        SharedPreferences prefs = getActivity().getSharedPreferences("DataUser", getActivity().MODE_PRIVATE);
        // Used as the dialog title; it stays "Edit Profil" if any key below is missing, because
        // the name is read last.
        String nama = "Edit Profil";
        try {
            JSONObject data = new JSONObject(prefs.getString("data", "{}"));
            Log.d("data", data.toString());

            // As in initialize, the first missing key stops the prefill, so that field and all
            // fields after it start empty.
            editWali.setText(data.getString("parent_name"));
            editEmail.setText(data.getString("email"));
            editAddress.setText(data.getString("address"));
            editNo_hp.setText(data.getString("phone"));
            editPenempatan.setText(data.getString("asal"));
            nama = data.getString("name");
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        new MaterialDialog.Builder(getActivity())
                .customView(dialog_edit, true)
                .title(nama)
                .positiveText("Save")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // The guardian field is put under "name", which doSave forwards as the
                            // request's name; the reply is read back under parent_name.
                            jsonObject.put("name", editWali.getText().toString());
                            jsonObject.put("email", editEmail.getText().toString());
                            jsonObject.put("address", editAddress.getText().toString());
                            jsonObject.put("phone", editNo_hp.getText().toString());
                            jsonObject.put("asal", editPenempatan.getText().toString());
                            // A JSONException while building this object skips doSave, yet the
                            // dialog is still dismissed below.
                            doSave(jsonObject);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Opens the password dialog titled with the cached name, or "Edit Profil" if it is missing;
     * Save hands old and new password to doSavePassword.
     */
    public void clickEditPass(View view) {
        View dialog_edit = View.inflate(getActivity(), R.layout.dialog_edit_pass, null);
        final EditText editOldPass = (EditText) dialog_edit.findViewById(R.id.old_password);
        final EditText editNewPass = (EditText) dialog_edit.findViewById(R.id.new_password);
        SharedPreferences prefs = getActivity().getSharedPreferences("DataUser", getActivity().MODE_PRIVATE);
        String nama = "Edit Profil";
        try {
            JSONObject data = new JSONObject(prefs.getString("data", "{}"));
            Log.d("data", data.toString());

            nama = data.getString("name");
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        new MaterialDialog.Builder(getActivity())
                .customView(dialog_edit, true)
                .title(nama)
                .positiveText("Save")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("old_pass", editOldPass.getText().toString());
                            jsonObject.put("new_pass", editNewPass.getText().toString());
                            doSavePassword(jsonObject);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Posts a password change to the server and reports the outcome in a dialog: success, a
     * failure flag, an unparseable reply, or a connection error. The connection error dialog can
     * retry with the same input.
     */
    private void doSavePassword(final JSONObject jsonObject) {

        JSONObject dataJSON = new JSONObject();

        try {
            // The personnel id comes from the "id" preference, or "0" when it is absent.
            dataJSON.put("personnel_id", prefs.getString("id", "0"));
            dataJSON.put("old_password", jsonObject.getString("old_pass"));
            dataJSON.put("new_password", jsonObject.getString("new_pass"));
            // The confirmation is filled from the same new password, so the two always match in
            // the request.
            dataJSON.put("confirm_password", jsonObject.getString("new_pass"));
            // Only reached when every field was read; the request below is sent in either case.
            progressDialog.show();

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        Ion.with(getActivity().getApplicationContext())
                .load(UtilHelper.getUrl_server()+"personnel/change_password")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A non-null e means the request itself failed, for example a timeout, and
                        // result is not used.
                        if(e==null)
                        {
                            System.out.println(result);
                            try {
                                JSONObject resultJSON = new JSONObject(result);
                                // getBoolean throws if "success" is missing or not a boolean,
                                // which leads to the Server Error branch.
                                if(resultJSON.getBoolean("success"))
                                {
                                    // Each dialog is guarded by isAdded because getActivity can
                                    // return null once the fragment is detached while the request
                                    // runs; the progress dialog is dismissed either way.
                                    if (isAdded()) new MaterialDialog.Builder(getActivity())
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
                                }else
                                {
                                    progressDialog.dismiss();
                                    if (isAdded()) new MaterialDialog.Builder(getActivity())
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
                            }
                            catch (JSONException jsonEx)
                            {
                                if (isAdded()) new MaterialDialog.Builder(getActivity())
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
                                jsonEx.printStackTrace();
                            }
                        }else
                        {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            if (isAdded()) new MaterialDialog.Builder(getActivity())
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The retry rebuilds and resends the request from the
                                            // same input object and shows the progress dialog
                                            // again.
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
     * Posts the edited profile to the server, handling the reply like doSavePassword, and on
     * success merges the returned fields into the cached profile.
     */
    public void doSave(final JSONObject jsonObject) {

        JSONObject dataJSON = new JSONObject();

        try {
            dataJSON.put("personnel_id", prefs.getString("id", "0"));
            dataJSON.put("name", jsonObject.getString("name"));
            dataJSON.put("email", jsonObject.getString("email"));
            dataJSON.put("address", jsonObject.getString("address"));
            dataJSON.put("phone", jsonObject.getString("phone"));
            dataJSON.put("asal", jsonObject.getString("asal"));
            // With a photo, the bitmap is PNG-encoded and sent as single-line Base64, since
            // NO_WRAP adds no line breaks; without one the photo key holds an empty string.
            if(image_send!=null)
            {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 50 does not change the output.
                image_send.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
                dataJSON.put("photo", Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP));
            }
            else
            {
                dataJSON.put("photo", "");
            }
            Log.d("data", dataJSON.toString());
            progressDialog.show();

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        Ion.with(getActivity().getApplicationContext())
                .load(UtilHelper.getUrl_server()+"personnel/profile")
                .setStringBody(UtilHelper.encodeData(dataJSON.toString()))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(e==null)
                        {
                            System.out.println(result);
                            try {
                                JSONObject resultJSON = new JSONObject(result);
                                // Reaching here needs a parseable reply; a missing "success" key
                                // ends in the Server Error branch instead.
                                if(resultJSON.getBoolean("success"))
                                {
                                    if (isAdded()) new MaterialDialog.Builder(getActivity())
                                            .content("Berhasil merubah profil")
                                            .positiveText("OK")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                    // Merges the reply's data fields into the cached profile and
                                    // keeps every other cached key. apply runs only after all six
                                    // puts, so one missing field in the reply leaves the cache
                                    // unchanged.
                                    try {
                                        JSONObject dataAwal = new JSONObject(prefs.getString("data", "{}"));
                                        dataAwal.put("parent_name", resultJSON.getJSONObject("data").getString("parent_name"));
                                        dataAwal.put("email", resultJSON.getJSONObject("data").getString("email"));
                                        dataAwal.put("address", resultJSON.getJSONObject("data").getString("address"));
                                        dataAwal.put("phone", resultJSON.getJSONObject("data").getString("phone"));
                                        dataAwal.put("asal", resultJSON.getJSONObject("data").getString("asal"));
                                        dataAwal.put("photo", resultJSON.getJSONObject("data").getString("photo"));
                                        prefs.edit().putString("data", dataAwal.toString()).apply();
                                    } catch (JSONException jsonEx) {
                                        jsonEx.printStackTrace();
                                    }
                                    progressDialog.dismiss();
                                }else
                                {
                                    progressDialog.dismiss();
                                    if (isAdded()) new MaterialDialog.Builder(getActivity())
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
                            }
                            catch (JSONException jsonEx)
                            {
                                if (isAdded()) new MaterialDialog.Builder(getActivity())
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
                                jsonEx.printStackTrace();
                            }
                        }else
                        {
                            progressDialog.dismiss();
                            e.printStackTrace();
                            if (isAdded()) new MaterialDialog.Builder(getActivity())
                                    .content("Connection time out, please try again")
                                    .positiveText("Try Again")
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The retry reads image_send again, so a photo taken
                                            // since the failure is included.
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
                        // Runs after every outcome, including failures, while the fragment is added.
                        // It re-reads the cache and replaces the progress dialog with a new one.
                        // Once the fragment is gone, the dialogs above are skipped too, and the
                        // cache is still updated.
                        if (isAdded()) initialize(rootViewmain);
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed capture for this request code is handled; a cancelled capture leaves
        // image_send and the dialog image unchanged.
        if(requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK)
        {
            // The image capture intent, started without an output location, returns a small bitmap
            // under the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            editPhoto.setImageBitmap(photo);
            image_send =photo;
        }
    }
}
