/*
 * Turns an API error response into an APIError and falls back to a fixed connection message when
 * the body can't be read or carries no message.
 */
package br.com.beltebex.project.Utils;

import com.google.gson.Gson;

import br.com.beltebex.project.POJO.APIError;
import retrofit2.Response;

public class ErrorUtils {
    /**
     * Reads the error body the API answered with.
     */
    public static APIError parseError(Response<?> response) {
        try {
            // errorBody() is null on a success status, so the exception that follows is caught and
            // the fallback is returned.
            APIError error = new Gson().fromJson(response.errorBody().string(), APIError.class);
            if (error != null && error.getError() != null) {
                return error;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new APIError("Não foi possivel conectar-se ao servidor");
    }
}
