/*
 * Shows a list of Team options in a Spinner as text rows holding each option's name. getItemId
 * reports the Team's own id, not the row position, so the id a selection listener receives is the
 * chosen option's id.
 */
package br.com.beltebex.project.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import br.com.beltebex.project.POJO.Team;

/**
 * The names of a list of options, for a Spinner.
 */
public class TeamSpinnerAdapter extends BaseAdapter {
    private final List<Team> mList;
    private final Context mContext;

    public TeamSpinnerAdapter(List<Team> list, Context context) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Team getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row handed back by the Spinner is reused; only a null one inflates the platform
        // dropdown row, whose root is the TextView the cast below relies on.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) convertView).setText(mList.get(position).name);
        return convertView;
    }
}
