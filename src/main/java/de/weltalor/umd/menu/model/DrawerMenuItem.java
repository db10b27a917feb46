/*
 * Holds one drawer row, filled only through MenuItemBuilder. The builder writes straight into a
 * single item, and build returns that same object, so a setter called after build still changes
 * the built item. The three icon ids start at -1, which MenuAdapter treats as no icon, and rows
 * start enabled.
 */
package de.weltalor.umd.menu.model;

import de.weltalor.umd.vo.UserAccountDataVO;

/**
 * A row of the main screen's drawer: a section header, an entry, a single section or an account.
 */
public class DrawerMenuItem {

    /**
     * The kinds of rows; each has a layout of its own.
     */
    public enum MenuItemType {
        /**
         * A header row, which the adapter never enables.
         */
        SECTION,
        ENTRY,
        SINGLE_SECTION
    }

    private String title;

    private String subtitle;

    private MenuItemType type;

    /**
     * Set only for account rows; its status picks which of the three icons the adapter shows.
     */
    private UserAccountDataVO userAccount;

    /**
     * The layout resource inflated for this row; rows of the same type must share it, because
     * views are recycled by type.
     */
    private int layoutId;

    /**
     * The icon for rows without an account and for active accounts; -1 shows no icon.
     */
    private int iconId = -1;

    /**
     * The icon for an account whose status is NOT_VALID_YET.
     */
    private int inRegistrationIconId = -1;

    /**
     * The icon for an account of any status other than ACTIVE and NOT_VALID_YET.
     */
    private int inactiveIconId = -1;

    /**
     * False keeps a row visible but not clickable.
     */
    private boolean enabled = true;

    private DrawerMenuItem() {
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public MenuItemType getType() {
        return type;
    }

    /**
     * @return the account of an account row, null for the other rows.
     */
    public UserAccountDataVO getUserAccount() {
        return userAccount;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getInRegistrationIconId() {
        return inRegistrationIconId;
    }

    public int getInactiveIconId() {
        return inactiveIconId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static class MenuItemBuilder {

        private final DrawerMenuItem item = new DrawerMenuItem();

        public MenuItemBuilder setTitle(String title) {
            item.title = title;
            return this;
        }

        public MenuItemBuilder setSubtitle(String subtitle) {
            item.subtitle = subtitle;
            return this;
        }

        public MenuItemBuilder setType(MenuItemType type) {
            item.type = type;
            return this;
        }

        public MenuItemBuilder setUserAccount(UserAccountDataVO userAccount) {
            item.userAccount = userAccount;
            return this;
        }

        public MenuItemBuilder setLayoutId(int layoutId) {
            item.layoutId = layoutId;
            return this;
        }

        public MenuItemBuilder setIconId(int iconId) {
            item.iconId = iconId;
            return this;
        }

        public MenuItemBuilder setInRegistrationIconId(int iconId) {
            item.inRegistrationIconId = iconId;
            return this;
        }

        public MenuItemBuilder setInactiveIconId(int iconId) {
            item.inactiveIconId = iconId;
            return this;
        }

        public MenuItemBuilder setEnabled(boolean enabled) {
            item.enabled = enabled;
            return this;
        }

        public DrawerMenuItem build() {
            return item;
        }
    }
}
