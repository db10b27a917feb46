/*
 * Fills the drawer's list rows from DrawerMenuItem objects, inflating each item's own layout and
 * using its MenuItemType ordinal as the view type, so a recycled view only goes to a row of the
 * same kind.
 */
package de.weltalor.umd.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.common.AccountStatus;
import de.weltalor.umd.menu.model.DrawerMenuItem;
import de.weltalor.umd.vo.UserAccountDataVO;

/**
 * Shows the drawer's rows, each in the layout of its item; an account row's icon tells the
 * account's state.
 */
public class MenuAdapter extends ArrayAdapter<DrawerMenuItem> {

    public MenuAdapter(Context context, int resource, DrawerMenuItem[] items) {
        super(context, resource, items);
    }

    @Override
    public int getViewTypeCount() {
        return DrawerMenuItem.MenuItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public boolean isEnabled(int position) {
        DrawerMenuItem item = getItem(position);
        // Section headers are never clickable, whatever their own enabled flag says.
        return item.isEnabled() && item.getType() != DrawerMenuItem.MenuItemType.SECTION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerMenuItem item = getItem(position);
        // A recycled view is reused as it is, so it fits only if all items of one MenuItemType
        // share one layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(item.getLayoutId(), parent, false);
        ((TextView) view.findViewById(R.id.menu_item_title)).setText(item.getTitle());
        TextView subtitle = (TextView) view.findViewById(R.id.menu_item_subtitle);
        if (subtitle != null) {
            subtitle.setText(item.getSubtitle());
        }
        ImageView icon = (ImageView) view.findViewById(R.id.menu_item_icon);
        int iconId = getIconId(item);
        // -1 means no icon is set; the view then keeps whatever image its layout or its recycled
        // row had.
        if (icon != null && iconId != -1) {
            icon.setImageResource(iconId);
        }
        view.setEnabled(isEnabled(position));
        return view;
    }

    private static int getIconId(DrawerMenuItem item) {
        UserAccountDataVO account = item.getUserAccount();
        // Rows without an account and active accounts use the normal icon; NOT_VALID_YET uses the
        // registration icon, and every other status uses the inactive icon.
        if (account == null || account.getStatus() == AccountStatus.ACTIVE) {
            return item.getIconId();
        }
        return account.getStatus() == AccountStatus.NOT_VALID_YET ? item.getInRegistrationIconId()
                : item.getInactiveIconId();
    }
}
