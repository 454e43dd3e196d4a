package br.com.beltebex.project.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.com.beltebex.project.Classes.Poll;
import br.com.beltebex.project.Interface.AdapterOnClickListener;

/**
 * The titles of an extra list; a tap goes to the listener with the item's position.
 */
public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.ViewHolder> {
    public List<Poll> mList;
    private final Context mContext;
    private AdapterOnClickListener mAdapterOnClickListener;

    public PollsAdapter(Context context, List<Poll> list) {
        mContext = context;
        mList = list;
    }

    public void setmAdapterOnClickListener(AdapterOnClickListener listener) {
        mAdapterOnClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.titulo.setText(mList.get(position).Titulo);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapterOnClickListener != null) {
                    mAdapterOnClickListener.onAdapterOnClickListener(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titulo;

        ViewHolder(View itemView) {
            super(itemView);
            titulo = (TextView) itemView;
        }
    }
}
