package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.POJO.Authentication;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ErrorUtils;
import br.com.beltebex.project.Utils.ServiceGenerator;
import br.com.beltebex.project.Utils.UsuarioUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates an account with an e-mail and a password, then opens the profile completion.
 */
public class RegisterActivity extends AppCompatActivity {
    private EditText et_email;
    private EditText et_senha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        et_email = findViewById(R.id.et_email);
        et_senha = findViewById(R.id.et_senha);

        findViewById(R.id.bt_cadastrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cadastrar();
            }
        });

        findViewById(R.id.bt_logar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });
    }

    private void Cadastrar() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        Usuario usuario = new Usuario(ServiceGenerator.EVENTO + "#" + et_email.getText().toString(), et_senha.getText().toString());

        ServiceGenerator.retrofit(Usuario.class).create(Usuario_API.class).Register(usuario).enqueue(new Callback<Authentication>() {
            @Override
            public void onResponse(Call<Authentication> call, Response<Authentication> response) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    UsuarioUtils.setUsuarioAutenticado(getApplicationContext(), response.body());
                    startActivity(new Intent(RegisterActivity.this, CompletarPerfilActivity.class));
                    finish();
                } else {
                    ErrorUtils.parseError(response).ShowErrors(RegisterActivity.this);
                }
            }

            @Override
            public void onFailure(Call<Authentication> call, Throwable t) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Não foi possivel conectar-se ao servidor", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
