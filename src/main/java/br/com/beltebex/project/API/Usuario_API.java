package br.com.beltebex.project.API;

import java.util.List;
import java.util.Map;

import br.com.beltebex.project.Classes.Mensagem;
import br.com.beltebex.project.Classes.MyPoints;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.POJO.Denuncia;
import br.com.beltebex.project.POJO.PointCategory;
import br.com.beltebex.project.POJO.QrcodeMob;
import br.com.beltebex.project.POJO.Team;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Usuario_API {
    //region Sessão
    @POST("login")
    Call<Authentication> Signin(@Body Usuario usuario);

    @POST("login/facebook")
    Call<Authentication> FacebookAuthentication(@Query("access_token") String token, @Query("evento") int evento);

    @POST("usuario")
    Call<Authentication> Register(@Body Usuario usuario);

    @POST("senha")
    Call<Void> EsqueciSenha(@Query("email") String email, @Query("evento") int evento);

    @POST("logout")
    Call<Void> Logout(@HeaderMap Map<String, String> headers);
    //endregion

    //region Perfil
    @GET("usuario")
    Call<Usuario> GetUserAuthenticated(@HeaderMap Map<String, String> headers);

    @GET("usuario/external")
    Call<Usuario> GetUserByExternalAPI(@HeaderMap Map<String, String> headers);

    @GET("usuario/{id}")
    Call<Usuario> GetUserById(@HeaderMap Map<String, String> headers, @Path("id") int id);

    @PUT("usuario")
    Call<Usuario> RegisterComplete(@HeaderMap Map<String, String> headers, @Body Usuario usuario);

    @PUT("usuario/firebase")
    Call<Usuario> updateFirebaseId(@HeaderMap Map<String, String> headers, @Body Usuario usuario);

    @DELETE("usuario")
    Call<Usuario> DeleteUserAccount(@HeaderMap Map<String, String> headers);

    @GET("dropbox/{id}")
    Call<List<Team>> fetchDynamicDropbox(@HeaderMap Map<String, String> headers, @Path("id") int dropboxId);

    @GET("dropbox/{id}/{parent}")
    Call<List<Team>> fetchDynamicDropbox(@HeaderMap Map<String, String> headers, @Path("id") int dropboxId, @Path("parent") int parentId);

    @GET("estados")
    Call<List<Team>> getStates(@HeaderMap Map<String, String> headers);

    @GET("estados/{id}/cidades")
    Call<List<Team>> getCities(@HeaderMap Map<String, String> headers, @Path("id") String stateId);
    //endregion

    //region Pontos e QR Code
    @GET("pontos")
    Call<MyPoints> getMyPoints(@HeaderMap Map<String, String> headers, @Query("page") int page);

    @GET("pontos/categorias")
    Call<List<PointCategory>> getMyPointsCategories(@HeaderMap Map<String, String> headers);

    @GET("qrcode")
    Call<QrcodeMob> GetQrMob(@HeaderMap Map<String, String> headers);
    //endregion

    //region Outros membros
    @POST("usuario/{id}/amizade")
    Call<Usuario> SolicitarAmizade(@HeaderMap Map<String, String> headers, @Path("id") int id);

    @POST("denuncia")
    Call<Denuncia> reportUser(@HeaderMap Map<String, String> headers, @Body Denuncia denuncia);

    @GET("chat/{id}")
    Call<List<Mensagem>> GetMensagens(@HeaderMap Map<String, String> headers, @Path("id") String usuarioId);

    @POST("chat/{id}")
    Call<Mensagem> EnviarMensagem(@HeaderMap Map<String, String> headers, @Path("id") String usuarioId, @Body Mensagem mensagem);
    //endregion
}
