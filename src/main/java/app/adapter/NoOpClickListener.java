/*
 * A click listener that ignores every click, with one shared instance kept in instance.
 */
package app.adapter;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {

    public static final NoOpClickListener instance = new NoOpClickListener();

    @Override
    public final void onClick(View v) {
        // Intentionally does nothing
    }
}
