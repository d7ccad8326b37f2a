/*
 * Shows a list of ChatType messages in a RecyclerView using six row layouts: own and received
 * text, own and received files, and own and received images. It also runs the network calls and
 * audio playback behind those rows. onBindViewHolder picks a branch from each item's view id and
 * fills the row from a local file or from a blurred remote preview. It sends pending send, edit
 * and read requests once, and wires taps to the hosting Chat activity or to the DialogChat action
 * menu. Retrofit callbacks report results back through Chat's UpdateItem, UpdateSeen and
 * RemoveItem. All audio rows share one MediaPlayer, playingPosition and playingHolder, and a
 * Handler loop refreshes the playing row's seek bar every 100 ms until something stops it.
 */
package com.app.chatandconversation.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.app.chatandconversation.App;
import com.app.chatandconversation.R;
import com.app.chatandconversation.activity.Chat;
import com.app.chatandconversation.api.ApiInterface;
import com.app.chatandconversation.api.RetrofitClientSocket;
import com.app.chatandconversation.model.ChatType;
import com.app.chatandconversation.model.Prefs;
import com.app.chatandconversation.model.ServerData;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.joooonho.SelectableRoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements Handler.Callback so that uiUpdateHandler, built with this adapter as its callback,
 * delivers the seek-bar refresh ticks to handleMessage.
 */
public class ChatTypeAdapter extends RecyclerView.Adapter<ChatTypeAdapter.ViewHolder> implements Handler.Callback{

    /**
     * One holder class serves all six layouts and looks up the full set of view ids they use.
     * findViewById returns null for any id the inflated layout does not contain, so a field can be
     * null for some row kinds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_time, txt_message, txt_title, txt_chat, txt_data, txt_data_time;
        public ImageView img_close, img_file, img_seen, img_error;
        public SelectableRoundedImageView img_pic;
        public LinearLayout li_replay, li_view, li_voice;
        public CircularProgressIndicator progress_down;
        public ProgressBar progress;
        public SeekBar seekbar;
        public ViewHolder(View view) {
            super(view);
            // Every new holder overwrites the adapter's view field with its own root, so that
            // field always refers to the most recently created row.
            ChatTypeAdapter.this.view = view;
            // Find all views ids
            txt_time = view.findViewById(R.id.txt_time);
            img_close = view.findViewById(R.id.img_close);
            txt_message = view.findViewById(R.id.txt_message);
            txt_title = view.findViewById(R.id.txt_title);
            li_replay = view.findViewById(R.id.li_replay);
            img_file = view.findViewById(R.id.img_file);
            txt_chat = view.findViewById(R.id.txt_chat);
            txt_data = view.findViewById(R.id.txt_data);
            img_seen = view.findViewById(R.id.img_seen);
            progress = view.findViewById(R.id.progress);
            txt_data_time = view.findViewById(R.id.txt_data_time);
            img_pic = view.findViewById(R.id.img_pic);
            img_error = view.findViewById(R.id.img_error);
            li_view = view.findViewById(R.id.li_view);
            seekbar = view.findViewById(R.id.seekbar);
            li_voice = view.findViewById(R.id.li_voice);
            progress_down = view.findViewById(R.id.progress_down);
        }
    }

    private View view;
    /**
     * The hosting activity. It is cast to Chat throughout the adapter, so it must be a Chat or
     * those calls throw ClassCastException.
     */
    private Activity act;
    private ViewHolder viewHolder;
    /**
     * View-type codes compared against ChatType.getViewId(). getItemViewType hands them to
     * RecyclerView unchanged, and onCreateViewHolder matches them to choose a layout, so the six
     * values must stay distinct.
     */
    private int VIEW_My = 100000;
    private int VIEW_Friend = 200000;
    private int VIEW_File_Friend = 300000;
    private int VIEW_File_My = 400000;
    private int VIEW_Image_My = 500000;
    private int VIEW_Image_User = 600000;
    /**
     * The caller's list, used as-is. Positions index it directly, and bind mutates its items (type
     * and seen), so changes to the list from outside must be followed by the adapter's notify
     * calls.
     */
    private List<ChatType> mContacts;
    /**
     * A single player for the whole list, so at most one audio row plays at a time. It is null
     * before the first playback and after releaseMediaPlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Adapter position of the row whose audio is loaded, or -1 when none is. Bind compares it with
     * each position so that a recycled holder can pick up the live playback state again.
     */
    private int playingPosition;
    /**
     * The holder currently drawing playback. Bind reassigns it whenever a row at playingPosition
     * is bound, because recycling can move that row into a different holder.
     */
    private ViewHolder playingHolder;
    /**
     * The what code of the seek-bar refresh message, which handleMessage reposts to itself.
     */
    private static final int MSG_UPDATE_SEEK_BAR = 1845;
    /**
     * Built in the constructor with the adapter as its Callback, so its messages are handled by
     * handleMessage on the constructing thread's looper.
     */
    private Handler uiUpdateHandler;

    // ----------------------------------------------------------
    // Constructor of the class
    // ----------------------------------------------------------
    public ChatTypeAdapter(Activity activity, List<ChatType> arrayList) {
        this.mContacts = arrayList;
        this.act = activity;
        playingPosition = -1;
        uiUpdateHandler = new Handler(this);
    }

    // ----------------------------------------------------------
    // Usually involves inflating a layout from XML and returning the holder
    // ----------------------------------------------------------
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps each view-type code to its layout. Inflating with attachToRoot false lets
        // RecyclerView attach the row itself.
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == VIEW_My) {
            View contactView = inflater.inflate(R.layout.custom_chat_my, parent, false);
            viewHolder = new ViewHolder(contactView);
        } else if (viewType == VIEW_Friend) {
            View contactView = inflater.inflate(R.layout.custom_chat_friend, parent, false);
            viewHolder = new ViewHolder(contactView);
        } else if (viewType == VIEW_File_Friend) {
            View contactView = inflater.inflate(R.layout.custom_file_user, parent, false);
            viewHolder = new ViewHolder(contactView);
        }else if (viewType == VIEW_File_My) {
            View contactView = inflater.inflate(R.layout.custom_file_my, parent, false);
            viewHolder = new ViewHolder(contactView);
        }else if (viewType == VIEW_Image_My) {
            View contactView = inflater.inflate(R.layout.custom_image_my, parent, false);
            viewHolder = new ViewHolder(contactView);
        }else if (viewType == VIEW_Image_User) {
            View contactView = inflater.inflate(R.layout.custom_image_user, parent, false);
            viewHolder = new ViewHolder(contactView);
        }

        return viewHolder;
    }

    // ----------------------------------------------------------
    // Involves populating data into the item through holder
    // ----------------------------------------------------------
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Bind runs every time a row scrolls into view, often on a recycled holder. That is why
        // visibilities, icons and listeners are set again here each time, to clear whatever the
        // holder showed for its previous item.
        final ChatType chatType = mContacts.get(position);

        // txt_data always gets the item's time. txt_data_time shows getData() only when
        // getTarikh() is true and is removed from the layout otherwise.
        holder.txt_data.setText(chatType.getTime());
        if (chatType.getTarikh()){
            holder.txt_data_time.setVisibility(View.VISIBLE);
            holder.txt_data_time.setText(chatType.getData());
        }else {
            holder.txt_data_time.setVisibility(View.GONE);
        }
        // Rows for files and images get a cancel button that calls Chat.CansellDownload with this
        // item's download id. The button starts INVISIBLE here, keeping its space; it is one of
        // the views handed to Chat.PermissionsSdCard when a download starts.
        if( chatType.getViewId() == VIEW_Image_My ||
                chatType.getViewId() == VIEW_Image_User ||
                chatType.getViewId() == VIEW_File_My ||
                chatType.getViewId() == VIEW_File_Friend) {
            holder.img_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Chat) act).CansellDownload(chatType.getDownloadId());
                }
            });
            holder.img_close.setVisibility(View.INVISIBLE);
        }
        // Own text row. getSeen() picks the status views: 0 shows the spinner, 1 the path592 icon,
        // 2 the android_done_all icon and -1 the error icon. Any other value leaves those views as
        // the recycled holder had them.
        if (chatType.getViewId() == VIEW_My) {
            // send text
            holder.txt_chat.setText(chatType.getMessage());
            holder.txt_chat.setTextIsSelectable(true);
            if (chatType.getSeen() == 0 ){
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == 1 ){
                holder.img_seen.setImageResource(R.drawable.path592);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == 2 ){
                holder.img_seen.setImageResource(R.drawable.android_done_all);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == -1 ){
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.img_error.setVisibility(View.VISIBLE);
            }
            // A type of "send" or "edit" marks a request that has not been issued yet. The type is
            // cleared to an empty string before the call so that scrolling back over the item does
            // not repeat it. The result comes back by id through Chat.UpdateItem or
            // Chat.UpdateSeen.
            if (chatType.getType().equals("send")){
                chatType.setType("");
                TypeChat(chatType.getMy_id(),chatType.getUser_id(),chatType.getRoom(),chatType.getMessage(),
                        chatType.getId(),chatType.getId_replay(),chatType.getTitle_replay(),chatType.getMessage_replay());
            }else if (chatType.getType().equals("edit")){
                chatType.setType("");
                EditType(chatType.getId(),chatType.getRoom(),chatType.getMessage());
            }
            // Tapping a failed message (seen -1) puts the spinner back and retries it. Tapping a
            // delivered one (seen above 0) opens the action menu with edit and delete. A pending
            // message (seen 0) ignores the tap.
            holder.li_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (chatType.getSeen() == -1){
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.img_seen.setVisibility(View.INVISIBLE);
                        holder.img_error.setVisibility(View.INVISIBLE);
                        // The retry path depends on the id's length: an id of exactly nine
                        // characters is resent through TypeChat as a new message, and any other id
                        // through EditType.
                        if (chatType.getId().length() == 9) {
                            TypeChat(chatType.getMy_id(),chatType.getUser_id(),chatType.getRoom(),chatType.getMessage(),
                                    chatType.getId(),chatType.getId_replay(),chatType.getTitle_replay(),chatType.getMessage_replay());
                        }else {
                            EditType(chatType.getId(),chatType.getRoom(),chatType.getMessage());
                        }
                    }else if(chatType.getSeen()>0){
                        DialogChat(chatType,true,true,holder.progress_down);
                    }
                }
            });
        } else if (chatType.getViewId() == VIEW_Friend) {
            // received text
            holder.txt_chat.setText(chatType.getMessage());
            holder.txt_chat.setTextIsSelectable(true);
            // The receiving side marks the message read. Seen 1 is raised to 2 locally before
            // UpdateSeen goes out, so binding the item again does not send a second request.
            if (chatType.getSeen() == 1 ){
                chatType.setSeen(2);
                UpdateSeen(chatType.getId(),chatType.getRoom(),chatType.getMy_id());
            }
        } else if (chatType.getViewId() == VIEW_File_Friend) {
            // received file
            holder.txt_chat.setText(chatType.getMessage());
            // File rows hide txt_time. Only updatePlayingView shows it again, and only for the row
            // that is playing.
            holder.txt_time.setVisibility(View.GONE);
            // Images: a local copy is shown unblurred and its server copy is dropped through
            // RemoveFile. Otherwise the remote file at App.Companion.getUrl() plus the name is
            // drawn blurred with the app's radius. The download arrow is shown only when seen is
            // above 0, and below that both views are removed.
            if (GetType(chatType.getFile_name()).equals("image")){
                if (((Chat) act).GetFile(chatType.getFile_name())) {
                    Glide.with(act)
                            .load(((Chat) act).GetPath(chatType.getFile_name()))
                            .into(holder.img_pic);
                    holder.img_pic.setVisibility(View.VISIBLE);
                    holder.img_file.setVisibility(View.GONE);
                    RemoveFile(chatType.getFile_name());
                }else {
                    Glide.with(act)
                            .load(App.Companion.getUrl() + chatType.getFile_name())
                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(App.Companion.getRadius())))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.img_pic);
                    if (chatType.getSeen()>0){
                        holder.img_pic.setVisibility(View.VISIBLE);
                        holder.img_file.setVisibility(View.VISIBLE);
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                    }else {
                        holder.img_pic.setVisibility(View.GONE);
                        holder.img_file.setVisibility(View.GONE);
                    }

                }

                holder.seekbar.setVisibility(View.GONE);
            }else {
                // Application files are looked up directly under App.Companion.getPath(), while
                // other kinds go through Chat.GetFile. The icon is chosen by substring: a name
                // containing .pdf gets the PDF icon, .apk the APK icon, and any other application
                // file, such as notes.txt, falls to the docx icon.
                if (GetType(chatType.getFile_name()).equals("application")){
                    if (new File(App.Companion.getPath()+ chatType.getFile_name()).exists()){
                        if (chatType.getFile_name().contains(".pdf")) {
                            holder.img_file.setImageResource(R.drawable.icons8_pdf_64);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }else if (chatType.getFile_name().contains(".apk")){
                            holder.img_file.setImageResource(R.drawable.icons8_apk);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        } else  if (GetType(chatType.getFile_name()).equals("application")){
                            holder.img_file.setImageResource(R.drawable.icons8_docx_64);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }

                        RemoveFile(chatType.getFile_name());
                    }else {
                        // No local copy yet, so the row shows the download arrow; the tap handler
                        // below starts the actual download.
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                        holder.img_pic.setVisibility(View.INVISIBLE);
                        holder.seekbar.setVisibility(View.GONE);
                    }
                }else {
                    // check path exists
                    if (((Chat) act).GetFile(chatType.getFile_name())){
                        RemoveFile(chatType.getFile_name());
                        // An audio row keeps its seek bar visible. If this position is the loaded
                        // track, the holder becomes playingHolder and shows live progress.
                        // Otherwise the holder is reset to a stopped, disabled bar at zero.
                        if (GetType(chatType.getFile_name()).equals("audio")){
                            holder.img_file.setImageResource(R.drawable.icons_play);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.VISIBLE);
                            if (position == playingPosition) {
                                playingHolder = holder;
                                updatePlayingView();
                            } else {
                                updateNonPlayingView(holder);
                            }
                            // A drag by the user seeks the shared player. The refresh loop's own
                            // setProgress calls report fromUser false and are ignored, so the loop
                            // does not seek on every tick.
                            holder.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                                    if (fromUser) {
                                        mediaPlayer.seekTo(i);
                                    }
                                }
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }

                            });
                        } else if (GetType(chatType.getFile_name()).equals("video")){
                            holder.img_file.setImageResource(R.drawable.icons8_video_96);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }
                    }else {
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                        holder.img_pic.setVisibility(View.INVISIBLE);
                        holder.seekbar.setVisibility(View.GONE);
                    }
                }
                // Whichever icon was set above, img_file is visible only for delivered messages
                // (seen above 0) and removed otherwise.
                if (chatType.getSeen() > 0){
                holder.img_file.setVisibility(View.VISIBLE);
                }else {
                holder.img_file.setVisibility(View.GONE);
                }
            }
            // Same read step as for received text: raise seen from 1 to 2 locally first, then tell
            // the server once.
            if (chatType.getSeen() == 1 ){
                chatType.setSeen(2);
                UpdateSeen(chatType.getId(),chatType.getRoom(),chatType.getMy_id());
            }
            // Tapping a received file does one of the following. An application file that exists
            // on disk opens through OpenFile. Audio is toggled or started. Video and images go to
            // Chat.SetVideo or Chat.SetImage. When nothing is local and seen is above 0,
            // Chat.PermissionsSdCard starts the download with this row's progress, cancel and icon
            // views.
            holder.li_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (GetType(chatType.getFile_name()).equals("application")){
                        File file = new File(App.Companion.getPath()+ chatType.getFile_name());
                        if (file.exists()) {
                            OpenFile(file);
                        }else {
                            if (chatType.getSeen()>0){
                            ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close,holder.img_file
                                    ,chatType.getFile_name(), chatType.getId(),chatType.getDownloadId());
                            }

                        }
                    }else {
                        // check path exists
                        if (((Chat) act).GetFile(chatType.getFile_name())){
                            if (GetType(chatType.getFile_name()).equals("audio")){
                                // Tapping the row whose track is already loaded only pauses or
                                // resumes the existing player and swaps the play and pause icons.
                                if (position == playingPosition) {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                        holder.img_file.setImageResource(R.drawable.icons_play);
                                    } else {
                                        mediaPlayer.start();
                                        holder.img_file.setImageResource(R.drawable.icons_pause);
                                    }
                                } else {
                                    // Tapping a different row resets the previous holder and
                                    // releases the old player before building a new one, so two
                                    // tracks are not left playing together.
                                    playingPosition = position;
                                    if (mediaPlayer != null) {
                                        if (playingHolder != null) {
                                            updateNonPlayingView(playingHolder);
                                        }
                                        mediaPlayer.release();
                                    }
                                    playingHolder = holder;
                                    // Chat.GetPath supplies the local file, and its path string
                                    // becomes the player's data source.
                                    startMediaPlayer(((Chat) act).GetPath(chatType.getFile_name()).getPath());
                                }
                            } else if (GetType(chatType.getFile_name()).equals("video")){
                                ((Chat) act).SetVideo(chatType.getFile_name());
                            }else if (GetType(chatType.getFile_name()).equals("image")){
                                ((Chat) act).SetImage(chatType.getFile_name());
                            }
                        }else {
                            if (chatType.getSeen()>0){
                            ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file
                                    ,chatType.getFile_name(), chatType.getId(),chatType.getDownloadId());
                            }

                        }
                    }
                }
            });
        }   else if (chatType.getViewId() == VIEW_File_My) {
            // send file
            holder.txt_chat.setText(chatType.getMessage());
            // Own files follow the same display rules as received files. The difference is that a
            // local copy never triggers RemoveFile, and a failed upload can be retried from the
            // tap handler.
            holder.txt_time.setVisibility(View.GONE);
            if (GetType(chatType.getFile_name()).equals("image")){
                if (((Chat) act).GetFile(chatType.getFile_name())) {
                    Glide.with(act)
                            .load(((Chat) act).GetPath(chatType.getFile_name()))
                            .into(holder.img_pic);
                    holder.img_pic.setVisibility(View.VISIBLE);
                    holder.img_file.setVisibility(View.GONE);
                }else {
                    Glide.with(act)
                            .load(App.Companion.getUrl() + chatType.getFile_name())
                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(App.Companion.getRadius())))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.img_pic);
                    if (chatType.getSeen()>0){
                        holder.img_pic.setVisibility(View.VISIBLE);
                        holder.img_file.setVisibility(View.VISIBLE);
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                    }else {
                        holder.img_pic.setVisibility(View.GONE);
                        holder.img_file.setVisibility(View.GONE);
                   }

                }

                holder.seekbar.setVisibility(View.GONE);
            }else {
                if (GetType(chatType.getFile_name()).equals("application")){
                    if (new File(App.Companion.getPath()+ chatType.getFile_name()).exists()){
                        if (chatType.getFile_name().contains(".pdf")) {
                            holder.img_file.setImageResource(R.drawable.icons8_pdf_64);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }else if (chatType.getFile_name().contains(".apk")){
                            holder.img_file.setImageResource(R.drawable.icons8_apk);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        } else  if (GetType(chatType.getFile_name()).equals("application")){
                            holder.img_file.setImageResource(R.drawable.icons8_docx_64);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }

                    }else {
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                        holder.img_pic.setVisibility(View.INVISIBLE);
                        holder.seekbar.setVisibility(View.GONE);
                    }
                }else {
                    // check path exists
                    if (((Chat) act).GetFile(chatType.getFile_name())){
                        if (GetType(chatType.getFile_name()).equals("audio")){
                            holder.img_file.setImageResource(R.drawable.icons_play);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.VISIBLE);
                            if (position == playingPosition) {
                                playingHolder = holder;
                                updatePlayingView();
                            } else {
                                updateNonPlayingView(holder);
                            }
                            holder.seekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                                    if (fromUser) {
                                        mediaPlayer.seekTo(i);
                                    }
                                }
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }

                            });
                        } else if (GetType(chatType.getFile_name()).equals("video")){
                            holder.img_file.setImageResource(R.drawable.icons8_video_96);
                            holder.img_pic.setVisibility(View.INVISIBLE);
                            holder.seekbar.setVisibility(View.GONE);
                        }
                    }else {
                        holder.img_file.setImageResource(R.drawable.icons8_arrow_down_96);
                        holder.img_pic.setVisibility(View.INVISIBLE);
                        holder.seekbar.setVisibility(View.GONE);
                    }
                }
                // The file icon is shown only after delivery (seen above 0), so an upload still in
                // progress or a failed one shows only the status views below.
                if (chatType.getSeen()>0){
                    holder.img_file.setVisibility(View.VISIBLE);
                }else {
                    holder.img_file.setVisibility(View.GONE);
                }
            }
            // Delivery status uses the same seen codes as own text rows: 0 spinner, 1 path592, 2
            // android_done_all, -1 error.
            if (chatType.getSeen() == 0 ){
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == 1 ){
                holder.img_seen.setImageResource(R.drawable.path592);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == 2 ){
                holder.img_seen.setImageResource(R.drawable.android_done_all);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == -1 ){
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.img_error.setVisibility(View.VISIBLE);
            }
            // A pending send uploads the file exactly once per "send" mark. The type is cleared
            // first so a rebind does not upload again.
            if (chatType.getType().equals("send")){
                chatType.setType("");
                Upload(chatType.getMy_id(),chatType.getUser_id(),chatType.getRoom(),chatType.getMessage(),chatType.getFile_name(),
                        chatType.getId(),chatType.getGallery(),chatType.getId_replay(),chatType.getTitle_replay(),chatType.getMessage_replay());
            }
            holder.li_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (GetType(chatType.getFile_name()).equals("application")){
                        File file = new File(App.Companion.getPath()+ chatType.getFile_name());
                        if (file.exists()) {
                            OpenFile(file);
                        }else {
                            if (chatType.getSeen()>0){
                            ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file
                                    ,chatType.getFile_name(), chatType.getId(),chatType.getDownloadId());
                            }

                        }
                    }else {
                        // check path exists
                        if (((Chat) act).GetFile(chatType.getFile_name())){
                            if (GetType(chatType.getFile_name()).equals("audio")){
                                if (position == playingPosition) {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                        holder.img_file.setImageResource(R.drawable.icons_play);
                                    } else {
                                        mediaPlayer.start();
                                        holder.img_file.setImageResource(R.drawable.icons_pause);
                                    }
                                } else {
                                    playingPosition = position;
                                    if (mediaPlayer != null) {
                                        if (playingHolder != null) {
                                            updateNonPlayingView(playingHolder);
                                        }
                                        mediaPlayer.release();
                                    }
                                    playingHolder = holder;
                                    startMediaPlayer(((Chat) act).GetPath(chatType.getFile_name()).getPath());
                                }
                            } else if (GetType(chatType.getFile_name()).equals("video")){
                                ((Chat) act).SetVideo(chatType.getFile_name());
                            }else if (GetType(chatType.getFile_name()).equals("image")){
                                ((Chat) act).SetImage(chatType.getFile_name());
                            }
                        }else {
                            // With no local copy, a failed upload (seen -1) is retried with the
                            // item's stored fields and the spinner is restored. A delivered file
                            // (seen above 0) is downloaded instead, and a pending one (seen 0)
                            // does nothing.
                            if (chatType.getSeen() == -1){
                                holder.progress.setVisibility(View.VISIBLE);
                                holder.img_seen.setVisibility(View.INVISIBLE);
                                holder.img_error.setVisibility(View.INVISIBLE);
                                Upload(chatType.getMy_id(),chatType.getUser_id(),chatType.getRoom(),chatType.getMessage(),chatType.getFile_name(),
                                        chatType.getId(),chatType.getGallery(),chatType.getId_replay(),chatType.getTitle_replay(),chatType.getMessage_replay());
                            }else {
                                if (chatType.getSeen()>0){
                                ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file
                                        , chatType.getFile_name(), chatType.getId(),chatType.getDownloadId());
                                }

                            }

                        }
                    }
                }
            });
        } else if (chatType.getViewId() == VIEW_Image_My) {
            // send image
            if (((Chat) act).GetFile(chatType.getFile_name())) {
                // Own image present on disk: the download icon is hidden, keeping its space, and
                // the picture is loaded unblurred from the local path.
                holder.img_file.setVisibility(View.INVISIBLE);
                Glide.with(act)
                        .load(((Chat) act).GetPath(chatType.getFile_name()))
                        .into(holder.img_pic);
            }else {
                // Otherwise the blurred remote copy stands in, and the download icon appears only
                // once the message is delivered.
                if (chatType.getSeen()>0){
                holder.img_file.setVisibility(View.VISIBLE);
                }else {
                holder.img_file.setVisibility(View.GONE);
                }
                Glide.with(act)
                        .load(App.Companion.getUrl() + chatType.getFile_name())
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(App.Companion.getRadius())))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.img_pic);
            }
            // Status icons use the same seen codes as the other own rows.
            if (chatType.getSeen() == 0 ){
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == 1 ){
                holder.img_seen.setImageResource(R.drawable.path592);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == 2 ){
                holder.img_seen.setImageResource(R.drawable.android_done_all);
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.VISIBLE);
                holder.img_error.setVisibility(View.INVISIBLE);
            }else  if (chatType.getSeen() == -1 ){
                holder.progress.setVisibility(View.INVISIBLE);
                holder.img_seen.setVisibility(View.INVISIBLE);
                holder.img_error.setVisibility(View.VISIBLE);
            }
            // A pending "send" image is uploaded once, with the type cleared first so that
            // scrolling back does not repeat the upload.
            if (chatType.getType().equals("send")){
                chatType.setType("");
                Upload(chatType.getMy_id(),chatType.getUser_id(),chatType.getRoom(),chatType.getMessage(),chatType.getFile_name(),
                        chatType.getId(),chatType.getGallery(),chatType.getId_replay(),chatType.getTitle_replay(),chatType.getMessage_replay());
            }
            // Tapping the picture opens a local copy with Chat.SetImage. Without one, it retries a
            // failed upload (seen -1) or downloads a delivered image (seen above 0).
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((Chat) act).GetFile(chatType.getFile_name())){
                        ((Chat) act).SetImage(chatType.getFile_name());
                    }else {
                        if (chatType.getSeen() == -1){
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.img_seen.setVisibility(View.INVISIBLE);
                            holder.img_error.setVisibility(View.INVISIBLE);
                            Upload(chatType.getMy_id(),chatType.getUser_id(),chatType.getRoom(),chatType.getMessage(),chatType.getFile_name(),
                                    chatType.getId(),chatType.getGallery(),chatType.getId_replay(),chatType.getTitle_replay(),chatType.getMessage_replay());
                        }else {
                            if (chatType.getSeen()>0){
                        ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file
                                ,chatType.getFile_name(), chatType.getId(),chatType.getDownloadId());
                            }
                        }
                    }
                }
            });
        } else if (chatType.getViewId() == VIEW_Image_User) {
            // received image
            if (((Chat) act).GetFile(chatType.getFile_name())) {
                // A received image already on disk is shown unblurred and its server copy is
                // dropped through RemoveFile. Otherwise the blurred remote copy is shown with the
                // download icon.
                holder.img_file.setVisibility(View.INVISIBLE);
                Glide.with(act)
                        .load(((Chat) act).GetPath(chatType.getFile_name()))
                        .into(holder.img_pic);
                RemoveFile(chatType.getFile_name());
            }else {
                holder.img_file.setVisibility(View.VISIBLE);
                Glide.with(act)
                        .load(App.Companion.getUrl() + chatType.getFile_name())
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(App.Companion.getRadius())))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.img_pic);
            }
            // Received images get the same read step as the other received rows: seen 1 becomes 2
            // locally before UpdateSeen.
            if (chatType.getSeen() == 1 ){
                chatType.setSeen(2);
                UpdateSeen(chatType.getId(),chatType.getRoom(),chatType.getMy_id());
            }
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((Chat) act).GetFile(chatType.getFile_name())){
                        ((Chat) act).SetImage(chatType.getFile_name());
                    }else {
                        if (chatType.getSeen()>0){
                        ((Chat) act).PermissionsSdCard(holder.progress_down, holder.img_close, holder.img_file
                                , chatType.getFile_name(), chatType.getId(),chatType.getDownloadId());
                        }
                    }
                }
            });
        }
        // Tapping li_view opens the action menu, and the two flags decide whether edit and delete
        // appear. Only own text rows offer edit. Every own row offers delete, but only once its
        // seen value is above 0. Received rows get the menu with reply only.
        holder.li_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chatType.getViewId() == VIEW_My){
                    if (chatType.getSeen()>0) {
                        DialogChat(chatType, true, true, holder.progress_down);
                    }
                }else if (chatType.getViewId() == VIEW_File_Friend){ // received file
                    DialogChat(chatType,false,false,holder.progress_down);
                }else if (chatType.getViewId() == VIEW_File_My){ // send file
                    if (chatType.getSeen()>0){
                        DialogChat(chatType,false,true,holder.progress_down);
                    }
                }else if (chatType.getViewId() == VIEW_Image_My){ // send image
                    if (chatType.getSeen()>0){
                        DialogChat(chatType,false,true,holder.progress_down);
                    }
                }else if (chatType.getViewId() == VIEW_Image_User){ // received image
                    DialogChat(chatType,false,false,holder.progress_down);
                }else if (chatType.getViewId() == VIEW_Friend){ // received text
                    DialogChat(chatType, false, false,holder.progress_down);
                }
            }
        });
        // The quoted-reply box appears only when id_replay is neither "0" nor empty. Tapping it
        // asks Chat.SearchReplay to find the quoted message by that id.
        if (!chatType.getId_replay().equals("0") && !chatType.getId_replay().equals("")){
            holder.li_replay.setVisibility(View.VISIBLE);
            holder.txt_title.setText(chatType.getTitle_replay());
            holder.txt_message.setText(chatType.getMessage_replay());
        }else {
            holder.li_replay.setVisibility(View.GONE);
        }
        holder.li_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Chat) act).SearchReplay(chatType.getId_replay());
            }
        });
    }
    /**
     * Sends a new text message, passing the Prefs subscription flag as 1 or 0. The local id is
     * captured in the callback so that Chat.UpdateItem can replace it with the server's id on
     * success, or mark the item failed with "0".
     */
    void TypeChat(String my_id,String user_id,String room,String message,String id,
                  String id_replay,String title_replay,String message_replay){
        Prefs prefs = new Prefs();
        prefs.Main(act);
        boolean subscription = prefs.GetSubscription();
        ApiInterface apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface.class);
        apiInterface.type_chat(my_id,user_id,room,message,id_replay,title_replay,message_replay,subscription ? 1 : 0).enqueue(new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                // Only HTTP 200 is acted on. Any other status code leaves the row as it was, still
                // showing the spinner.
                if ( response.code() == 200 ){
                    if (response.body().getStatus()){
                        ((Chat)act).UpdateItem(id,response.body().getId(),true,"");
                    }else {
                        ((Chat)act).UpdateItem(id,"0",false,"");
                    }
                }
            }
            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                // On a network failure the error is logged and shown as the internet toast, and
                // the item is marked failed so that its tap handler offers a retry.
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
                ((Chat) act).UpdateItem(id,"0",false,"");
            }
        });
    }
    void Upload(String my_id,String user_id,String room,String message,String file_name,String id,String gallery,
                String id_replay,String title_replay,String message_replay){
        Prefs prefs = new Prefs();
        prefs.Main(act);
        boolean subscription = prefs.GetSubscription();
        MultipartBody.Part file = null;
        File file1 = new File(file_name);
        if (GetType(file_name).equals("image")){
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file1);
            file = MultipartBody.Part.createFormData("file", file1.getName(), requestFile);
        } else  if (GetType(file_name).equals("audio")){
            RequestBody requestFile = RequestBody.create(MediaType.parse("audio/*"), file1);
            file = MultipartBody.Part.createFormData("file", file1.getName(), requestFile);
        }else  if (GetType(file_name).equals("video")){
            RequestBody requestFile = RequestBody.create(MediaType.parse("video/*"), file1);
            file = MultipartBody.Part.createFormData("file", file1.getName(), requestFile);
        }else  if (GetType(file_name).equals("application")){
            RequestBody requestFile = RequestBody.create(MediaType.parse("application/*"), file1);
            file = MultipartBody.Part.createFormData("file", file1.getName(), requestFile);
        }
        ApiInterface apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface.class);
            apiInterface.upload_file(my_id,user_id,room,message,gallery,id_replay,title_replay,message_replay,subscription ? 1 : 0,file).enqueue(new Callback<ServerData.Message>() {
                @Override
                public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                    if (response.code() == 200){
                        // On success Chat.UpdateItem receives the server id together with the url
                        // returned by the server for the file.
                        if (response.body().getStatus()){
                            ((Chat)act).UpdateItem(id,response.body().getId(),true,response.body().getUrl());
                        }else {
                            ((Chat)act).UpdateItem(id,"0",false,"");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ServerData.Message> call, Throwable t) {
                    t.printStackTrace();
                    Log.e(App.Companion.getLogName(), t.toString());
                    App.Companion.ShowToastError(act.getString(R.string.internet));
                    ((Chat) act).UpdateItem(id,"0",false,"");
                }
            });
    }
    /**
     * Reports to the server that myuser has read message id in room. Chat.UpdateSeen(id) is called
     * only when the response status is false, and a failure just logs and shows the internet
     * toast. The local seen value was already raised to 2 before this call.
     */
    void UpdateSeen(String id,String room,String myuser){
        ApiInterface apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface.class);
        apiInterface.update_seen(id,room,myuser).enqueue(new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if ( response.code() == 200 ){
                    if (!response.body().getStatus()){
                        ((Chat)act).UpdateSeen(id);
                    }
                }
            }
            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
            }
        });
    }
    /**
     * Sends edited text for an existing message id. A true status is reported through
     * Chat.UpdateSeen(id), while a false status or a network failure marks the item failed through
     * UpdateItem with "0".
     */
    void EditType(String id,String room,String message){
        ApiInterface apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface.class);
        apiInterface.edit_message(id,room,message).enqueue(new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if ( response.code() == 200 ){
                    if (response.body().getStatus()){
                        ((Chat)act).UpdateSeen(id);
                    }else {
                        ((Chat)act).UpdateItem(id,"0",false,"");
                    }
                }
            }
            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
                ((Chat)act).UpdateItem(id,"0",false,"");
            }
        });
    }
    /**
     * Builds an untitled dialog with a transparent background around the menu panel re_up. The
     * panel starts INVISIBLE, and Prefs.ShowMenu reveals it with the slide style. Each action, a
     * tap on the panel itself and the back key first hide it through Prefs.HideMenu. edit and del
     * toggle those two options; reply is always offered.
     */
    void DialogChat(ChatType item,boolean edit,boolean del,ProgressBar progress){
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chat);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Prefs prefs = new Prefs();
        prefs.Main(act);
        // find all views ids
        final RelativeLayout re_up = dialog.findViewById(R.id.re_up);
        TextView txt_replay = dialog.findViewById(R.id.txt_replay);
        final TextView txt_edit = dialog.findViewById(R.id.txt_edit);
        final TextView txt_del = dialog.findViewById(R.id.txt_del);
        re_up.setVisibility(View.INVISIBLE);
        re_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.HideMenu(re_up,dialog, "slide");
            }
        });
        txt_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.HideMenu(re_up,dialog, "slide");
                // Reply is quoted by kind. Names containing an image extension pass true and the
                // file name so Chat.ReplayChat can show a picture. Audio is quoted with the
                // voice_meesage string instead of its text. Everything else quotes the message
                // text.
                if (item.getFile_name().contains(".png") || item.getFile_name().contains(".jpg") || item.getFile_name().contains(".jpeg") ) {
                    ((Chat)act).ReplayChat(item.getId(),item.getMessage(),true,item.getFile_name());
                }else {
                    if (GetType(item.getFile_name()).equals("audio")){
                        ((Chat)act).ReplayChat(item.getId(),act.getString(R.string.voice_meesage),false,item.getFile_name());
                    }else {
                        ((Chat)act).ReplayChat(item.getId(),item.getMessage(),false,item.getFile_name());
                    }

                }
            }
        });
        txt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.HideMenu(re_up,dialog, "slide");
                ((Chat)act).EditChat(item.getId(),item.getMessage());
            }
        });
        txt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.HideMenu(re_up,dialog, "slide");
                // Delete goes to the server first, and the row only leaves the list once
                // RemoveItem's response confirms it.
                RemoveItem(item.getId(),item.getRoom());
            }
        });
        if (edit){
            txt_edit.setVisibility(View.VISIBLE);
        }else {
            txt_edit.setVisibility(View.GONE);
        }
        if (del){
            txt_del.setVisibility(View.VISIBLE);
        }else {
            txt_del.setVisibility(View.GONE);
        }

        // Back is handled only on key release, so each press acts once. Returning false lets the
        // dialog run its own back handling as well.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        prefs.HideMenu(re_up,(Dialog) arg0, "slide");
                    }
                }
                return false;
            }
        });

        prefs.ShowMenu(re_up, "slide");
        // Width is set to the screen width in pixels so the menu spans the display, and the height
        // wraps its content.
        int widthLi = act.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(widthLi, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
    /**
     * Deletes a message on the server. Only a true status removes it from the list through
     * Chat.RemoveItem. A false status shows a fixed error toast, and a network failure shows the
     * internet message.
     */
    void RemoveItem(String id,String room){
        ApiInterface apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface.class);
        apiInterface.remove_item(id,room).enqueue(new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if ( response.code() == 200 ){
                    if (response.body().getStatus()){
                        ((Chat)act).RemoveItem(id);
                    }else {
                        App.Companion.ShowToastError("حذف نشد");
                    }
                }
            }
            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
                Log.e(App.Companion.getLogName(), t.toString());
                App.Companion.ShowToastError(act.getString(R.string.internet));
            }
        });
    }
    /**
     * Sends a request to the delete_file endpoint for a file the device already holds. The
     * response is ignored and failures are only printed, so nothing in the list changes.
     */
    void RemoveFile(String file_name){
        ApiInterface apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface.class);
        apiInterface.delete_file(file_name).enqueue(new Callback<ServerData.Message>() {
            @Override
            public void onResponse(Call<ServerData.Message> call, Response<ServerData.Message> response) {
                if ( response.code() == 200 ){
                }
            }
            @Override
            public void onFailure(Call<ServerData.Message> call, Throwable t) {
                t.printStackTrace();
            }
        });

    }

    // ----------------------------------------------------------
    // Return the view type of the item at position for the purposes of view recycling.
    // ----------------------------------------------------------
    @Override
    public int getItemViewType(int position) {
        // Returns the item's own code when it is one of the six, so onCreateViewHolder inflates
        // the matching layout and RecyclerView recycles holders only within a row kind.
        if (mContacts.get(position).getViewId() == VIEW_My) {
            return VIEW_My;
        } else if (mContacts.get(position).getViewId() == VIEW_Friend) {
            return VIEW_Friend;
        } else if (mContacts.get(position).getViewId() == VIEW_File_My) {
            return VIEW_File_My;
        }else if (mContacts.get(position).getViewId() == VIEW_File_Friend) {
            return VIEW_File_Friend;
        }else if (mContacts.get(position).getViewId() == VIEW_Image_My) {
            return VIEW_Image_My;
        }else if (mContacts.get(position).getViewId() == VIEW_Image_User) {
            return VIEW_Image_User;
        }
        return position;
    }

    // ----------------------------------------------------------
    // Returns the total number of items in the list
    // ----------------------------------------------------------
    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    /**
     * There is only one refresh loop, so it is cancelled only when the given holder is the one
     * showing playback. Then the bar is disabled, rewound to 0 and the play icon is shown.
     */
    private void updateNonPlayingView(ViewHolder holder) {
        // If this was been playing before...
        if (holder == playingHolder) {
            // Stop updating the time text
            uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
        }
        holder.seekbar.setEnabled(false);
        holder.seekbar.setProgress(0);
        holder.img_file.setImageResource(R.drawable.icons_play);
    }

    /**
     * Needs both mediaPlayer and playingHolder to be set. The bar's max is the duration in
     * milliseconds, so progress maps directly to playback position: a 30,000 ms clip at 12,500 ms
     * puts the bar at 12,500 of 30,000. While playing, the first refresh tick is queued for 100 ms
     * later; when paused, pending ticks are removed.
     */
    private void updatePlayingView () {
        playingHolder.seekbar.setMax(mediaPlayer.getDuration());
        playingHolder.seekbar.setProgress(mediaPlayer.getCurrentPosition());
        playingHolder.seekbar.setEnabled(true);
        playingHolder.txt_time.setVisibility(View.VISIBLE);
        if (mediaPlayer.isPlaying()) {
            uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
            playingHolder.img_file.setImageResource(R.drawable.icons_pause);
        } else {
            uiUpdateHandler.removeMessages(MSG_UPDATE_SEEK_BAR);
            playingHolder.img_file.setImageResource(R.drawable.icons_play);
        }
    }

    /**
     * Builds a fresh player on the music stream and prepares it synchronously from a local file
     * path, so the calling thread waits until preparation finishes. On IOException,
     * releaseMediaPlayer also puts playingPosition back to -1 and shows the current holder as
     * stopped.
     */
    private void startMediaPlayer(String filepath)
    {
        try
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(filepath);
            mediaPlayer.prepare();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A file that can't be played leaves no broken player behind
            releaseMediaPlayer();
            return;
        }

        // When the track ends, the player is released, the row returns to its play icon and
        // playingPosition is cleared, so the next tap starts from the beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                releaseMediaPlayer();
            }
        });

        // Whenever the prepared callback fires, it starts playback and switches the row to its
        // playing look, which starts the refresh loop.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                updatePlayingView();
            }
        });
    }

    /**
     * Resets the shown row, frees the player and sets playingPosition to -1 so that no row matches
     * it on the next bind. playingHolder still refers to the old holder afterwards.
     */
    public void releaseMediaPlayer()
    {
        // Also called when the chat screen closes, playing or not
        if (mediaPlayer == null) return;
        // If the media player was playing...
        if (playingHolder != null)
        {
            // ... update the appropriate views
            updateNonPlayingView(playingHolder);
        }

        mediaPlayer.release();
        mediaPlayer = null;

        playingPosition = -1;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each tick writes the current position as text through Chat.getHumanTimeText and onto the
        // bar, then reposts itself 100 ms later. That gives about ten updates a second until
        // removeMessages cancels the loop. Any other what code is left unhandled.
        switch (msg.what) {
            case MSG_UPDATE_SEEK_BAR:
                playingHolder.txt_time.setText(((Chat) act).getHumanTimeText(mediaPlayer.getCurrentPosition()));
                playingHolder.seekbar.setProgress(mediaPlayer.getCurrentPosition());
                uiUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEEK_BAR, 100);
                return true;
            default:
                return false;
        }
    }

    /**
     * Classifies a name by substring rather than by its ending, testing image, then audio, then
     * video, then application, and returns an empty string for anything else. Because image is
     * tested first, photo.jpg.txt counts as image. The test is case-sensitive, so song.MP3 returns
     * an empty string.
     */
    public String GetType(String path) {
        String type = "";
        if (path.contains(".png") || path.contains(".jpg") || path.contains(".jpeg") ) {
            type = "image";
        }else if (path.contains(".3gpp")|| path.contains(".mp3")|| path.contains(".wma")|| path.contains(".ogg")|| path.contains(".aac")) {
            type = "audio";
        }else if (path.contains(".mp4") || path.contains(".avi") || path.contains(".webm") ||path.contains(".mov") || path.contains(".wmv") ||path.contains(".mkv")) {
            type = "video";
        }else if (path.contains(".pdf") || path.contains(".txt")|| path.contains(".docx") || path.contains(".doc") || path.contains(".rtf") || path.contains(".log") || path.contains(".apk")) {
            type = "application";
        }
        return type;
    }

    public void OpenFile(File path){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(act,act.getApplicationContext().getPackageName() + ".provider",path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(intent);
        }else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(path);
            intent.setDataAndType(uri, "application/*");
            Intent intent1 = Intent.createChooser(intent, "Open with");
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(intent1);
        }
    }

}
