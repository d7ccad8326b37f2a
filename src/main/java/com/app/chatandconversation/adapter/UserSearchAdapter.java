/*
 * Renders UserSearch results in custom_search rows, each showing name, age, city, an online icon
 * and a profile picture. Tapping the profile area opens ProfileUser with the user's id. Tapping
 * the comment icon sends a chat request through the hosting activity, and each item's getDialog
 * flag chooses whether that host is cast to Main or to Search. The flag therefore has to match the
 * activity that actually hosts the list.
 */
package com.app.chatandconversation.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.chatandconversation.R;
import com.app.chatandconversation.activity.Main;
import com.app.chatandconversation.activity.ProfileUser;
import com.app.chatandconversation.activity.Search;
import com.app.chatandconversation.model.UserSearch;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.joooonho.SelectableRoundedImageView;

import java.util.List;

public class UserSearchAdapter  extends RecyclerView.Adapter<UserSearchAdapter.ViewHolder>{

    /**
     * The caller's list, read directly on each bind and count.
     */
    private List<UserSearch> mContacts;
    private ViewHolder viewHolder;
    private Activity act;
    private View view;

    // Pass in the contact array into the constructor
    public UserSearchAdapter(Activity act,List<UserSearch> contacts) {

        this.mContacts= contacts;
        this.act=act;

    }

    @Override
    public UserSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context= parent.getContext();
        LayoutInflater inflater= LayoutInflater.from(context);

        // Inflate the layout
        View contactView=inflater.inflate(R.layout.custom_search,parent,false);

        // Return a new holder instance
        UserSearchAdapter.ViewHolder viewHolder=new UserSearchAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(UserSearchAdapter.ViewHolder viewHolder, int position) {

        // Get the data model based on position

        final UserSearch userSearch=mContacts.get(position);
        // Keeps the holder bound most recently.
        this.viewHolder=viewHolder;

            viewHolder.txt_name.setText(userSearch.getUsername());
            // The age line is the age string resource, a single space, then the age value as
            // returned by getAge.
            viewHolder.txt_age.setText(act.getString(R.string.age)+" "+userSearch.getAge());
            viewHolder.txt_city.setText(userSearch.getCity());

            // Only an online value of 0 shows repeat_grid21; any other value shows repeat_grid20.
            if( userSearch.getOnline()==0) {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
            }
            else
            {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid20);
            }

            // Glide cancels any earlier load on this view, so a reused row shows only this user's
            // picture.
            Glide.with(act)
                    .load(userSearch.getPic())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(viewHolder.img_profile);

            // A true getDialog routes to Main.SendChat and false routes to Search.SendChat. If the
            // casted class is not the real host, the tap throws ClassCastException.
            viewHolder.img_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if( userSearch.getDialog())
                    {
                        ((Main)act).SendChat(userSearch.getId());

                    }else {
                        ((Search)act).SendChat(userSearch.getId());
                    }

                }
            });

            // Only the profile area opens the profile; the comment icon has its own listener
            // above.
            viewHolder.re_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(act, ProfileUser.class);
                    intent.putExtra("id",userSearch.getId());
                    act.startActivity(intent);

                }
            });
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {


        // access the view of custom list find id from custom list both records are follow


        public SelectableRoundedImageView img_profile;
        public ImageView img_online;
        public TextView txt_name;
        public TextView txt_age;
        public TextView txt_city;
        public ImageView img_comment;
        public RelativeLayout re_profile;

        public ViewHolder(View itemView) {
            super(itemView);

            // Sets the adapter's shared view field to this row before the lookups, which read
            // through it.
            view=itemView;


            // Ids must be present in custom_search, because a missing id leaves the field null and
            // the bind throws.
            img_profile=view.findViewById(R.id.img_profile);
            img_online=view.findViewById(R.id.img_online);
            txt_name=view.findViewById(R.id.txt_name);
            txt_age=view.findViewById(R.id.txt_age);
            txt_city=view.findViewById(R.id.txt_city);
            img_comment=view.findViewById(R.id.img_comment);
            re_profile=view.findViewById(R.id.re_profile);


        }

    }
}
