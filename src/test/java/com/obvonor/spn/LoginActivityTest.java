/*
 * Tests the login screen against the backend. A correct password stores the account in the
 * DataUser preferences and the helpdesk contact in DataSetting. A wrong password or an unreachable
 * server shows a dialog and keeps the user on the screen. An already stored name skips the form,
 * and the Register control opens sign-up.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void signInStoresTheAccountAndOpensHome() throws Exception {
        signIn("budi@spn.example", "budi1234");

        SharedPreferences user = app.getSharedPreferences("DataUser", 0);
        assertEquals("1", user.getString("id", null));
        assertEquals("Budi Santoso", user.getString("name", null));
        assertEquals("budi@spn.example", user.getString("email", null));
        assertEquals("081234560001", user.getString("phone", null));
        // The extra account fields are kept as one JSON string under data, so the registration
        // number is read by parsing it. The "{}" default means a missing value fails in getString,
        // not in the parser.
        assertEquals("SPN-2026-001", new JSONObject(user.getString("data", "{}")).getString("nrp"));
        SharedPreferences setting = app.getSharedPreferences("DataSetting", 0);
        assertEquals("helpdesk@spn.example", setting.getString("email", null));
        assertEquals("031-8280000", setting.getString("phone", null));
    }

    @Test
    public void wrongPasswordShowsMessageAndStays() throws Exception {
        LoginActivity login = loginWith("budi@spn.example", "wrong");
        tap(login, "Login");

        press(dialogSaying("Wrong email or password"), DialogAction.POSITIVE);
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The test checks for name rather than id because storedAccountGoesStraightHome shows that
        // a stored name alone is enough to send the user straight home.
        assertFalse(app.getSharedPreferences("DataUser", 0).contains("name"));
    }

    @Test
    public void unreachableServerOffersTryAgain() throws Exception {
        cutOff();
        LoginActivity login = loginWith("budi@spn.example", "budi1234");
        tap(login, "Login");

        MaterialDialog dialog = dialogSaying("Connection time out, please try again");
        // The server comes back while the timeout dialog is still open, so pressing its positive
        // button retries the same credentials and then succeeds.
        reconnect();
        press(dialog, DialogAction.POSITIVE);

        waitFor(login::isFinishing);
        startedBy(login, MainActivity.class);
    }

    @Test
    public void storedAccountGoesStraightHome() {
        app.getSharedPreferences("DataUser", 0).edit().putString("name", "Budi Santoso").apply();

        LoginActivity login = launch(LoginActivity.class, null);

        assertTrue(login.isFinishing());
        startedBy(login, MainActivity.class);
    }

    @Test
    public void registerControlOpensSignUp() {
        LoginActivity login = launch(LoginActivity.class, null);
        tap(login, "Register");
        startedBy(login, RegisterActivity.class);
    }
}
