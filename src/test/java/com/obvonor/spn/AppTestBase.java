package com.obvonor.spn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.ion.Ion;
import com.obvonor.spn.custom_view.FloatLabeledEditText;
import com.obvonor.spn.util.UtilHelper;

import backend.BackendStandIn;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app in Robolectric against the backend stand-in, which Ion reaches as its proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // SpotsDialog and the splash logo animate forever; a paused Choreographer lets the looper idle.
        ShadowChoreographer.setPaused(true);
        // Grants every permission the manifest requests, so no screen stops at a permission check.
        app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // Port 0 lets each run take a free port; the rest of this base reaches it only through
        // getPort().
        backend = BackendStandIn.start(0);
        reconnect();
    }

    /** Points Ion back at the stand-in, trusting its certificate. */
    protected void reconnect() throws Exception {
        Ion.getDefault(app).configure().proxy("127.0.0.1", backend.getPort());
        Ion.getDefault(app).configure().proxySecure("127.0.0.1", backend.getPort());
        AsyncSSLSocketMiddleware tls = Ion.getDefault(app).getHttpClient().getSSLSocketMiddleware();
        tls.setSSLContext(trustingBackend());
        tls.setTrustManagers(BackendStandIn.trustManagers());
    }

    private static SSLContext trustingBackend() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is sent; a null random source takes the
        // default.
        context.init(null, BackendStandIn.trustManagers(), null);
        return context;
    }

    /** Points Ion at a port where nothing listens, so that every request fails to connect. */
    protected void cutOff() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            Ion.getDefault(app).configure().proxySecure("127.0.0.1", closed.getLocalPort());
        }
    }

    @After
    public void stopBackend() throws IOException {
        backend.stop();
    }

    /** Lets the main looper run, in small steps, until the condition holds (Ion answers on its own thread). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This tries up to 400 rounds, each 50 ms of looper time plus 10 ms of real sleep: 20 s of
        // looper time and 4 s of real time. The sleep lets Ion's thread deliver its answer.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The condition is checked once more, so it still passes if it first held on the last
        // round.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for a MaterialDialog with this content to show, and returns the first that does. */
    protected static MaterialDialog dialogSaying(String content) throws InterruptedException {
        waitFor(() -> showing(content) != null);
        // Looked up again because waitFor returns nothing; the looper has not run since, so the
        // same dialog still shows.
        return showing(content);
    }

    /** Lets replies arrive for two seconds, then checks that no dialog with this content shows. */
    protected static void assertNoDialogSaying(String content) throws InterruptedException {
        // This runs 40 rounds of 50 ms, two seconds of looper time, so a late reply has time to
        // open its dialog.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertNull(showing(content));
    }

    private static MaterialDialog showing(String content) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown list keeps dialogs after they close, so isShowing() filters those out.
            // Dialogs without content text have a null content view and are skipped.
            if (dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getContentView() != null
                    && content.contentEquals(((MaterialDialog) dialog).getContentView().getText())) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }

    protected static void press(MaterialDialog dialog, DialogAction action) {
        // Idles the looper so the button's handlers run before the test goes on.
        dialog.getActionButton(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps each control in turn; each must open the screen given beside it, in the same order. */
    protected static void assertTapsOpen(Activity activity, String[] controls, Class<?>... screens) {
        // screens needs at least controls.length entries. Each startedBy consumes one started
        // intent, so the taps and screens pair up in order.
        for (int i = 0; i < controls.length; i++) {
            tap(activity, controls[i]);
            startedBy(activity, screens[i]);
        }
    }

    /** The activity that this one started last, which must be of the given class. */
    protected static Intent startedBy(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each start is seen only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the shown view that reads this text, as a user would. */
    protected static void tap(Activity activity, String text) {
        // Only shown views count; the first match in depth-first order wins.
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("nothing reads " + text, view != null);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The login screen with these credentials typed in. */
    protected static LoginActivity loginWith(String email, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        ((FloatLabeledEditText) login.findViewById(R.id.edit_email)).getEditText().setText(email);
        ((FloatLabeledEditText) login.findViewById(R.id.edit_password)).getEditText().setText(password);
        return login;
    }

    /** Signs in through the login screen and returns the screen that it opened. */
    protected static MainActivity signIn(String email, String password) throws InterruptedException {
        LoginActivity login = loginWith(email, password);
        tap(login, "Login");
        // Once login is finishing, the intent it started for MainActivity can be read.
        waitFor(login::isFinishing);
        // The screen is launched with the very intent login sent, so its extras arrive.
        return launch(MainActivity.class, startedBy(login, MainActivity.class));
    }

    /** Calls the stand-in directly, as another client of the server would. */
    protected String callBackend(String path, String json) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(UtilHelper.getUrl_server() + path)
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", backend.getPort())));
        connection.setSSLSocketFactory(trustingBackend().getSocketFactory());
        connection.setDoOutput(true);
        // The body is the Base64 of the UTF-8 JSON, e.g. {"a":1} becomes eyJhIjoxfQ==.
        connection.getOutputStream().write(Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8)));
        // A status of 400 or above makes getInputStream() throw an IOException, which fails the
        // test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Pulls the screen's list down, as a swipe does. */
    protected static void swipe(Activity activity) throws ReflectiveOperationException {
        // setRefreshing(true) does not call the listener, so the private field is read to fire a
        // refresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe))).onRefresh();
    }

    /**
     * Lays the list out a few pixels tall, pulls it down and, before the reload answers, scrolls it
     * both ways, so that rows out of sight are bound. Then waits for the reload to show this many rows.
     */
    protected static void scrollWhileReloading(Activity activity, int rows) throws Exception {
        RecyclerView list = activity.findViewById(R.id.approval_recycler);
        // At 480 by 10 px only about one row fits, so scrolling 2000 px down and back binds rows
        // that were out of sight while the reload is still running.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10);
        swipe(activity);
        list.scrollBy(0, 2000);
        list.scrollBy(0, -2000);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
    }

    /** Lets frames draw for a moment, so that the windows attach and lay out, then pauses them again. */
    protected static void drawFrames() {
        // Frames run only briefly; the animations never stop, and a running Choreographer would
        // keep the looper from idling.
        ShadowChoreographer.setPaused(false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowChoreographer.setPaused(true);
    }

    /** Lays the list out, tall enough for every row, and returns its rows. */
    protected static List<View> rows(RecyclerView list) {
        // At 2000 px tall, every row of these short lists is laid out; getChildCount() counts only
        // laid-out rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Checks a message row: the user's own on the right, others' on the left under the sender's name. */
    protected static void assertMessage(View row, String text, String incomingFrom) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.findViewById(R.id.content).getLayoutParams();
        boolean own = incomingFrom == null;
        assertEquals(text, textOf(row, R.id.txtMessage));
        // getRules() is indexed by rule; a nonzero entry means the rule is set.
        assertEquals(own, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
        assertEquals(!own, params.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        assertEquals(own ? R.drawable.chat_app_out : R.drawable.chat_app_in,
                shadowOf(row.findViewById(R.id.contentWithBackground).getBackground()).getCreatedFromResId());
        assertEquals(own ? View.GONE : View.VISIBLE, row.findViewById(R.id.sender_name).getVisibility());
        if (!own) {
            assertEquals(incomingFrom, textOf(row, R.id.sender_name));
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
