package br.com.beltebex.project.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.com.beltebex.project.Classes.MyPoints;
import br.com.beltebex.project.Interface.OnBottomReachedListener;
import br.com.beltebex.project.POJO.PointCategory;
import br.com.beltebex.project.POJO.PointsExtract;

/**
 * The points statement: a first row with the total it is handed, then each entry with its points
 * and its category's name. Showing the last entry tells the listener the bottom was reached.
 */
public class PointsExtractAdapter extends RecyclerView.Adapter<PointsExtractAdapter.ViewHolder> {
    private static final int TOTAL = 1;
    private final Context mContext;
    private final List<PointsExtract> mList;
    private final List<PointCategory> mCategories;
    private final MyPoints mMyPoints;
    private OnBottomReachedListener mOnBottomReachedListener;

    public PointsExtractAdapter(Context context, List<PointsExtract> list, MyPoints myPoints, List<PointCategory> categories) {
        mContext = context;
        mList = list;
        mCategories = categories;
        mMyPoints = myPoints;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        mOnBottomReachedListener = listener;
    }

    public void addList(List<PointsExtract> list) {
        int start = mList.size();
        mList.addAll(list);
        notifyItemRangeInserted(start + 1, list.size());
    }

    private String getCategoria(int id) {
        if (mCategories != null) {
            for (PointCategory category : mCategories) {
                if (category.Id == id) return category.Nome;
            }
        }
        return "";
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TOTAL : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TOTAL ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2;
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            holder.descricao.setText("Total: " + mMyPoints.Total + " pontos");
            return;
        }
        PointsExtract extract = mList.get(position - 1);
        holder.descricao.setText(extract.Pontos + " pontos - " + extract.Descricao);
        holder.categoria.setText(getCategoria(extract.CategoriaId));

        if (position == mList.size() && mOnBottomReachedListener != null) {
            mOnBottomReachedListener.onBottomScrollView();
        }
    }

    @Override
    public int getItemCount() {
        return mList.size() + 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView descricao, categoria;

        ViewHolder(View itemView) {
            super(itemView);
            descricao = itemView.findViewById(android.R.id.text1);
            categoria = itemView.findViewById(android.R.id.text2);
        }
    }
}
