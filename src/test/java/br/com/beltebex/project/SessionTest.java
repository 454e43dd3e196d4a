/*
 * Checks the session store and API error parsing: a sign-in is kept until a member is stored, the
 * token and event still feed the request headers, a later sign-in drops the member, and logout
 * clears every read.
 */
package br.com.beltebex.project;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Map;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;
import br.com.beltebex.project.Utils.UsuarioUtils;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The session store and the API errors the screens rest on. */
public class SessionTest extends AppTest {

    @Test
    public void sessionIsReadUntilAMemberIsStoredAndANewSignInDropsTheOldMember() {
        // Gson reads the unquoted keys and single-quoted values leniently into the Token and Nome
        // fields.
        Authentication authentication = new Gson().fromJson("{Token:'t1', Nome:'Carla Dias'}", Authentication.class);
        UsuarioUtils.setUsuarioAutenticado(context, authentication);
        assertSame(authentication, Authentication.TokenAuthenticated);
        assertEquals("Carla Dias", Authentication.getAuthenticated(context).Nome);

        Usuario ana = new Usuario("1#ana@exemplo.com", null);
        ana.Nome = "Ana Souza";
        // From here the session read gives the stored member, yet the Authorization header still
        // carries the sign-in token t1.
        Authentication.setAuthenticated(context, ana);
        assertEquals("Ana Souza", Authentication.getAuthenticated(context).Nome);
        assertEquals("Bearer t1", ServiceGenerator.getHeaders(context).get("Authorization"));
        assertEquals("1", ServiceGenerator.getHeaders(context).get("Evento"));

        // A second sign-in must replace the stored member, so the read gives Bruno Lima, not Ana
        // Souza.
        UsuarioUtils.setUsuarioAutenticado(context, new Gson().fromJson("{Token:'t2', Nome:'Bruno Lima'}", Authentication.class));
        assertEquals("Bruno Lima", Authentication.getAuthenticated(context).Nome);
    }

    @Test
    public void callsWithoutASessionAreRefusedWithTheServersMessage() throws Exception {
        Map<String, String> headers = ServiceGenerator.getHeaders(context);
        assertFalse(headers.containsKey("Authorization"));
        // With no bearer token the server is expected to answer 401, and parseError is expected to
        // hand back the server's own message.
        Response<Usuario> response = ServiceGenerator.retrofit().create(Usuario_API.class).GetUserAuthenticated(headers).execute();
        assertEquals(401, response.code());
        assertEquals("Sessão expirada. Entre novamente.", ErrorUtils.parseError(response).getError());
    }

    @Test
    public void anUnreadableErrorBodyGivesTheConnectionMessage() {
        // An HTML 502 body is not a JSON error body, so parseError is expected to fall back to the
        // fixed connection message.
        Response<Usuario> response = Response.error(502, ResponseBody.create(MediaType.parse("text/html"), "<html>Bad gateway</html>"));
        assertEquals("Não foi possivel conectar-se ao servidor", ErrorUtils.parseError(response).getError());
    }

    @Test
    public void logoutForgetsTheSession() throws Exception {
        signIn("ana@exemplo.com");
        UsuarioUtils.Logout(context);
        // Logout must clear the cached token, the stored session and the member read alike.
        assertNull(Authentication.TokenAuthenticated);
        assertNull(Authentication.getAuthenticated(context));
        assertNull(UsuarioUtils.getUsuarioAutenticado(context));
    }
}
