/*
 * Binds each DrawerItem to a drawer_list_item row, setting the image from the item's icon resource
 * id and the text from its title.
 */
package fennelin.applockpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fennelin.applockpro.R;

/**
 * The drawer's rows, each with its icon and title.
 */
public class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {

    public DrawerItemAdapter(Context context, ArrayList<DrawerItem> items) {
        super(context, R.layout.drawer_list_item, items);
    }

    /**
     * Overriding getView means ArrayAdapter's own text binding is not used; this method does all
     * of it.
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused, and only its icon and title are replaced.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
        }
        DrawerItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.getIcon());
        ((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
        return row;
    }
}
