/*
 * Feeds a grid with at most three app entries, each showing a localized title and an icon. The
 * three parallel lists passed to the constructor are indexed by the same grid position. Only the
 * market-link list decides the cell count, so the title and icon lists need at least that many
 * entries. getView reuses recycled cells through a tag holder, sizes the icon from the screen size
 * held in UIApplication, picks the title for the device language and hands the icon to Glide.
 */
package com.cydelin.dolphins.jigsaw.puzzle.latestApps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LatestAppsGridAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mInflater;

    public ArrayList<HashMap<String,String>> appTitles;
    public ArrayList<String> appIconLinks;
    String ASSETS_PREFIX = "file:///android_asset/latest_icons/";
    public ArrayList<String> appMarketLinks;

    public LatestAppsGridAdapter(Context c, ArrayList<HashMap<String,String>> appTitles, ArrayList<String> appIconLinks, ArrayList<String> appMarketLinks) {
        mContext = c;
        this.appTitles = appTitles;
        this.appIconLinks = appIconLinks;
        this.appMarketLinks = appMarketLinks;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Caps the grid at three cells: five market links give 3, two give 2, and an empty list gives
     * 0.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (appMarketLinks.size() > 3)
            count = 3;
        else
            count = appMarketLinks.size();
        return count;
    }

    /**
     * Items have no object or id form here; cells are built straight from the lists by position in
     * getView.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class LatestAppItemHolder { //holder for the views of one grid item
        ImageView latestAppIcon;
        TextView txtlatestAppMarketLink;
        TextView txtlatestAppTitle;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View convView = convertView;
        LatestAppItemHolder holder;
        // Only freshly inflated cells get a holder, so a recycled view must carry the holder set
        // by setTag here or the cast below fails.
        if (convertView == null) {//if there is no previous view, inflate

            convView = mInflater.inflate(R.layout.latest_apps_grid_item, null);
            holder = new LatestAppItemHolder();

            holder.latestAppIcon = (ImageView) convView.findViewById(R.id.latestAppImg);
            holder.txtlatestAppTitle = (TextView) convView.findViewById(R.id.latestAppTitle);
            convView.setTag(holder);
        } else {
            holder = (LatestAppItemHolder) convView.getTag();
        }
        // The icon side is screenWidth*90/515, or screenWidth*110/515 on screens at least 800
        // tall, in whole pixels. With width 720 that is 64800/515 = 125, or 79200/515 = 153.
        // Multiplying before the single division keeps the fraction from being truncated early.
        int gridSizewidth = UIApplication.screenWidth * 90;
        if (UIApplication.screenHeight >= 800)
            gridSizewidth = UIApplication.screenWidth * 110;

        gridSizewidth = gridSizewidth/515;

        // The same value is used for width and height, so the icon is a square centred in its
        // cell.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gridSizewidth, gridSizewidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        holder.latestAppIcon.setLayoutParams(params);

            holder.txtlatestAppTitle.setText(getLocalizedAppTitle(appTitles.get(position)));

            if (appIconLinks != null) {
                // A null icon entry starts no load, so the image view keeps whatever drawable it
                // already had.
                if (appIconLinks.get(position) == null) {
                } else {
                    // Any entry containing "http" goes to Glide as a URL; everything else is
                    // resolved under ASSETS_PREFIX.
                    if (appIconLinks.get(position).contains("http")) { // Load from link
                        Glide.with(mContext).load(appIconLinks.get(position))
                                .into(holder.latestAppIcon);
                    } else { // Load From Assets
                        Glide.with(mContext).load(ASSETS_PREFIX + appIconLinks.get(position))
                                .into(holder.latestAppIcon);
                    }
                }
            }
        return convView;
    }
    /**
     * Returns the title whose key matches the device locale's language code ignoring case, so "FR"
     * matches a French device. Otherwise it returns the "en" entry, which is null when the map has
     * no "en" key. A null map gives the placeholder "Loading...".
     */
    private String getLocalizedAppTitle(HashMap<String, String> titlesByLanguage) {
        if(titlesByLanguage!=null){
            String deviceLanguage = mContext.getResources().getConfiguration().locale.getLanguage();
            for (Map.Entry<String, String> entry : titlesByLanguage.entrySet()) {
                String lang = entry.getKey();
                String title = entry.getValue();

                if(deviceLanguage.equalsIgnoreCase(lang)){
                    return title;
                }
            }
            return titlesByLanguage.get("en");
        }else
            return "Loading...";
    }

}
