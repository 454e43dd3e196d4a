package br.com.beltebex.project.API;

import java.util.List;
import java.util.Map;

import br.com.beltebex.project.Classes.Poll;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

public interface Poll_API {
    /**
     * @param endPoint the list's address, relative to the API's
     */
    @GET
    Call<List<Poll>> getAll(@HeaderMap Map<String, String> headers, @Url String endPoint);
}
