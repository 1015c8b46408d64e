/*
 * Feeds an ExpandableListView with weeks as groups and their meditations as children, reading
 * everything from the Week list passed in. Group rows use one of two layouts, depending on whether
 * the week has meditations, and non-empty groups expand themselves while they are being bound.
 * Child rows show a meditation's name, posture and difficulty icons, length, a lock or a view
 * count, a my-style marker and a thumbnail loaded with Picasso. Localised names come from the
 * language stored through SharedPrefUtils.
 */
package cz.peldedex.contracts.android.meditationeasy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.util.ArrayList;

public class MeditationsListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<Week> weeks;
    /**
     * Language captured once at construction and used only for week names; child rows read it
     * again on every bind.
     */
    private final String lang;

    public MeditationsListAdapter(Context context, ArrayList<Week> weeks) {
        this.context = context;
        this.weeks = weeks;
        lang = SharedPrefUtils.getInstance(context).loadLang();
    }

    @Override
    public int getGroupCount() {
        return weeks.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every count and lookup indexes straight into weeks, so positions must stay within the
        // list and the list must not change without notifying the adapter.
        return weeks.get(groupPosition).getMeditations().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return weeks.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return weeks.get(groupPosition).getMeditations().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return weeks.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return weeks.get(groupPosition).getMeditations().get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are read from Week.getId and Meditation.getId but are reported as unstable, so no
        // uniqueness across the list is promised.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        WeekHolder holder;
        // A recycled view of the other layout (empty or not) can't be bound, so it is replaced.
        if (convertView == null || (convertView.getTag() == null) != (weeks.get(groupPosition).getMeditations().size() == 0)) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (weeks.get(groupPosition).getMeditations().size() != 0) {
                // Only this layout carries a WeekHolder tag, which is how the test above tells the
                // two layouts apart.
                convertView = inflater.inflate(R.layout.meditation_list_week, null);
                holder = new WeekHolder();
                holder.name = convertView.findViewById(R.id.name);
                holder.weekNumber = convertView.findViewById(R.id.week_number);
                convertView.setTag(holder);
            } else {
                convertView = inflater.inflate(R.layout.meditation_list_week_empty, null);
                holder = null;
            }
        } else {
            holder = (WeekHolder) convertView.getTag();
        }

        // holder is null for empty-week layouts. Non-empty groups are expanded every time they are bound, which assumes parent is
        // an ExpandableListView.
        if (weeks.get(groupPosition).getMeditations().size() != 0 && holder != null) {
            holder.name.setText(((Week) getGroup(groupPosition)).getName(lang));
            // Weeks are numbered from their position, so group 0 shows the week string followed by
            // 1.
            holder.weekNumber.setText(context.getString(R.string.week) + " " + (groupPosition + 1));

            ((ExpandableListView) parent).expandGroup(groupPosition);

        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Read again for each row, so child names follow a language change made after the adapter
        // was built.
        String language = SharedPrefUtils.getInstance(context).loadLang();
        MeditationHolder holder;
        System.gc();
        // Rows are inflated once, and their looked-up views are cached in a MeditationHolder tag
        // for reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.meditation_list_item, null);

            holder = new MeditationHolder();

            holder.name = convertView.findViewById(R.id.name);
            holder.thumb = convertView.findViewById(R.id.thumb);
            holder.posture = convertView.findViewById(R.id.posture);
            holder.difficulty = convertView.findViewById(R.id.difficulty);
            holder.length = convertView.findViewById(R.id.length);
            holder.preview = convertView.findViewById(R.id.preview);
            holder.views = convertView.findViewById(R.id.views);
            holder.viewsX = convertView.findViewById(R.id.viewsX);
            holder.myStyle = convertView.findViewById(R.id.my_style);

            convertView.setTag(holder);
        } else {
            holder = (MeditationHolder) convertView.getTag();
        }

        Meditation meditation = ((Week) getGroup(groupPosition)).getMeditations().get(childPosition);

        holder.name.setText(meditation.getName(language));

        // posture: 0 sitting, 1 lying, 2 sitting or lying
        switch (meditation.getPosture()) {
            case 0:
                holder.posture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sitting_small));
                break;
            case 1:
                holder.posture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_lying_small));
                break;
            case 2:
                holder.posture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sitting_lying_small));
                break;
            default:
                break;
        }

        // difficulty: 0..2 map to levels 1..3
        switch (meditation.getDifficulty()) {
            case 0:
                holder.difficulty.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_level_1_small));
                break;
            case 1:
                holder.difficulty.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_level_2_small));
                break;
            case 2:
                holder.difficulty.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_level_3_small));
                break;
            default:
                break;
        }

        // Length is shown as its bare number, with no unit added here.
        holder.length.setText(String.valueOf(meditation.getLength()));

        // Preview meditations get a lock icon and hide the view count and its label; all others
        // get a check icon and show the count.
        if (meditation.isPreview()) {
            holder.preview.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_lock_small));
            holder.views.setVisibility(View.GONE);
            holder.viewsX.setVisibility(View.GONE);
        } else {
            holder.preview.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_small));
            holder.views.setVisibility(View.VISIBLE);
            holder.viewsX.setVisibility(View.VISIBLE);
            // Zero and negative counts both display as 0.
            if (meditation.getViews() > 0) {
                holder.views.setText(String.valueOf(meditation.getViews()));
            } else {
                holder.views.setText("0");
            }
        }

        // The my-style marker takes no space when hidden, because GONE is used.
        if (meditation.isMyStyle()) {
            holder.myStyle.setVisibility(View.VISIBLE);
        } else {
            holder.myStyle.setVisibility(View.GONE);
        }

        // The location depends on both the meditation and the current language.
        String downloadedThumbCroppedLocation = meditation.getDownloadedThumbCroppedLocation(context, language);

        // The thumbnail is loaded only from a non-empty location and is resized to 550x227, then
        // center-cropped. Otherwise the thumb is left empty.
        if (downloadedThumbCroppedLocation != null && !downloadedThumbCroppedLocation.isEmpty()) {
            Picasso.get().load(downloadedThumbCroppedLocation)
                    .resize(550, 227)
                    .centerCrop()
                    .into(holder.thumb);
        } else {
            // A recycled row drops the previous meditation's thumbnail and its pending load.
            Picasso.get().cancelRequest(holder.thumb);
            holder.thumb.setImageDrawable(null);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Present only on non-empty week rows; empty-week rows carry no tag at all.
     */
    private class WeekHolder {
        TextView name, weekNumber;
    }

    /**
     * Caches the views of one meditation row, so binding skips findViewById.
     */
    private class MeditationHolder {
        TextView name, length, views, viewsX;
        ImageView posture, difficulty, preview, myStyle, thumb;
    }

}
