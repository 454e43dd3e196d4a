package br.com.beltebex.project.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.POJO.Team;
import br.com.beltebex.project.R;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API clients. The address is the string resource api_url; callbacks are delivered on
 * the main thread.
 */
public class ServiceGenerator {
    /** The event this app serves. */
    public static final int EVENTO = 1;

    public static final Team male = new Team(1, "Masculino");
    public static final Team female = new Team(2, "Feminino");

    private static String baseUrl;

    public static void init(Context context) {
        baseUrl = context.getString(R.string.api_url);
    }

    public static Retrofit retrofit() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build();
    }

    /**
     * @param type the model the client is made for; every model shares one converter
     */
    public static Retrofit retrofit(Class<?> type) {
        return retrofit();
    }

    /**
     * The session token stored at sign-in and the event it belongs to.
     */
    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        Authentication authentication = UsuarioUtils.getUsuarioAutenticado(context);
        if (authentication != null && authentication.Token != null) {
            headers.put("Authorization", "Bearer " + authentication.Token);
        }
        headers.put("Evento", String.valueOf(EVENTO));
        return headers;
    }
}
