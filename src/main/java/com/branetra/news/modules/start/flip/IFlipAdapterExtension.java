/*
 * Callback contract for updating the view shown for a given page.
 */
package com.branetra.news.modules.start.flip;

import android.view.View;

public interface IFlipAdapterExtension {
    public void updateView(int page, View view);
}
