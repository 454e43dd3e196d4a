package br.com.beltebex.project.API;

import java.util.List;
import java.util.Map;

import br.com.beltebex.project.POJO.FeedCategory;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;

public interface Feed_Category_API {
    @GET("categorias")
    Call<List<FeedCategory>> fetchFeedCategories(@HeaderMap Map<String, String> headers);
}
