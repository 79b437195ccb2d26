/*
 * Shows an about screen: setupViews fills one text view with three blocks built from resources and
 * app info, sets two icons, and wires five buttons to open links, share the app link or open help.
 * The thanks block comes from a format string, the about block from a string array, and the
 * what's-new block from the version table that loadVersionTable reads from nested typed arrays.
 * Row 0 of that table also supplies the latest version label and is listed under the value of
 * getAppInfo(..., 3) rather than its own code. Any exception in setupViews stops the setup
 * silently at that point.
 */
package eu.valriza.game.caltazo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.AppUtils;

public class AboutFragment extends androidx.fragment.app.Fragment {

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false so the container adds the view itself; setupViews fills it before
        // it is returned.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        setupViews(rootView);
        return rootView;
    }

    protected void setupViews(View v) {
        try {
            String appTitle = getResources().getString(R.string.app_name);
            // Info kinds 1, 2 and 3 from AppUtils.getAppInfo feed the format arguments below; the
            // third also labels the newest history entry.
            String versionString = AppUtils.getAppInfo(getActivity(), 1);
            String codeString = AppUtils.getAppInfo(getActivity(), 2);
            String deviceVersion = AppUtils.getAppInfo(getActivity(), 3);
            String androidString = AppUtils.intToString(android.os.Build.VERSION.SDK_INT);
            String deviceString = android.os.Build.VERSION.RELEASE;
            // If the table comes back null or empty, the index on the next line throws and the
            // catch skips every view setup that follows, leaving the layout as inflated.
            int[][] versionTable = loadVersionTable(getActivity().getApplicationContext(), R.array.version_table);
            String latestVersionLabel = getResources().getString(versionTable[0][1]);
            // Fixed API level passed to intToString as the last Thanks_to argument, independent
            // of the device.
            int apiVersion = android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
            String ice_name = AppUtils.intToString(apiVersion);
            // Thanks_to receives six arguments in this order; the result is split on '#' so each
            // piece becomes its own line, e.g. "A#B#C" gives three lines joined below.
            String[] thanksLines = String.format(getResources().getString(R.string.Thanks_to), appTitle, versionString,
                    codeString + " (" + deviceVersion + ")", latestVersionLabel,
                    deviceString + " (" + androidString + ")", ice_name).split("#");
            StringBuilder thanks = new StringBuilder();
            // Separators go only between pieces, so the thanks block has no trailing line break;
            // "A#B" becomes A, separator, B.
            if (thanksLines.length > 0) {
                for (int idx = 0; idx < thanksLines.length; idx++) {
                    thanks.append(thanksLines[idx]);
                    if (idx < thanksLines.length - 1) {
                        thanks.append(System.getProperty("line.separator"));
                    }
                }
            }
            String[] aboutLines = getResources().getStringArray(R.array.about_text);
            StringBuilder about = new StringBuilder();
            if (aboutLines.length > 0) {
                for (int idx = 0; idx < aboutLines.length; idx++) {
                    about.append(aboutLines[idx]);
                    about.append(System.getProperty("line.separator"));
                }
            }
            StringBuilder whatsNew = new StringBuilder();
            whatsNew.append(System.getProperty("line.separator"));
            String whatsNewTitle = getResources().getString(R.string.whatsnew_title);
            whatsNew.append(whatsNewTitle);
            whatsNew.append(System.getProperty("line.separator"));
            String historyStr = "";
            int v_idx;
            for (v_idx = 0; v_idx < versionTable.length; v_idx++) {
                String key;
                // Row 0 is labelled with deviceVersion rather than its stored code; later rows
                // show their code converted by intToString, e.g. a row with code 12 gives "*  v12
                // (label)".
                if (v_idx == 0) {
                    key = deviceVersion;
                } else {
                    key = AppUtils.intToString(versionTable[v_idx][0]);
                }
                historyStr = "*  v" + key + " (" + getResources().getString(versionTable[v_idx][1]) + ")";
                whatsNew.append(historyStr);
                whatsNew.append(System.getProperty("line.separator"));
                // Each change string goes on its own line, and a blank line closes the entry.
                String[] actions = getResources().getStringArray(versionTable[v_idx][2]);
                if (actions.length > 0) {
                    for (int act = 0; act < actions.length; act++) {
                        whatsNew.append(actions[act]);
                        whatsNew.append(System.getProperty("line.separator"));
                    }
                }
                whatsNew.append(System.getProperty("line.separator"));
            }
            ImageButton img = v.findViewById(R.id.imageButtonLicense);
            img.setImageResource(AppUtils.getIconResource());
            ImageButton img2 = v.findViewById(R.id.imageButtonHelp);
            img2.setImageResource(AppUtils.getIconResource());
            TextView tv = v.findViewById(R.id.textView_about_box_content);
            // Text is thanks, a blank line, about, another blank line, then whatsNew; because
            // about ends with a separator and whatsNew begins with one, extra empty lines appear
            // between those blocks.
            tv.setText(thanks + System.getProperty("line.separator")
                    + System.getProperty("line.separator") + about + System.getProperty("line.separator") +
                    System.getProperty("line.separator") + whatsNew);
            FrameLayout btnFacebook = v.findViewById(R.id.buttonFacebook);
            btnFacebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View dlg) {
                    // The page URL is the FacebookURL resource with the app link from
                    // getAppLink(..., false) appended.
                    String facebookUrl = getActivity().getResources().getString(R.string.FacebookURL) +
                            AppUtils.getAppLink(getActivity(), false);
                    AppUtils.openUrl(getActivity(), facebookUrl);
                }
            });
            FrameLayout btnShare = v.findViewById(R.id.buttonShare);
            btnShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View dlg) {
                    AppUtils.shareText(getActivity(), AppUtils.getAppLink(getActivity(), false));
                }
            });
            FrameLayout btnRate = v.findViewById(R.id.buttonRate);
            btnRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View dlg) {
                    String RateURL = getResources().getString(R.string.RateURL);
                    AppUtils.openUrl(getActivity(), RateURL);
                }
            });
            FrameLayout btnHelp = v.findViewById(R.id.buttonhelp);
            btnHelp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View dlg) {
                    AppUtils.openHelp(getActivity());
                }
            });
            FrameLayout btnAbout = v.findViewById(R.id.buttonAbout);
            btnAbout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View dlg) {
                    String WiKiURL = getResources().getString(R.string.WiKiURL);
                    // Opens the WiKiURL resource, passing the app link and an empty string as the
                    // extra arguments.
                    AppUtils.openLink(getActivity(), WiKiURL, AppUtils.getAppLink(getActivity(), false), "");
                }
            });
        } catch (Exception ex) {
        }

    }

    /**
     * Loads the version history table from a typed array resource.
     * Array specification:
     * [i][0] - version code
     * [i][1] - string resource id shown next to the version
     * [i][2] - string array resource id with the list of changes
     */
    public int[][] loadVersionTable(Context context, int versionTableId) {
        int [][] table = null;
        // Non-positive ids return null without touching resources, so callers must handle a null
        // table.
        if (versionTableId <= 0) return table;
        try {
            Resources resources = context.getResources();
            TypedArray table_list = resources.obtainTypedArray(versionTableId);
            int table_count = table_list.length();
            // Rows are allocated before filling, so if a later read throws, the rows already read
            // are kept and the rest stay all zeros in the returned table.
            table = new int[table_count][3];
            for (int i = 0; i < table_count; i++) {
                // Each outer entry is itself a typed array resource id; a missing id gives 0.
                int spec_array_id = table_list.getResourceId(i, 0);
                TypedArray spec_array = resources.obtainTypedArray(spec_array_id);
                table[i][0] = spec_array.getInt(0, 0); // version code
                table[i][1] = spec_array.getResourceId(1, 0); // label string
                table[i][2] = spec_array.getResourceId(2, 0); // change list
                // Typed arrays are recycled once read, inner ones per row and the outer one after
                // the loop.
                spec_array.recycle();
            }
            table_list.recycle();
        } catch (Exception ex) {
        }
        return table;
    }

}
