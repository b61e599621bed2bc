package co.valmera.app.data.model.videostore.storetabs;

import java.io.Serializable;

/** A tab of the course store: its title and the category of the courses it lists. */
public class TabModel implements Serializable {

    /**
     * No setters: nothing here writes the fields, so both stay null when built in code.
     */
    private String tabName;
    private String tabCategory;

    public String getTabName() {
        return tabName;
    }

    public String getTabCategory() {
        return tabCategory;
    }
}
