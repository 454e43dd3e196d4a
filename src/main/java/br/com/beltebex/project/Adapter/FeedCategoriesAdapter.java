package br.com.beltebex.project.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.com.beltebex.project.Interface.FeedAdapterListeners;
import br.com.beltebex.project.POJO.FeedCategory;

/**
 * The feed's category row; a tap goes to the listener with the position and the category's id.
 */
public class FeedCategoriesAdapter extends RecyclerView.Adapter<FeedCategoriesAdapter.ViewHolder> {
    private final List<FeedCategory> mList;
    private final Context mContext;
    private FeedAdapterListeners mAdapterOnClickListener;

    public FeedCategoriesAdapter(Context context, List<FeedCategory> list) {
        mContext = context;
        mList = list;
    }

    public void setmAdapterOnClickListener(FeedAdapterListeners listener) {
        mAdapterOnClickListener = listener;
    }

    public FeedCategory getItem(int position) {
        return position >= 0 && position < mList.size() ? mList.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.nome.setText(mList.get(position).Nome);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (mAdapterOnClickListener != null && getItem(pos) != null) {
                    mAdapterOnClickListener.onAdapterOnClickListener(v, pos, getItem(pos).Id);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nome;

        ViewHolder(View itemView) {
            super(itemView);
            nome = (TextView) itemView;
        }
    }
}
