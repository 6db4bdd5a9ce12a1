package minevo.informatica.rankit.util;

/**
 * Interface for creating a custom Adapter to add more fields than the default ones.
 */
public interface CustomAdapter {
    Object getItem(int position);
    void fillList();
}
