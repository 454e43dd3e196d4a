/*
 * Tests for the profile forms: registering and completing a profile, the state and city spinners,
 * editing from my profile, and the forgot-password screen. register fills the sign-up form and
 * submits it, and selected reads the Team behind a spinner's current choice. Most checks read the
 * member's record from server.db afterwards, so they show both what the form sent and what the
 * server stored.
 */
package br.com.beltebex.project;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Test;

import java.util.Map;

import br.com.beltebex.project.Activity.Pages.CompletarPerfilActivity;
import br.com.beltebex.project.Activity.Pages.EditarPerfilActivity;
import br.com.beltebex.project.Activity.Pages.FeedActivity;
import br.com.beltebex.project.Activity.Pages.ForgotPasswordActivity;
import br.com.beltebex.project.Activity.Pages.LoginActivity;
import br.com.beltebex.project.Activity.Pages.MeuPerfilActivity;
import br.com.beltebex.project.Activity.Pages.RegisterActivity;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.POJO.Team;
import br.com.beltebex.project.Utils.ServiceGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileFormTest extends AppTest {

    /**
     * Uses the fixed password segredo and returns right after the tap, so callers either follow
     * the next screen or wait for a toast.
     */
    private RegisterActivity register(String email) {
        RegisterActivity activity = start(RegisterActivity.class);
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_senha)).setText("segredo");
        click(activity, R.id.bt_cadastrar);
        return activity;
    }

    /**
     * The state and city spinners hold Team objects, so the selection is cast to read its name.
     */
    private static Team selected(Spinner spinner) {
        return (Team) spinner.getSelectedItem();
    }

    @Test
    public void registerThenCompleteTheProfile() throws Exception {
        CompletarPerfilActivity completar = follow(register("nova@exemplo.com"), CompletarPerfilActivity.class);
        Spinner states = completar.findViewById(R.id.et_states), cities = completar.findViewById(R.id.et_cities);
        // The form has loaded once the city spinner has an adapter with 2 entries; the defaults
        // must be SP and Campinas.
        await(() -> cities.getAdapter() != null && cities.getCount() == 2);
        assertEquals("SP", selected(states).name);
        assertEquals("Campinas", selected(cities).name);
        assertFalse(shown(completar, R.id.fieldset_email)); // never read nor sent

        // Saving with an empty name sets an error on the name field instead of leaving the screen.
        click(completar, R.id.bt_salvar);
        assertEquals("Informe seu nome completo.", ((EditText) completar.findViewById(R.id.et_nome)).getError().toString());

        // The picture picked here must be uploaded with the save, which is why the stored Avatar
        // later starts with fotos/.
        click(completar, R.id.bt_editar_foto);
        pickPicture(completar);
        ((EditText) completar.findViewById(R.id.et_nome)).setText("Nova Pessoa");
        click(completar, R.id.bt_salvar);
        assertEquals(0, follow(completar, FeedActivity.class).getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);

        assertEquals("Nova Pessoa", member("nova@exemplo.com").get("Nome").getAsString());
        assertEquals("Campinas", member("nova@exemplo.com").get("Cidade").getAsString());
        assertTrue(member("nova@exemplo.com").get("Avatar").getAsString().startsWith("fotos/"));
    }

    @Test
    public void withNoStatesTheFormShowsAndAsksForTheCity() throws Exception {
        // Replaces the server's states with an empty array before registering, so the form must
        // still leave its loading state and then refuse to save with a toast, starting no other
        // screen.
        server.db.add("estados", new JsonArray());
        CompletarPerfilActivity completar = follow(register("nova@exemplo.com"), CompletarPerfilActivity.class);
        await(() -> ((Spinner) completar.findViewById(R.id.et_states)).getAdapter() != null);
        assertFalse(shown(completar, R.id.progress_bar));
        ((EditText) completar.findViewById(R.id.et_nome)).setText("Nova Pessoa");
        click(completar, R.id.bt_salvar);
        awaitToast("Selecione seu estado e sua cidade.");
        assertNull(shadowOf(completar).getNextStartedActivity());
    }

    @Test
    public void registeringAnEmailTwiceShowsTheServersError() {
        register("ana@exemplo.com");
        awaitToast("Este e-mail já está cadastrado.");
    }

    @Test
    public void upFromCompletingTheProfileLogsOut() throws Exception {
        CompletarPerfilActivity completar = follow(register("nova@exemplo.com"), CompletarPerfilActivity.class);
        // The headers are read while still signed in so awaitRefused can check that the server
        // rejects them after logout.
        java.util.Map<String, String> headers = ServiceGenerator.getHeaders(context);
        // android.R.id.home is the toolbar's Up button; from this screen it logs out, clearing the
        // stored authentication and opening the login screen.
        shadowOf(completar).clickMenuItem(android.R.id.home);
        follow(completar, LoginActivity.class);
        assertNull(Authentication.getAuthenticated(context));
        awaitRefused(headers);
    }

    @Test
    public void editProfileFromMyProfile() throws Exception {
        signIn("ana@exemplo.com");
        // Adds MG with id 3 and no cities; it becomes the third state, at spinner position 2.
        server.db.getAsJsonArray("estados").add(new Gson().toJsonTree(Map.of("id", 3, "name", "MG"))); // no cities
        MeuPerfilActivity perfil = start(MeuPerfilActivity.class);
        click(perfil, R.id.bt_edit_profile);
        EditarPerfilActivity editar = follow(perfil, EditarPerfilActivity.class);
        assertEquals("Ana Souza", text(editar.getWindow().getDecorView(), R.id.et_nome));
        Spinner states = editar.findViewById(R.id.et_states), cities = editar.findViewById(R.id.et_cities);
        // Waits until Ana's saved city, Campinas, is selected, which means both spinners are
        // filled.
        await(() -> cities.getAdapter() != null && "Campinas".equals(selected(cities).name));
        assertEquals("SP", selected(states).name);

        // Position 1 is RJ; the wait until the first city is Rio de Janeiro ensures the new city
        // list is in place before position 1, Niterói, is chosen.
        states.setSelection(1);
        await(() -> "Rio de Janeiro".equals(cities.getItemAtPosition(0) == null ? null : ((Team) cities.getItemAtPosition(0)).name));
        cities.setSelection(1);
        ((EditText) editar.findViewById(R.id.et_cargo)).setText("Diretora");
        click(editar, R.id.bt_salvar);
        awaitToast("Seus dados foram atualizados!");

        assertEquals("Niterói", member("ana@exemplo.com").get("Cidade").getAsString());
        assertEquals("RJ", member("ana@exemplo.com").get("UF").getAsString());
        assertEquals("Diretora", member("ana@exemplo.com").get("Cargo").getAsString());
        // The locally stored member is updated as well, so the new Cargo shows there after the
        // save.
        await(() -> "Diretora".equals(Authentication.getAuthenticated(context).Cargo));

        // Choosing MG leaves the city list empty, so saving is refused and the server keeps RJ.
        states.setSelection(2);
        await(() -> cities.getAdapter() != null && cities.getCount() == 0);
        click(editar, R.id.bt_salvar);
        awaitToast("Selecione seu estado e sua cidade.");
        assertEquals("RJ", member("ana@exemplo.com").get("UF").getAsString());
    }

    @Test
    public void forgotPasswordAnswersKnownAndUnknownEmails() {
        // A known email creates a record in senhas and shows a success toast; an unknown one only
        // shows an error.
        ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
        EditText email = activity.findViewById(R.id.et_email);
        email.setText("bruno@exemplo.com");
        click(activity, R.id.bt_enviar);
        awaitToast("Enviamos as instruções para o seu e-mail.");
        assertNotNull(server.db.getAsJsonArray("senhas").get(0));

        email.setText("ninguem@exemplo.com");
        click(activity, R.id.bt_enviar);
        awaitToast("E-mail não encontrado.");
    }
}
