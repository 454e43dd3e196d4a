/*
 * Tests for member profiles: my profile with its details, paged posts, picture upload and account
 * deletion, and other members' profiles with friend requests, contact export, reports and chat.
 * profile opens a member's profile by id and waits until the title is filled in, and menu opens
 * the popup menu on a profile so its items can be checked or clicked. Several tests sign in as two
 * members in turn to cover both sides of one action, and the offline test stops the server and
 * then starts a new one on port 8089.
 */
package br.com.beltebex.project;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Activity.Pages.ChatActivity;
import br.com.beltebex.project.Activity.Pages.LoginActivity;
import br.com.beltebex.project.Activity.Pages.MeuPerfilActivity;
import br.com.beltebex.project.Activity.Pages.UserProfileActivity;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.Utils.ServiceGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfilesTest extends AppTest {

    /**
     * The id goes under the key UserProfileActivity.usuarioId; a non-empty title is the sign that
     * the profile has loaded.
     */
    private UserProfileActivity profile(int id) {
        Intent intent = new Intent(context, UserProfileActivity.class).putExtra(UserProfileActivity.usuarioId, id);
        UserProfileActivity profile = start(UserProfileActivity.class, intent);
        await(() -> !text(profile.getWindow().getDecorView(), R.id.tv_title).isEmpty());
        return profile;
    }

    /**
     * The vertical menu button shows a PopupMenu, and ShadowPopupMenu hands back the most recently
     * shown one.
     */
    private static PopupMenu menu(UserProfileActivity profile) {
        click(profile, R.id.bt_vertical_menu);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void myProfileShowsDetailsAndPagedPosts() throws Exception {
        signIn("ana@exemplo.com");
        MeuPerfilActivity perfil = start(MeuPerfilActivity.class);
        // The title shows the member's name and the subtitle the company.
        assertEquals("Ana Souza", text(perfil.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("Acme", text(perfil.getWindow().getDecorView(), R.id.tv_sub_title));
        // Drains the looper so the about section is built before its text is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(findText(perfil.findViewById(R.id.about_frame), "E-mail: ana@exemplo.com"));

        // bt_feed switches to the posts frame; paging grows the list from 10 to 12, the next
        // bottom scroll must leave the paging spinner hidden, and pulling reloads page one with 10
        // rows.
        click(perfil, R.id.bt_feed);
        assertTrue(shown(perfil, R.id.feed_frame));
        RecyclerView posts = list(perfil, R.id.rv_publicacoes, 10);
        scrollToBottom(posts);
        list(perfil, R.id.rv_publicacoes, 12);
        scrollToBottom(posts);
        await(() -> !shown(perfil, R.id.pb_paging));
        pull(perfil);
        list(perfil, R.id.rv_publicacoes, 10);
    }

    @Test
    public void changingMyPictureUploadsIt() throws Exception {
        signIn("ana@exemplo.com");
        MeuPerfilActivity perfil = start(MeuPerfilActivity.class);
        click(perfil, R.id.bt_editar_foto);
        pickPicture(perfil);
        awaitToast("Sua foto de perfil foi atualizada!");
        assertTrue(member("ana@exemplo.com").get("Avatar").getAsString().startsWith("fotos/"));
        // The stored member's Avatar is updated too, as a full address containing /fotos/.
        assertTrue(Authentication.getAuthenticated(context).Avatar.contains("/fotos/"));
    }

    @Test
    public void deletingTheAccountAsksFirstAndTakesWhatTheMemberMade() throws Exception {
        signIn("bruno@exemplo.com");
        // Adds a message between ids 1 and 2 so the deletion must also remove messages that
        // involve Bruno.
        server.db.getAsJsonArray("mensagens").add(new Gson().toJsonTree(Map.of("RemetenteId", 1, "DestinatarioId", 2)));
        MeuPerfilActivity perfil = start(MeuPerfilActivity.class);
        click(perfil, R.id.bt_deletar);
        // The negative button cancels, so Bruno's record must still exist.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(member("bruno@exemplo.com"));

        click(perfil, R.id.bt_deletar);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming deletes the account and returns to login; signing in again with Bruno's
        // credentials must then get a 401.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(perfil, LoginActivity.class);
        assertNull(member("bruno@exemplo.com"));
        Usuario_API api = ServiceGenerator.retrofit().create(Usuario_API.class);
        assertEquals(401, api.Signin(new Usuario("1#bruno@exemplo.com", "senha123")).execute().code());
        // Everything Bruno made goes with the account: 12 posts and 12 points records remain, and
        // likes, friendships and messages end up empty.
        assertEquals(12, server.db.getAsJsonArray("publicacoes").size()); // Ana's
        for (String rest : new String[]{"curtidas", "amizades", "mensagens"}) {
            assertEquals(rest, 0, server.db.getAsJsonArray(rest).size());
        }
        assertEquals(12, server.db.getAsJsonArray("pontos").size());
    }

    @Test
    public void offlineProfilesSaySoAndStayOpen() throws Exception {
        signIn("bruno@exemplo.com");
        MeuPerfilActivity perfil = start(MeuPerfilActivity.class);
        await(() -> !shown(perfil, R.id.progress_bar));
        // The server is stopped only after the profile has loaded, so the failure comes from the
        // delete request itself, which must show a toast and keep the screen open.
        server.stop();
        click(perfil, R.id.bt_deletar);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Erro na requisição dos dados");
        assertFalse(perfil.isFinishing());

        // Another member's profile with the server down shows a different toast and hides its
        // progress bar; a new server is then started on port 8089.
        Intent intent = new Intent(context, UserProfileActivity.class).putExtra(UserProfileActivity.usuarioId, 1);
        UserProfileActivity profile = start(UserProfileActivity.class, intent);
        awaitToast("Erro na requisição!");
        assertFalse(shown(profile, R.id.progress_bar));
        server = apiserver.ApiServer.start(8089);
    }

    @Test
    public void aMemberWithoutAPictureShowsThePlaceholder() throws Exception {
        // Diego has no avatar, yet both his own profile and the view of his profile must show some
        // drawable.
        signIn("diego@exemplo.com");
        assertNotNull(((ImageView) start(MeuPerfilActivity.class).findViewById(R.id.iv_perfil)).getDrawable());
        assertNotNull(((ImageView) profile(4).findViewById(R.id.iv_perfil)).getDrawable());
    }

    @Test
    public void addingFriendsBothWaysMakesThemFriends() throws Exception {
        signIn("ana@exemplo.com");
        UserProfileActivity diego = profile(4);
        assertEquals("Diego Reis", diego.getTitle().toString());
        // Before the friendship exists, the popup menu has no item1.
        assertNull(menu(diego).getMenu().findItem(R.id.item1));
        click(diego, R.id.bt_addAmigo);
        // Right after the tap the request icon switches to ic_query_builder_black_36dp, before the
        // server's toast arrives.
        assertEquals(R.drawable.ic_query_builder_black_36dp,
                shadowOf(((android.widget.ImageView) diego.findViewById(R.id.ic_solicitacao)).getDrawable()).getCreatedFromResId());
        awaitToast("Solicitação de amizade enviada!");

        // Diego adding Ana back completes the request from both sides, so they become friends.
        signIn("diego@exemplo.com");
        click(profile(1), R.id.bt_addAmigo);
        awaitToast("Vocês agora são amigos!");

        // Fetches Ana through the API and passes the object in the usuarioS extra, so the profile
        // starts from that object.
        Usuario ana = ServiceGenerator.retrofit().create(Usuario_API.class).GetUserById(ServiceGenerator.getHeaders(context), 1).execute().body();
        UserProfileActivity amiga = start(UserProfileActivity.class,
                new Intent(context, UserProfileActivity.class).putExtra(UserProfileActivity.usuarioS, ana));
        // Once they are friends the add button is hidden, and item1 starts a contacts insert
        // intent filled with Ana's name, email and company.
        assertFalse(shown(amiga, R.id.bt_addAmigo));
        amiga.onMenuItemClick(menu(amiga).getMenu().findItem(R.id.item1));
        Intent contact = shadowOf(amiga).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Ana Souza", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("ana@exemplo.com", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("Acme", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
    }

    @Test
    public void reportIsRecorded() throws Exception {
        signIn("ana@exemplo.com");
        UserProfileActivity diego = profile(4);
        // item2 reports the member; the first record in denuncias must name UsuarioId 4.
        diego.onMenuItemClick(menu(diego).getMenu().findItem(R.id.item2));
        awaitToast(context.getString(R.string.user_report_message));
        assertEquals(4, server.db.getAsJsonArray("denuncias").get(0).getAsJsonObject().get("UsuarioId").getAsInt());
    }

    @Test
    public void chatSendsAndReloadsMessages() throws Exception {
        signIn("ana@exemplo.com");
        UserProfileActivity bruno = profile(2);
        click(bruno, R.id.bt_chat);
        ChatActivity chat = follow(bruno, ChatActivity.class);
        EditText mensagem = chat.findViewById(R.id.et_mensagem);
        ListView mensagens = chat.findViewById(R.id.lv_mensagens);
        // Each pair holds the text to send and the message count expected afterwards; the blank
        // one must not add a message, so the count stays at 1.
        String[][] sent = {{"Olá, Bruno!", "1"}, {"   ", "1"}, {"Vamos conversar?", "2"}};
        for (String[] texto : sent) {
            mensagem.setText(texto[0]);
            click(chat, R.id.bt_enviar);
            await(() -> mensagens.getCount() == Integer.parseInt(texto[1]));
        }
        assertEquals("Eu: Olá, Bruno!", mensagens.getItemAtPosition(0));

        // Reopening the chat with UsuarioId passed as a string reloads both messages from the
        // server, and the server must hold exactly 2.
        Intent again = new Intent(context, ChatActivity.class).putExtra("UsuarioId", "2");
        ListView reloaded = start(ChatActivity.class, again).findViewById(R.id.lv_mensagens);
        await(() -> reloaded.getCount() == 2);
        assertEquals("Eu: Vamos conversar?", reloaded.getItemAtPosition(1));
        assertEquals(2, server.db.getAsJsonArray("mensagens").size());
    }

    /**
     * findViewsWithText collects the views under root whose text contains the given string; the
     * first match is returned, or null when none is found.
     */
    private static android.view.View findText(android.view.View root, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }
}
