package app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class OpenLinkClickListener implements View.OnClickListener {
    public final HelpFeedbackAdapter owner;
    public final int item;

    public OpenLinkClickListener(HelpFeedbackAdapter owner, int item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // The link to open is the getParamb() value of the chatListResponse entry picked by item.
        Uri uri = Uri.parse(owner.chatListResponse.get(item).getParamb());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY | MULTIPLE_TASK | NEW_DOCUMENT
        intent.addFlags(1073741824 | 134217728 | 524288);
        // If no app can handle the URI, the exception is only logged and the click does nothing.
        try {
            owner.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
