/*
 * Lists UserLike entries in custom_user_like rows, each showing the username, profile picture and
 * an icon picked by the entry's type. A tap on a row whose type is "like" opens ProfileUser with
 * that user's id. A tap on a row of any other type calls RemoveBlock on the hosting activity, cast
 * to Setting, with the user's id and the row's bound position.
 */
package com.app.chatandconversation.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.chatandconversation.R;
import com.app.chatandconversation.activity.ProfileUser;
import com.app.chatandconversation.activity.Setting;
import com.app.chatandconversation.model.UserLike;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.joooonho.SelectableRoundedImageView;

import java.util.List;

public class UserLikeAdapter extends RecyclerView.Adapter<UserLikeAdapter.ViewHolder>{

    /**
     * Held by reference; the owner's list is read directly on every bind and count.
     */
    private List<UserLike> mContacts;
    private ViewHolder viewHolder;
    private Activity act;
    private View view;

    // Pass in the contact array into the constructor
    public UserLikeAdapter(Activity act,List<UserLike> contacts) {

        this.mContacts= contacts;
        this.act=act;

    }

    @Override
    public UserLikeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context= parent.getContext();
        LayoutInflater inflater= LayoutInflater.from(context);

        // Inflate the layout
        View contactView=inflater.inflate(R.layout.custom_user_like,parent,false);

        // Return a new holder instance
        viewHolder=new UserLikeAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(UserLikeAdapter.ViewHolder viewHolder, int position) {

        // Get the data model based on position

        final UserLike userLike=mContacts.get(position);

        // The comparison is exact and case-sensitive: only "like" gets repeat_grid18, and every
        // other value gets repeat_grid27. A null type throws here.
        if(userLike.getType().equals("like"))
        {
            viewHolder.img_like.setImageResource(R.drawable.repeat_grid18);
        }
        else
        {
            viewHolder.img_like.setImageResource(R.drawable.repeat_grid27);
        }

        viewHolder.txt_name.setText(userLike.getUsername());
        Glide.with(act)
                .load(userLike.getProfile())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(viewHolder.img_profile);


        // position is the value from this bind. The listener is replaced whenever the row is bound
        // again, so RemoveBlock receives the index the row had at its last bind. Non-"like" taps
        // require the host to be Setting, or the cast throws ClassCastException.
        viewHolder.li_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(userLike.getType().equals("like")) {
                    Intent intent = new Intent(act, ProfileUser.class);
                    intent.putExtra("id", userLike.getUserId());
                    act.startActivity(intent);
                }else
                {
                    ((Setting)act).RemoveBlock(userLike.getUserId(),position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {


        // access the view of custom list find id from custom list both records are follow

        public LinearLayout li_like;
        public SelectableRoundedImageView img_profile;
        public TextView txt_name;
        public ImageView img_like;

        public ViewHolder(View itemView) {
            super(itemView);

            // Writes the adapter's shared view field, then looks up children through it.
            view=itemView;
            li_like=view.findViewById(R.id.li_like);
            img_profile=view.findViewById(R.id.img_profile);
            txt_name=view.findViewById(R.id.txt_name);
            img_like=view.findViewById(R.id.img_like);

        }

    }
}
