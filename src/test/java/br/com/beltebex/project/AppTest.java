package br.com.beltebex.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.Utils.ServiceGenerator;
import br.com.beltebex.project.Utils.UsuarioUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the screen tests: a fresh stand-in API server on the app's address for each test, and
 * waiting on the main looper for what the network brings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(8089);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds, for up to ten seconds. */
    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the server refuses the session of these headers. */
    protected static void awaitRefused(java.util.Map<String, String> headers) {
        Usuario_API api = ServiceGenerator.retrofit().create(Usuario_API.class);
        await(() -> {
            try {
                return api.GetUserAuthenticated(headers).execute().code() == 401;
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    /** Signs in with the seeded password as LoginActivity does, storing the session and the member. */
    protected Usuario signIn(String email) throws Exception {
        Usuario_API api = ServiceGenerator.retrofit().create(Usuario_API.class);
        UsuarioUtils.setUsuarioAutenticado(context, api.Signin(new Usuario("1#" + email, "senha123")).execute().body());
        Usuario usuario = api.GetUserAuthenticated(ServiceGenerator.getHeaders(context)).execute().body();
        Authentication.setAuthenticated(context, usuario);
        return usuario;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context, type));
    }

    /** Waits for the activity to start another, checks which, and starts it as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list a screen shows, once it shows count items. */
    protected static RecyclerView list(Activity activity, int id, int count) {
        await(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
        });
        return activity.findViewById(id);
    }

    /** Shows a list's last item, as scrolling to the bottom does. */
    protected static void scrollToBottom(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down, as a swipe does. */
    protected static void pull(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Answers the picture chooser the screen opened (request 203) with a picture on the device. */
    protected void pickPicture(Activity activity) throws Exception {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, chooser.requestCode);
        shadowOf(activity).getNextStartedActivity();
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/placeholder.png"));
        Uri uri = Uri.parse("content://br.com.beltebex.project.test/foto.png");
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The member the server holds, found by e-mail. */
    protected JsonObject member(String email) {
        synchronized (server) {
            for (JsonElement usuario : server.db.getAsJsonArray("usuarios")) {
                if (usuario.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(email)) {
                    return usuario.getAsJsonObject();
                }
            }
            return null;
        }
    }
}
