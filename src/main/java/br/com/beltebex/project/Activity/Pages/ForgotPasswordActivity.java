package br.com.beltebex.project.Activity.Pages;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server to send a password reset to an e-mail.
 */
public class ForgotPasswordActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_forgot_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final EditText et_email = findViewById(R.id.et_email);
        findViewById(R.id.bt_enviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                ServiceGenerator.retrofit().create(Usuario_API.class)
                        .EsqueciSenha(et_email.getText().toString(), ServiceGenerator.EVENTO)
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                if (response.isSuccessful()) {
                                    Toast.makeText(ForgotPasswordActivity.this, "Enviamos as instruções para o seu e-mail.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ForgotPasswordActivity.this, ErrorUtils.parseError(response).getError(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                Toast.makeText(ForgotPasswordActivity.this, "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }
}
