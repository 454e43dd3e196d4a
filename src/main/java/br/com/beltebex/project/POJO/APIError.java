package br.com.beltebex.project.POJO;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

/**
 * The error body the API answers with: a message and, for validation, every error found.
 */
public class APIError {
    private String message;
    private List<String> errors;

    public APIError(String message) {
        this.message = message;
    }

    public String getError() {
        return message;
    }

    public void ShowErrors(Context context) {
        String text = errors == null || errors.isEmpty() ? message : TextUtils.join("\n", errors);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
