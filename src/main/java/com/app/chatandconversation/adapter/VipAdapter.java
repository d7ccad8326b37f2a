/*
 * Shows VipInfo entries in custom_vip rows, each with the username, an online icon and a profile
 * picture. Tapping the row opens ProfileUser with the entry's id. An "add VIP" text is shown only
 * for entries whose getVip is true. Tapping that text calls Vip on the hosting activity, cast to
 * Main.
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
import com.app.chatandconversation.activity.Main;
import com.app.chatandconversation.activity.ProfileUser;
import com.app.chatandconversation.model.VipInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.joooonho.SelectableRoundedImageView;

import java.util.List;

public class VipAdapter extends RecyclerView.Adapter<VipAdapter.ViewHolder> {

    /**
     * The caller's list, used by reference for binding and counting.
     */
    private List<VipInfo> mContacts;
    private ViewHolder viewHolder;
    private Activity act;
    private View view;

    // Pass in the contact array into the constructor
    public VipAdapter(Activity act,List<VipInfo> contacts) {

        this.mContacts= contacts;
        this.act=act;

    }

    @Override
    public VipAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context= parent.getContext();
        LayoutInflater inflater= LayoutInflater.from(context);

        // Inflate the layout
        View contactView=inflater.inflate(R.layout.custom_vip,parent,false);

        // Return a new holder instance
        VipAdapter.ViewHolder viewHolder=new VipAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VipAdapter.ViewHolder viewHolder, int position) {

        // Get the data model based on position

        final VipInfo vipInfo=mContacts.get(position);
        // Stores the holder from the latest bind.
        this.viewHolder=viewHolder;

        viewHolder.txt_name.setText(vipInfo.getUsername());

        // An online value of exactly 0 gives repeat_grid21; any other value gives repeat_grid20.
        if( vipInfo.getOnline()==0) {
            viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
        }
        else
        {
            viewHolder.img_online.setImageResource(R.drawable.repeat_grid20);
        }

        // Glide clears earlier requests on the view, so recycled rows do not keep a previous
        // picture.
        Glide.with(act)
                .load(vipInfo.getPic())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(viewHolder.img_profile);

        // The whole row opens the profile. The add-VIP text has its own listener, so taps on it
        // are handled there instead.
        viewHolder.li_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(act, ProfileUser.class);
                intent.putExtra("id",vipInfo.getId());
                act.startActivity(intent);
            }
        });


        // GONE both hides the text and frees its space. Because this branch runs on every bind, a
        // recycled row gets the visibility of its current entry.
        if(vipInfo.getVip())
        {
            viewHolder.txt_add_vip.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.txt_add_vip.setVisibility(View.GONE);
        }
        // The listener is attached on every bind, but a GONE view cannot receive taps. The call
        // requires the host to be Main, or it throws ClassCastException.
        viewHolder.txt_add_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((Main)act).Vip();
            }
        });


    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {


        // access the view of custom list find id from custom list both records are follow

        public LinearLayout li_vip;
        public TextView txt_add_vip;
        public SelectableRoundedImageView img_profile;
        public ImageView img_online;
        public ImageView img_check;
        public TextView txt_name;

        public ViewHolder(View itemView) {
            super(itemView);

            // Writes the adapter's view field, then finds each child through it. Every id must
            // exist in custom_vip, or the field stays null.
            view=itemView;
            txt_add_vip=view.findViewById(R.id.txt_add_vip);

            img_profile=view.findViewById(R.id.img_profile);
            img_check=view.findViewById(R.id.img_check);
            img_online=view.findViewById(R.id.img_online);
            txt_name=view.findViewById(R.id.txt_name);
            li_vip=view.findViewById(R.id.li_vip);

        }

    }
}
