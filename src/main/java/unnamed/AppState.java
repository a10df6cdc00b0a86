/*
 * Static fields that the screens read and write directly, with no guard or reset here:
 * ListFragment fills a path and its name view on each row tap and recomputes selected from both
 * name texts. The view fields must be set before any row is tapped, since ListFragment
 * dereferences them.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The selection and merge state shared by SelectMusic and its list pages.
 */
public class AppState {

    public static String rootFolder = "AudioFiles";

    public static boolean merging;
    /**
     * True only while both name views hold text; every list tap recomputes it.
     */
    public static boolean selected;
    // Only the end of a merge, finished or cancelled, sets it again, and the merge button needs it.
    public static boolean mergeEnabled = true;
    public static boolean needsRefresh;

    public static ProgressBar progressBar;
    public static Button mergeButton;
    public static Button swapButton;
    public static ImageView clearFirstView;
    public static ImageView clearSecondView;
    public static TextView firstNameText;
    public static TextView secondNameText;
    public static LinearLayout selectionLayout;

    /**
     * Stays empty until a tap fills it, matching an empty firstNameText.
     */
    public static String firstPath = "";
    public static String secondPath = "";
    public static String tempName = "";
    public static String mergedFilePath = "";
    public static String extraName = "";
    public static String extraPath = "";
}
