package br.com.beltebex.project.Activity.Pages;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import br.com.beltebex.project.Classes.Publicacao;
import br.com.beltebex.project.POJO.FeedCategory;
import br.com.beltebex.project.R;
import br.com.beltebex.project.TabFragment.Perfil_tab_feed;

/**
 * The posts of the category in the "feedCategory" extra, under its name.
 */
public class FeedCategoryActivity extends BaseActivity {
    private Perfil_tab_feed fragment;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_feed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FeedCategory feedCategory = (FeedCategory) getIntent().getSerializableExtra("feedCategory");
        setActionBarTitle(feedCategory.Nome);

        fragment = Perfil_tab_feed.newInstance(new ArrayList<Publicacao>(), false, true);
        fragment.categoria = feedCategory.Id;
        getSupportFragmentManager().beginTransaction().replace(R.id.rv_feed, fragment).commitNow();
        fragment.RefreshTimeline();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999 && data != null) {
            fragment.atualizaLista(data.getBooleanExtra("like", false));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
