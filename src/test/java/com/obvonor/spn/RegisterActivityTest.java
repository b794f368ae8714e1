/*
 * Drives the sign-up form through fill, which launches RegisterActivity and types in all five
 * fields. A full form signs the new account in and opens home. A blank name is refused with a
 * dialog and nothing is stored. Kembali only closes the screen.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

public class RegisterActivityTest extends AppTestBase {

    @Test
    public void signUpOpensHomeAndTheNewAccountSignsIn() throws Exception {
        RegisterActivity register = fill("dewi", "Dewi Lestari", "081234560003", "dewi@spn.example", "dewi1234");
        tap(register, "Daftar");

        waitFor(register::isFinishing);
        startedBy(register, MainActivity.class);
        SharedPreferences user = app.getSharedPreferences("DataUser", 0);
        // The new account's id is one more than the number of accounts before it. Its reply is
        // stored together with the helpdesk setting, just as sign-in stores it.
        assertEquals("3", user.getString("id", null));
        assertEquals("Dewi Lestari", user.getString("name", null));
        assertEquals("dewi", user.getString("username", null));
        assertEquals("helpdesk@spn.example", app.getSharedPreferences("DataSetting", 0).getString("email", null));

        // Clearing DataUser and signing in again proves the server kept the new account and its
        // password, not just the local copy.
        user.edit().clear().apply();
        signIn("dewi@spn.example", "dewi1234");
        assertEquals("3", user.getString("id", null));
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        // Only the full name is left blank here.
        RegisterActivity register = fill("dewi", "", "081234560003", "dewi@spn.example", "dewi1234");
        tap(register, "Daftar");

        press(dialogSaying("Data yang anda masukan tidak valid"), DialogAction.POSITIVE);
        assertFalse(register.isFinishing());
        assertFalse(app.getSharedPreferences("DataUser", 0).contains("name"));
    }

    @Test
    public void kembaliClosesTheScreen() {
        RegisterActivity register = launch(RegisterActivity.class, null);
        tap(register, "Kembali");
        assertTrue(register.isFinishing());
    }

    private static RegisterActivity fill(String username, String name, String phone, String email, String password) {
        RegisterActivity register = launch(RegisterActivity.class, null);
        ((EditText) register.findViewById(R.id.username)).setText(username);
        ((EditText) register.findViewById(R.id.nama_lengkap)).setText(name);
        ((EditText) register.findViewById(R.id.telepon)).setText(phone);
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        return register;
    }
}
