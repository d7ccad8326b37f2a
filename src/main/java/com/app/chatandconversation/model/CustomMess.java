/*
 * A tappable line of text that, when tapped, sends its shown text through the host Chat activity's
 * SendChatType. Each constructor stores the activity and calls init, which inflates custom_mess
 * into this layout and attaches the click listener to txt_mess.
 */
package com.app.chatandconversation.model;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.chatandconversation.R;
import com.app.chatandconversation.activity.Chat;

public class CustomMess extends LinearLayout {

    View view;
    Activity activity;
    public TextView txt_mess;

    /**
     * The click handler casts activity to Chat, so any other host class throws
     * ClassCastException on tap. Inflated from a layout, the context is the activity.
     */
    public CustomMess(Activity activity) {
        super(activity);
        this.activity = activity;
        init(activity);
    }

    public CustomMess(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (Activity) context;
        init(context);
    }

    public CustomMess(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.activity = (Activity) context;
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated children are added to this LinearLayout and the
        // returned view is this object, so findViewById searches those children.
        view = inflater.inflate(R.layout.custom_mess, this, true);
        txt_mess = view.findViewById(R.id.txt_mess);
        txt_mess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Chat) activity).SendChatType(txt_mess.getText().toString());
            }
        });
    }

}
