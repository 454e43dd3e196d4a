/*
 * Tests for the sign-in screen: login fills email and password, optionally ticks the terms box and
 * taps the sign-in button, and each test checks where that leads, whether a dialog, a toast
 * carrying the server's message or the next screen picked up by follow. Other tests switch the
 * event's AllowRegister flag on the server, pass a Facebook login result straight into the
 * activity's callback, and follow the terms and forgot-password links.
 */
package br.com.beltebex.project;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.beltebex.project.Activity.Pages.CompletarPerfilActivity;
import br.com.beltebex.project.Activity.Pages.FeedActivity;
import br.com.beltebex.project.Activity.Pages.ForgotPasswordActivity;
import br.com.beltebex.project.Activity.Pages.LoginActivity;
import br.com.beltebex.project.Activity.Pages.RegisterActivity;
import br.com.beltebex.project.Activity.Pages.WebActivity;
import br.com.beltebex.project.POJO.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LoginTest extends AppTest {

    /**
     * Returns right after the tap without waiting, so each caller checks the outcome itself.
     */
    private LoginActivity login(String email, String senha, boolean termos) {
        LoginActivity activity = start(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_senha)).setText(senha);
        // The terms box is ticked by a click, so an unticked case simply skips it.
        if (termos) click(activity, R.id.checkbox_yazo);
        click(activity, R.id.bt_logar);
        return activity;
    }

    @Test
    public void termsUntickedShowsTheDialog() {
        // With the terms unticked the sign-in stops on the device and shows a dialog whose message
        // is the checkbox_message_login string.
        login("ana@exemplo.com", "senha123", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.checkbox_message_login),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        login("ana@exemplo.com", "errada", true);
        awaitToast("E-mail ou senha inválidos.");
    }

    @Test
    public void completeProfileGoesToTheFeed() {
        // Ana's record is complete, so sign-in goes straight to the feed and stores her as the
        // authenticated member.
        FeedActivity feed = follow(login("ana@exemplo.com", "senha123", true), FeedActivity.class);
        assertEquals("Ana Souza", Authentication.getAuthenticated(context).Nome);
        assertEquals(0, feed.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY); // Back returns to the feed
    }

    @Test
    public void incompleteProfileGoesToCompleteIt() {
        // Carla's record is incomplete, so sign-in opens the completing screen with her name
        // already in the form.
        CompletarPerfilActivity completar = follow(login("carla@exemplo.com", "senha123", true), CompletarPerfilActivity.class);
        assertEquals("Carla Dias", ((EditText) completar.findViewById(R.id.et_nome)).getText().toString());
    }

    @Test
    public void registerLinkShowsOnlyWhenTheEventAllows() {
        LoginActivity activity = start(LoginActivity.class);
        // The register button only shows once the event settings have loaded, hence the wait
        // before clicking.
        await(() -> shown(activity, R.id.bt_cadastro));
        click(activity, R.id.bt_cadastro);
        follow(activity, RegisterActivity.class);

        synchronized (server) {
            // With the first event's AllowRegister set to false, a fresh login screen must hide
            // both the register and the Facebook buttons; waiting for ll_login to reach full alpha
            // gives the screen time to apply the settings first.
            server.db.getAsJsonArray("eventos").get(0).getAsJsonObject().addProperty("AllowRegister", false);
        }
        LoginActivity closed = start(LoginActivity.class);
        await(() -> closed.findViewById(R.id.ll_login).getAlpha() == 1);
        assertFalse(shown(closed, R.id.bt_cadastro));
        assertFalse(shown(closed, R.id.bt_facebook_login));
    }

    @Test
    public void facebookTokenSignsInThroughTheServer() {
        LoginActivity activity = start(LoginActivity.class);
        // Calls the activity's onSuccess directly, standing in for the Facebook SDK's callback;
        // the server must accept this token for the feed to open.
        activity.onSuccess(new LoginResult(new AccessToken("fb-token-ana")));
        follow(activity, FeedActivity.class);
    }

    @Test
    public void termsAndForgotPasswordLinksOpenTheirScreens() {
        LoginActivity activity = start(LoginActivity.class);
        click(activity, R.id.bt_terms);
        // The terms link opens WebActivity titled with the terms and privacy heading, and the
        // forgot-password link opens its own screen.
        assertEquals("Termos de Uso e Política de Privacidade", follow(activity, WebActivity.class).getTitle().toString());
        click(activity, R.id.bt_esqueci_senha);
        follow(activity, ForgotPasswordActivity.class);
    }
}
