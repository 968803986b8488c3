package oracle.adfmf.javax.faces.model;

/**
 * Stand-in for the mobile framework's select item: one choice of a choice list on a page.
 */
public class SelectItem {
    private final Object value;
    private final String label;
    private final String description;

    public SelectItem(Object value, String label, String description) {
        this.value = value;
        this.label = label;
        this.description = description;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
