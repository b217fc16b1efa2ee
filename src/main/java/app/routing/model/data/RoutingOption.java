package app.routing.model.data;

/**
 * A routing type as offered in the type list, with its resources: title, icons, colour, and the
 * arrays of its options (titles, defaults) and whether they are checkboxes or radio buttons.
 */
public class RoutingOption {

    private final RoutingHelper.RoutingType type;
    private final int titleRes;
    private final int iconRes;
    private final int itemIconRes;
    private final int colorRes;
    private final int optionsRes;
    private final int defaultsRes;
    private final int multiSelectRes;

    public RoutingOption(RoutingHelper.RoutingType type, int titleRes, int iconRes, int itemIconRes, int colorRes,
                         int optionsRes, int defaultsRes, int multiSelectRes) {
        this.type = type;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.itemIconRes = itemIconRes;
        this.colorRes = colorRes;
        this.optionsRes = optionsRes;
        this.defaultsRes = defaultsRes;
        this.multiSelectRes = multiSelectRes;
    }

    public RoutingHelper.RoutingType getType() {
        return type;
    }

    /** String resource of the type's name. */
    public int getTitleRes() {
        return titleRes;
    }

    /** Drawable of the routing type button. */
    public int getIconRes() {
        return iconRes;
    }

    /** Drawable of the type's row in the type list. */
    public int getItemIconRes() {
        return itemIconRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    /** String array of the option titles (also their preference keys). */
    public int getOptionsRes() {
        return optionsRes;
    }

    /** Array of the options' default states (booleans). */
    public int getDefaultsRes() {
        return defaultsRes;
    }

    /** Bool resource: true for checkboxes, false for radio buttons (one option at a time). */
    public int getMultiSelectRes() {
        return multiSelectRes;
    }
}
