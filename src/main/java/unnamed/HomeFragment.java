/*
 * Behaves exactly like ListFragment; create ignores its key.
 */
package unnamed;

/**
 * The home mode's page: the same file list as ListFragment.
 */
public class HomeFragment extends ListFragment {

    public static HomeFragment create(String key) {
        return new HomeFragment();
    }
}
