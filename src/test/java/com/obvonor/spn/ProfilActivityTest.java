/*
 * Tests the profile screen. After signIn, the header and the Siswa and Orang Tua tabs show the
 * stored fields. The edit form sends changed values and a camera photo, and the reply updates both
 * the tab and the stored JSON, even after the screen is gone. A refused edit leaves the stored
 * email alone, and the password changes only when the right old one is given. Without a stored
 * account the screen opens with empty fields.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ProfilActivityTest extends AppTestBase {

    @Test
    public void headerAndTabsShowTheStoredProfile() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ProfilActivity profil = launch(ProfilActivity.class, null);

        View header = profil.getWindow().getDecorView();
        assertEquals("Budi Santoso", textOf(header, R.id.name));
        assertEquals("SPN-2026-001", textOf(header, R.id.no_reg));
        assertEquals("Pleton 1", textOf(header, R.id.pleton));
        TabLayout tabs = profil.findViewById(R.id.tab_layout);
        assertEquals("Siswa", tabs.getTabAt(0).getText().toString());
        assertEquals("Orang Tua", tabs.getTabAt(1).getText().toString());

        View siswa = tab(profil, 0);
        assertEquals("Slamet Santoso", textOf(siswa, R.id.nama_wali));
        assertEquals("budi@spn.example", textOf(siswa, R.id.email));
        assertEquals("081234560001", textOf(siswa, R.id.no_hp));
        assertEquals("Jl. Merdeka 1, Surabaya", textOf(siswa, R.id.alamat));
        // The birth field joins place and date with a space, and the date keeps its yyyy-MM-dd
        // form.
        assertEquals("Surabaya 2004-03-05", textOf(siswa, R.id.tempat_tgl_lahir));
        // The school and the intake year each get their kind appended in parentheses.
        assertEquals("SMA Negeri 1 Surabaya (SMA)", textOf(siswa, R.id.lulusan_sma));
        assertEquals("2026 (SPN)", textOf(siswa, R.id.angkatan_spn));
        View ortu = tab(profil, 1);
        // The Orang Tua tab uses the name id for the guardian, so the same name appears as
        // nama_wali on Siswa and as name here.
        assertEquals("Slamet Santoso", textOf(ortu, R.id.name));
        assertEquals("Petani", textOf(ortu, R.id.pekerjaan));
    }

    @Test
    public void opensWithNoStoredProfile() {
        ProfilActivity profil = launch(ProfilActivity.class, null);
        // With nothing stored, the screen still opens and the fields read as empty strings.
        assertEquals("", textOf(profil.getWindow().getDecorView(), R.id.name));
        assertEquals("", textOf(tab(profil, 0), R.id.name));
    }

    @Test
    public void editSendsTheNewValuesAndTheCameraPhoto() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ProfilActivity profil = launch(ProfilActivity.class, null);
        View siswa = tab(profil, 0);
        siswa.findViewById(R.id.edit).performClick();
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The form is titled with the account's own name, while its nama_wali field is prefilled
        // with the guardian's name.
        assertEquals("Budi Santoso", form.getTitleView().getText().toString());
        View fields = form.getCustomView();
        assertEquals("Slamet Santoso", ((EditText) fields.findViewById(R.id.nama_wali)).getText().toString());
        assertEquals("Polrestabes Surabaya", ((EditText) fields.findViewById(R.id.penempatan)).getText().toString());

        fields.findViewById(R.id.photo).performClick();
        Intent camera = shadowOf(profil).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The result is handed back as a camera thumbnail in the data extra. The photo view must
        // then hold that exact bitmap, which assertSame checks by identity.
        shadowOf(profil).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertSame(picture, ((BitmapDrawable) ((ImageView) fields.findViewById(R.id.photo)).getDrawable()).getBitmap());

        ((EditText) fields.findViewById(R.id.nama_wali)).setText("Sri Santoso");
        ((EditText) fields.findViewById(R.id.alamat_surat)).setText("Jl. Kenanga 3, Sidoarjo");
        press(form, DialogAction.POSITIVE);
        press(dialogSaying("Berhasil merubah profil"), DialogAction.POSITIVE);

        // The tab changes only once the server replies, so it is polled rather than read at once.
        waitFor(() -> textOf(siswa, R.id.nama_wali).equals("Sri Santoso"));
        // The value typed into alamat_surat on the form appears under alamat on the tab.
        assertEquals("Jl. Kenanga 3, Sidoarjo", textOf(siswa, R.id.alamat));
        JSONObject stored = new JSONObject(app.getSharedPreferences("DataUser", 0).getString("data", "{}"));
        // The stored key is parent_name, whatever the form field is called. The photo is no longer
        // budi.jpg because the server saves an uploaded picture under a new personnel_ name.
        assertEquals("Sri Santoso", stored.getString("parent_name"));
        assertNotEquals("budi.jpg", stored.getString("photo"));
    }

    @Test
    public void leavingBeforeTheSaveAnswersStillStoresIt() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ActivityController<ProfilActivity> profil = Robolectric.buildActivity(ProfilActivity.class).setup();
        tab(profil.get(), 0).findViewById(R.id.edit).performClick();
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.getCustomView().findViewById(R.id.nama_wali)).setText("Sri Santoso");
        // The button is clicked directly and the activity is destroyed straight away, so the reply
        // can only arrive after the screen is gone.
        form.getActionButton(DialogAction.POSITIVE).performClick();
        profil.pause().stop().destroy();

        // With no view left to read, the only check is polling the stored JSON string for the new
        // name.
        waitFor(() -> app.getSharedPreferences("DataUser", 0).getString("data", "").contains("Sri Santoso"));
    }

    @Test
    public void refusedEditShowsFailure() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ProfilActivity profil = launch(ProfilActivity.class, null);
        tab(profil, 0).findViewById(R.id.edit).performClick();
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.getCustomView().findViewById(R.id.email)).setText("");
        // The email was blanked above, and the server answers a profile update with a blank email
        // with success false.
        press(form, DialogAction.POSITIVE);

        press(dialogSaying("Gagal merubah profil"), DialogAction.POSITIVE);
        // The stored email is still the old one, so a failed update must not write the form's
        // values.
        assertEquals("budi@spn.example", new JSONObject(app.getSharedPreferences("DataUser", 0).getString("data", "{}")).getString("email"));
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldOne() throws Exception {
        signIn("budi@spn.example", "budi1234");
        ProfilActivity profil = launch(ProfilActivity.class, null);
        // The returned view is unused; the call runs tab's drawFrames step before the password
        // control is tapped.
        tab(profil, 0);

        // The wrong old password goes first, which shows that the right one is still accepted
        // after a failure.
        changePassword(profil, "salah", "baru5678");
        press(dialogSaying("Gagal merubah password"), DialogAction.POSITIVE);
        changePassword(profil, "budi1234", "baru5678");
        press(dialogSaying("Berhasil merubah password"), DialogAction.POSITIVE);

        // Clearing DataUser makes the next signIn go through the login form instead of straight
        // home, so the server really checks the new password.
        app.getSharedPreferences("DataUser", 0).edit().clear().apply();
        signIn("budi@spn.example", "baru5678");
    }

    /**
     * Opens the dialog from the Ubah Password control, fills the old and new fields and confirms.
     * The caller then presses the result dialog.
     */
    private static void changePassword(ProfilActivity profil, String oldPassword, String newPassword) {
        tap(profil, "Ubah Password");
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.getCustomView().findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) form.getCustomView().findViewById(R.id.new_password)).setText(newPassword);
        press(form, DialogAction.POSITIVE);
    }

    /** The view of the tab's fragment. */
    private static View tab(ProfilActivity profil, int position) {
        // Frames are drawn first so the fragments exist. The position indexes getFragments, so the
        // manager must hold only the tab fragments, in tab order.
        drawFrames();
        return profil.getSupportFragmentManager().getFragments().get(position).getView();
    }
}
