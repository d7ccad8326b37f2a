/*
 * A resource-not-found exception whose message lists the three notify_channel string keys, at
 * least one of which is missing.
 */
package com.app.chatandconversation.exceptions;

import android.content.res.Resources;

public class NotifyDefaultChannelInfoNotFoundException extends Resources.NotFoundException {

    @Override
    public String getMessage() {
        return "One or more of the next values is missing from string resources: " +
                "notify_channel_id, notify_channel_name or notify_channel_description";
    }

}
