/*
 * Shows the user's subscriptions in a list, with one inflated subscription row per entry giving a
 * type label and an end text. The constructor swaps an empty list for a one-item placeholder.
 * getCount and getItem read that list held by the adapter, not ArrayAdapter's internal storage.
 */
package cz.peldedex.contracts.android.meditationeasy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;

import java.util.ArrayList;

public class SubscriptionsAdapter extends ArrayAdapter{
    private final ArrayList<Subscription> subscriptions;

    public SubscriptionsAdapter(Context context, int resource, ArrayList<Subscription> subscriptions) {
        super(context, resource);

        // An empty list becomes a single Subscription(0, -1, 0), so the list always has at least
        // one row.
        if (subscriptions.size() == 0) {
            subscriptions = new ArrayList<>();
            subscriptions.add(new Subscription(0, -1, 0));
        }

        this.subscriptions = subscriptions;
    }

    @Override
    public int getCount() {
        return subscriptions.size();
    }

    @Override
    public Subscription getItem(int position) {
        return subscriptions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item
        Subscription subscription = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.subscription, parent, false);
        }

        // Lookup view for data population
        TextView type = convertView.findViewById(R.id.type);
        TextView ends = convertView.findViewById(R.id.ends);

        // Populate the data into the template view using the data object
        if (subscription != null) {
            // Types -1, 0, 1 and 2 each pick a label string; any other type leaves the label as it
            // was, which on a recycled row is the previous entry's text.
            switch (subscription.getType()) {
                case -1:
                    type.setText(getContext().getString(R.string.preview));
                    break;
                case 0:
                    type.setText(getContext().getString(R.string.subs_first_part));
                    break;
                case 1:
                    type.setText(getContext().getString(R.string.subs_second_part));
                    break;
                case 2:
                    type.setText(getContext().getString(R.string.full_course));
                    break;
                default:
                    break;
            }

            // The expiry text is set first and then replaced by the free-forever string for type
            // -1, so that type never shows its expiry text.
            ends.setText(subscription.expiresAt());

            if (subscription.getType() == -1) {
                ends.setText(getContext().getString(R.string.free_forever));
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
