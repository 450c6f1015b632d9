/*
 * On click, opens through the adapter's activity the link held by one entry of the adapter's
 * chatListResponse. The link is sent as an ACTION_VIEW intent.
 */
package app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class OpenLinkClickListener implements View.OnClickListener {
    public final HelpFeedbackAdapter adapter;
    public final int index;

    public OpenLinkClickListener(HelpFeedbackAdapter adapter, int index) {
        this.adapter = adapter;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // The link to open is the getParamb() value of the chatListResponse entry at index.
        Uri uri = Uri.parse(adapter.chatListResponse.get(index).getParamb());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY | MULTIPLE_TASK | NEW_DOCUMENT
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // If no installed app can handle the URI, the exception is printed and the click has no
        // other effect.
        try {
            adapter.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
