/*
 * Shows a list of related games, one row per entry of four parallel arrays. The anonymous
 * BaseAdapter builds each row from the same position in ICONS, TITLES and TEXTS, and marks the row
 * by whether the package at that position is installed. A tap either launches that package or
 * opens its store page. The window is made full screen with no title before the content view is
 * set.
 */
package net.renvilio.more;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.renvilio.game.typeit.R;

/**
 * Lists the maker's games; a tap starts an installed one or opens the store page of the others.
 */
public class MoreActivity extends Activity {

    /**
     * ICONS, TITLES, TEXTS and PACKAGES are read at the same index, and the adapter's row count
     * comes from PACKAGES alone. If any array is shorter than PACKAGES, building a row throws an
     * index error.
     */
    static final int[] ICONS = { R.drawable.more_typeit_icon, R.drawable.more_typeit2_icon,
            R.drawable.more_tapit_icon, R.drawable.more_tapsnap_icon };
    static final String[] TITLES = { "TypeIt", "TypeIt 2", "TapIt", "TapSnap" };
    static final String[] TEXTS = { "Type the words before their time runs out.",
            "More words, more levels, more speed.", "Tap the targets as they appear.",
            "Tap fast and snap the pictures." };
    static final String[] PACKAGES = { "net.renvilio.game.typeit", "net.renvilio.game.typeit2",
            "net.renvilio.game.tapit", "net.renvilio.game.tapsnap" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView; once content is set, Android
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_list);

        ListView list = (ListView) findViewById(R.id.more_list);
        // Each getView call asks the package manager through isInstalled again, so the installed
        // mark is current every time a row is bound.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return PACKAGES.length;
            }

            public Object getItem(int position) {
                return PACKAGES[position];
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A recycled row is reused as it is; every field is set again below, so no old
                // content remains.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.more_list_item, parent, false);
                }
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(ICONS[position]);
                ((TextView) view.findViewById(R.id.title)).setText(TITLES[position]);
                ((TextView) view.findViewById(R.id.text)).setText(TEXTS[position]);
                ((ImageView) view.findViewById(R.id.icon2)).setImageResource(
                        isInstalled(PACKAGES[position]) ? R.drawable.more_button_installed
                                : R.drawable.more_button_not_installed);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String pkg = PACKAGES[position];
                // getLaunchIntentForPackage returns null when the package is absent or has no
                // launchable activity. In the second case isInstalled still reports true, yet the
                // tap opens the store page.
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (intent == null) { // not installed
                    // A view intent on the store's details scheme, carrying the package name as
                    // its id.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                }
                startActivity(intent);
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false here.
     */
    boolean isInstalled(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
