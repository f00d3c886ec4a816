/*
 * Feeds a BaseMenu's visible items, in order, into a list as rows inflated from base_menu_item,
 * showing each item's text, icon and enabled state. The item id doubles as the row id, which the
 * popup uses to find the clicked item.
 */
package sk.sysara.matej.bible.base.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import sk.sysara.matej.bible.R;

class BaseMenuAdapter extends BaseAdapter {
    private Context context;
    private BaseMenu menu;

    BaseMenuAdapter(Context context, BaseMenu menu) {
        this.context = context;
        this.menu = menu;
    }

    @Override
    public int getCount() {
        return menu.size();
    }

    @Override
    public BaseMenu.Item getItem(int position) {
        return menu.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; otherwise the old row is
        // refilled, so every field below must be set on every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.base_menu_item, parent, false);
        }

        BaseMenu.Item item = getItem(position);

        TextView textView = (TextView) convertView.findViewById(R.id.text);

        if (item.getTextRes() != 0) {
            textView.setText(item.getTextRes());
        } else if (item.getText() != null) {
            textView.setText(item.getText());
        } else {
            // Clears text left over from a recycled row.
            textView.setText(null);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);

        if (item.getIcon() != 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(item.getIcon());
            // Disabled icons are drawn at 108 of 255 alpha, about 42 percent.
            imageView.setAlpha(item.isEnabled() ? 255 : 108);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
            imageView.setVisibility(View.INVISIBLE);
        }

        // Set on every call, like the fields above, so a recycled row does not keep another item's
        // state.
        convertView.setEnabled(item.isEnabled());

        return convertView;
    }
}
