package br.com.beltebex.project.API;

import java.util.List;
import java.util.Map;

import br.com.beltebex.project.Classes.Publicacao;
import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Publicacao_API {
    @GET("publicacoes")
    Call<List<Publicacao>> GetPosts(@HeaderMap Map<String, String> headers, @Query("page") int page);

    @GET("publicacoes")
    Call<List<Publicacao>> GetUserPosts(@HeaderMap Map<String, String> headers, @Query("page") int page, @Query("usuario") int usuarioId);

    @GET("publicacoes")
    Call<List<Publicacao>> GetCategoryPosts(@HeaderMap Map<String, String> headers, @Query("page") int page, @Query("categoria") int categoriaId);

    @POST("publicacoes/{id}/curtida")
    Call<Publicacao> Curtir(@HeaderMap Map<String, String> headers, @Path("id") int id);

    @DELETE("publicacoes/{id}/curtida")
    Call<Publicacao> Descurtir(@HeaderMap Map<String, String> headers, @Path("id") int id);
}
