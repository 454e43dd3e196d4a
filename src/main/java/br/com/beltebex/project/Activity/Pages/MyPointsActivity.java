/*
 * Shows the user's points statement as a paged list. Point categories are fetched first, and the
 * first page of points is fetched after that whatever the category outcome. If the category
 * request fails, `pointCategories` stays null. Page 1 builds the RecyclerView and its adapter, and
 * later pages are appended through the adapter. The adapter reports reaching the bottom through
 * onBottomScrollView, which moves on to the next page.
 */
package br.com.beltebex.project.Activity.Pages;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.beltebex.project.API.Usuario_API;
import br.com.beltebex.project.Adapter.PointsExtractAdapter;
import br.com.beltebex.project.Classes.MyPoints;
import br.com.beltebex.project.Classes.Usuario;
import br.com.beltebex.project.Interface.OnBottomReachedListener;
import br.com.beltebex.project.POJO.PointCategory;
import br.com.beltebex.project.POJO.PointsExtract;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ServiceGenerator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyPointsActivity extends AppBaseActivity implements OnBottomReachedListener
{
    LinearLayout emptyMessage;
    RecyclerView mRecycler;
    PointsExtractAdapter mAdapter;
    List<PointsExtract> mList;
    public List<PointCategory> pointCategories;
    /**
     * One-based page index sent to the points request; raised by nextPage and never lowered.
     */
    int page = 1;

    //region initComponents
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_my_points);
        constructor();
        fetchCategories(); // chama a função para carregar a lista na tela
    }

    void constructor() {
        emptyMessage = findViewById(R.id.ll_empty_list_message); // mensagem de lista vazia
    }
    //endregion

    //carregar dados na página
    void fillData(MyPoints Data)
    {
        // A null body, as from an empty response, changes nothing on screen.
        if (Data != null)
        {
            // The first page creates the adapter; later pages need that adapter to exist already.
            if (page == 1) {
                mList = Data.PointsExtracts;
                createRecyclerView(Data);
            }
            else {
                // mList then holds only the latest page, while the adapter receives the new
                // entries through addList.
                mList = Data.PointsExtracts;
                mAdapter.addList(Data.PointsExtracts);

            }
        }
    }

    //metodo para carregar a lista
    void fetchMyPoints(boolean animate)
    {
        // Only the first load shows the spinner; pages fetched on scroll pass false.
        if (animate)
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        final Call<MyPoints> GetMyPoints = ServiceGenerator.retrofit().create(Usuario_API.class).getMyPoints(ServiceGenerator.getHeaders(this), page);
        GetMyPoints.enqueue(new Callback<MyPoints>()
        {
            @Override
            public void onResponse(Call<MyPoints> call, Response<MyPoints> response)
            {
                if (response.isSuccessful())
                    fillData(response.body());

                // The spinner is hidden whether or not the response succeeded; a failed page shows
                // no message.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<MyPoints> call, Throwable t)
            {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

        });
    }
    void fetchCategories()
    {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        final Call<List<PointCategory>> GetMyPointsCategories = ServiceGenerator.retrofit(Usuario.class).create(Usuario_API.class).getMyPointsCategories(ServiceGenerator.getHeaders(this));
        GetMyPointsCategories.enqueue(new Callback<List<PointCategory>>()
        {
            @Override
            public void onResponse(Call<List<PointCategory>> call, Response<List<PointCategory>> response)
            {
                // Each of the three outcomes goes on to fetch the points, but pointCategories is
                // set only on success.
                if (response.isSuccessful())
                {
                    pointCategories = response.body();
                    fetchMyPoints(true);
                }
                else
                {
                    fetchMyPoints(true);
                }
            }
            @Override
            public void onFailure(Call<List<PointCategory>> call, Throwable t)
            {
                fetchMyPoints(true);
            }

        });
    }
    //region CRIA A RECYCLERVIEW DA PAGINA
    void createRecyclerView(MyPoints data)
    {
        // mostra a div de lista vazia
        if (mList.isEmpty()) {
            // An empty first page shows the empty-list message instead of making the list visible;
            // the adapter is still created below.
            emptyMessage.setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.rv_points_extract).setVisibility(View.VISIBLE);
        }

        mRecycler = findViewById(R.id.rv_points_extract);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(mLayoutManager);
        // The adapter receives the first page, the whole response and the categories, which may be
        // null.
        mAdapter = new PointsExtractAdapter(this,mList, data, pointCategories);
        mAdapter.setOnBottomReachedListener(this);
        mRecycler.setAdapter(mAdapter);
    }
    //endregion


    void nextPage() {
        // The page is not lowered when a request fails or returns nothing, so the next bottom
        // event asks for the page after it.
        page += 1;
        fetchMyPoints(false);
    }

    //region METODOS DE INTERFACE
    @Override
    public void onBottomScrollView() {
        // Called by the adapter when the list reaches its last item.
        nextPage();
    }
    //endregion

}
