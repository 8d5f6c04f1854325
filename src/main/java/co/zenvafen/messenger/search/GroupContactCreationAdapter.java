package co.zenvafen.messenger.search;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zenvafen.messenger.R;
import co.zenvafen.messenger.core.Contact;
import co.zenvafen.messenger.photo.AvatarDownloader;

import java.util.List;

public class GroupContactCreationAdapter extends ArrayAdapter<Contact> {
    private final LayoutInflater layoutInflater;
    private final int resource;
    private final SearchFragment searchFragment;

    public GroupContactCreationAdapter(Context context, int resource, List<Contact> objects, SearchFragment searchFragment) {
        super(context, resource, objects);
        // The context must be an Activity. Any other context fails this cast with a
        // ClassCastException.
        this.layoutInflater = ((Activity) context).getLayoutInflater();
        this.resource = resource;
        this.searchFragment = searchFragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        final ContactGroupChipViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when convertView is null.
        if (convertView == null) {
            // Passing false to inflate lets the parent supply the layout params without attaching
            // the row itself, which the adapter view does.
            convertView = layoutInflater.inflate(resource, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ContactGroupChipViewHolder();
            holder.contactNameTextView = (TextView) convertView.findViewById(R.id.contact_name);
            holder.contactChipImageView = (ImageView) convertView.findViewById(R.id.contact_chip_image);
            // The root view of the row layout must be a RelativeLayout, or this cast fails.
            holder.contactChipLayout = (RelativeLayout) convertView;
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the views.
            holder = (ContactGroupChipViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        final Contact contact = this.getItem(position);
        holder.contactNameTextView.setText(contact.getDisplayName());
        // The avatar is requested on every bind, because a recycled view may still show the image
        // of the contact it held before.
        AvatarDownloader.getInstance().setImageView(this.getContext(), contact, holder.contactChipImageView, AvatarDownloader.Shape.CIRCLE);

        // The listener is replaced on every bind so that a recycled row reports the contact it
        // currently shows, not the one it was first created for.
        holder.contactChipLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicking a chip passes the contact's display name to the search fragment as the
                // new query text.
                searchFragment.updateSearchQueryText(contact.getDisplayName(), true);
            }
        });

        return convertView;
    }

    // ViewHolder pattern. These ViewHolder objects hold fast-access references to row's views.
    private static class ContactGroupChipViewHolder {
        TextView contactNameTextView;
        ImageView contactChipImageView;
        RelativeLayout contactChipLayout;
    }
}
