/*
 * Fills a RecyclerView with conversation rows built from a list of UserChat entries, each row
 * inflated from custom_user. A row shows the username and the last message; when the message
 * contains a known media or file extension, a localized label is shown in its place. It also shows
 * the date text, an online icon, a VIP check and an unseen-count badge. Tapping a row opens Chat
 * with id, type and room extras, unless a non-empty stored user list and an unset subscription
 * flag limit it to listed ids, in which case a VIP dialog is shown. A long press hands the row to
 * the hosting Main activity's menu.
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
import com.app.chatandconversation.activity.Chat;
import com.app.chatandconversation.activity.Main;
import com.app.chatandconversation.dialog.DialogVip;
import com.app.chatandconversation.model.Prefs;
import com.app.chatandconversation.model.UserChat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.joooonho.SelectableRoundedImageView;

import java.util.List;

public class UserChatAdapter extends RecyclerView.Adapter<UserChatAdapter.ViewHolder>
{
    /**
     * The caller's list is kept by reference, so getItemCount and onBindViewHolder read whatever
     * the owner currently holds.
     */
    private List<UserChat> mContacts;
    /**
     * Overwritten on every bind with the holder just bound.
     */
    private ViewHolder viewHolder;
    /**
     * Used for string lookups, Glide and starting activities, and cast to Main for the long-press
     * menu.
     */
    private Activity act;
    /**
     * Written by each ViewHolder constructor, so it ends up holding the item view of the most
     * recently created row.
     */
    private View view;

    // Pass in the contact array into the constructor
    public UserChatAdapter(Activity act,List<UserChat> contacts) {

        this.mContacts= contacts;
        this.act=act;

    }

    @Override
    public UserChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false when inflating because RecyclerView adds the row to the parent
        // itself; attaching it here as well would add it twice.
        Context context= parent.getContext();
        LayoutInflater inflater= LayoutInflater.from(context);

        // Inflate the layout
        View contactView=inflater.inflate(R.layout.custom_user,parent,false);

        // Return a new holder instance
        UserChatAdapter.ViewHolder viewHolder=new UserChatAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(UserChatAdapter.ViewHolder viewHolder, int position) {

        // Get the data model based on position

        final UserChat userChat=mContacts.get(position);
        this.viewHolder=viewHolder;

        // A new Prefs is built and given the activity on each bind, before its getters are read
        // here and later inside the tap listener.
        final Prefs prefs=new Prefs();
        prefs.Main(act);


        viewHolder.txt_name.setText(userChat.getUsername());

        // GetType is re-evaluated for each comparison, and the first category it matches decides
        // the label. For example "clip.mp4" shows the video string. A plain "hello" yields "" and
        // falls through to the raw text.
        if(GetType(userChat.getMessage()).equals("audio"))
        {
           viewHolder.txt_type_end.setText(act.getString(R.string.voice_meesage));
        }
        else if(GetType(userChat.getMessage()).equals("image"))
        {
            viewHolder.txt_type_end.setText(act.getString(R.string.pic));
        }
        else if(GetType(userChat.getMessage()).equals("video") )
        {
            viewHolder.txt_type_end.setText(act.getString(R.string.video));
        }
        else if(GetType(userChat.getMessage()).equals("application") )
        {
           viewHolder.txt_type_end.setText(act.getString(R.string.file));
        }
        else
        {
            viewHolder.txt_type_end.setText(userChat.getMessage());
        }

        viewHolder.txt_data.setText(userChat.getData());
        // Under either value of the subscription flag, an online value of 0 shows repeat_grid21
        // and any other value shows repeat_grid20.
        if (prefs.GetSubscription())
        {
            if( userChat.getOnline()==0) {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
            }
            else
            {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid20);
            }
        }
        else
        {
            if( userChat.getOnline()==0) {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid21);
            }
            else
            {
                viewHolder.img_online.setImageResource(R.drawable.repeat_grid20);
            }
        }
        // Only a vip value of exactly 0 hides the check; GONE also removes the space it would
        // take.
        if(userChat.getVip()==0)
        {
            viewHolder.img_check.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.img_check.setVisibility(View.VISIBLE);

        }

        // INVISIBLE keeps the badge's space so the row does not shift. Resetting the text to "0"
        // stops a recycled holder from keeping an earlier count.
        if(userChat.getUnseen()==0)
        {
            viewHolder.txt_unseen.setVisibility(View.INVISIBLE);
            viewHolder.txt_unseen.setText("0");
        }
        else
        {
            viewHolder.txt_unseen.setVisibility(View.VISIBLE);
            viewHolder.txt_unseen.setText(String.valueOf(userChat.getUnseen()));
        }

        // Glide replaces any earlier request on this view, so a recycled row does not end up
        // showing the previous user's picture.
        Glide.with(act)
                .load(userChat.getPic())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(viewHolder.img_profile);

        viewHolder.li_user_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The gate only applies when the stored user list is non-empty; with an empty list
                // every tap goes straight to Chat through the outer else.
                if(!prefs.GetArrayUser().equals("")) {
                    // When the subscription flag is set, the stored list is ignored.
                    if (prefs.GetSubscription()) {
                        Intent intent = new Intent(act, Chat.class);
                        intent.putExtra("id", userChat.getUser_id());
                        intent.putExtra("type", userChat.getType());
                        intent.putExtra("room", userChat.getRoom());
                        act.startActivity(intent);
                    } else {




                        boolean check = false;

                        // The stored value is split on commas and each entry is compared with
                        // equals against this row's user id. check only ever moves from false to
                        // true, so a match anywhere in the list opens the chat.
                        String[] userIds = prefs.GetArrayUser().split(",");

                        for (int i = 0; i < userIds.length; i++) {

                            if (userIds[i].equals(userChat.getUser_id())) {

                                check = true;

                            }

                        }

                        if (check) {

                            Intent intent = new Intent(act, Chat.class);
                            intent.putExtra("id", userChat.getUser_id());
                            intent.putExtra("type", userChat.getType());
                            intent.putExtra("room", userChat.getRoom());
                            act.startActivity(intent);

                        } else {

                            // The dialog receives the same Prefs instance and the vip_chat_user
                            // message; no chat is opened on this path.
                            DialogVip dialogVip=new DialogVip();
                            dialogVip.VipDialog(prefs,act,act.getString(R.string.vip_chat_user));

                        }


                    }

                }else
                {
                    Intent intent = new Intent(act, Chat.class);
                    intent.putExtra("id", userChat.getUser_id());
                    intent.putExtra("type", userChat.getType());
                    intent.putExtra("room", userChat.getRoom());
                    act.startActivity(intent);
                }

            }
        });


        // The cast makes the long press work only when the adapter runs inside Main; any other
        // host throws ClassCastException here.
        viewHolder.li_user_chat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               ((Main)act).DialogMenu(userChat.getUser_id(),userChat.getRoom(),userChat.getType());
                // Returning true consumes the long press, so lifting the finger does not also run
                // the tap listener.
                return true;
            }
        });
    }


    /**
     * Classifies by plain substring search anywhere in the message, which is case-sensitive,
     * testing image, then audio, then video, then application. "a.mp3.png" is therefore "image",
     * and "photo.JPG" matches nothing. A null message throws at the first contains call.
     */
    public String GetType(String message)
    {
        // Stays "" when no extension matches, which sends onBindViewHolder to its raw-text branch.
        String type="";
        if (message.contains(".png") || message.contains(".jpg") || message.contains(".jpeg")) {
            type="image";
        }else if (message.contains(".3gpp") || message.contains(".mp3") || message.contains(".wma") || message.contains(".ogg")
                || message.contains(".aac")) {

            type="audio";

        }else if(message.contains(".mp4")
                || message.contains(".avi")
                || message.contains(".webm")
                || message.contains(".mov")
                || message.contains(".wmv")
                || message.contains(".mkv") ){

            type="video";

        }else if(message.contains(".pdf") ||message.contains(".txt")
                || message.contains(".docx")
                || message.contains(".doc")
                || message.contains(".rtf")
                || message.contains(".log")|| message.contains(".apk")){

            type="application";

        }
        return type;
    }

    @Override
    public int getItemCount() {

        return mContacts.size();
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding only sets values and
     * listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        // access the view of custom list find id from custom list both records are follow

        public ImageView img_check;
        public SelectableRoundedImageView img_profile;
        public ImageView img_online;
        public TextView txt_name;
        public TextView txt_type_end;
        public TextView txt_data;
        public TextView txt_unseen;

        public LinearLayout li_user_chat;

        public ViewHolder(View itemView) {
            super(itemView);

            // The holder is a non-static inner class, so it can write the adapter's view field;
            // the lookups below read from that field.
            view=itemView;

            // Each id must exist in custom_user. findViewById returns null otherwise, and the
            // first bind that touches that field throws.
            img_check=view.findViewById(R.id.img_check);
            img_profile=view.findViewById(R.id.img_profile);
            img_online=view.findViewById(R.id.img_online);
            txt_name=view.findViewById(R.id.txt_name);
            txt_type_end=view.findViewById(R.id.txt_type_end);
            txt_data=view.findViewById(R.id.txt_data);
            txt_unseen=view.findViewById(R.id.txt_unseen);
            li_user_chat=view.findViewById(R.id.li_user_chat);

        }

    }
}
