package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.UsuarioUtils;

/**
 * Base of the screens under the app's menu: their layout in the app's frame, with the shared
 * progress bar. mEndPoint is the endpoint the screen was started with.
 */
public class AppBaseActivity extends AppCompatActivity {
    public static final String END_POINT = "endPoint";

    protected String mEndPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEndPoint = getIntent().getStringExtra(END_POINT);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_app_base);
        ViewGroup frame = findViewById(R.id.content_frame);
        LayoutInflater.from(this).inflate(layoutResID, frame, true);
    }

    public void ShowProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    public void HiddenProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_feed:
                intent = new Intent(this, FeedActivity.class);
                break;
            case R.id.menu_meu_perfil:
                intent = new Intent(this, MeuPerfilActivity.class);
                break;
            case R.id.menu_qrcode:
                intent = new Intent(this, MeuQRCodeActivity.class);
                break;
            case R.id.menu_pontos:
                intent = new Intent(this, MyPointsActivity.class);
                break;
            case R.id.menu_mapa:
                intent = new Intent(this, MapaActivity.class);
                break;
            case R.id.menu_enquetes:
                intent = new Intent(this, ExtraMenuActivity.class).putExtra(END_POINT, "enquetes");
                break;
            case R.id.menu_sair:
                UsuarioUtils.Logout(this);
                intent = new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
