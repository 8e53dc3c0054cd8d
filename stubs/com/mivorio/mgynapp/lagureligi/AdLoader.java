// Stand-in for the ad service, which is not rebuilt: the ad area stays empty and gone.
package com.mivorio.mgynapp.lagureligi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
