package br.com.beltebex.project.API;

import java.util.Map;

import br.com.beltebex.project.Classes.Evento;
import br.com.beltebex.project.POJO.allow_register;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;

public interface Evento_API {
    @GET("evento/{id}/allow_register")
    Call<allow_register> getAllowToRegister(@Path("id") int evento);

    @GET("evento")
    Call<Evento> GetEvento(@HeaderMap Map<String, String> headers);
}
