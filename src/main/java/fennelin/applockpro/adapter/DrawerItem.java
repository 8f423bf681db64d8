package fennelin.applockpro.adapter;

/**
 * One row of the main screen's drawer: its title and icon.
 */
public class DrawerItem {
    private final String title;
    private final int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
