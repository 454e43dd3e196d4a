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
 * The points statement: each entry with its points and its category's name. Showing the last
 * entry tells the listener the bottom was reached.
 */
public class PointsExtractAdapter extends RecyclerView.Adapter<PointsExtractAdapter.ViewHolder> {
    private final Context mContext;
    private final List<PointsExtract> mList;
    private final List<PointCategory> mCategories;
    private OnBottomReachedListener mOnBottomReachedListener;

    public PointsExtractAdapter(Context context, List<PointsExtract> list, MyPoints myPoints, List<PointCategory> categories) {
        mContext = context;
        mList = list;
        mCategories = categories;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        mOnBottomReachedListener = listener;
    }

    public void addList(List<PointsExtract> list) {
        int start = mList.size();
        mList.addAll(list);
        notifyItemRangeInserted(start, list.size());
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PointsExtract extract = mList.get(position);
        holder.descricao.setText(extract.Pontos + " pontos - " + extract.Descricao);
        holder.categoria.setText(getCategoria(extract.CategoriaId));

        if (position == mList.size() - 1 && mOnBottomReachedListener != null) {
            mOnBottomReachedListener.onBottomScrollView();
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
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
