/*
 * Maps vignette names to drawable resources and sets the matching one on an ImageView. When
 * customVignette is true, the given string is first shown through an ImageRecord.
 */
package com.ixralor.index;

import android.widget.ImageView;

import com.dalmeria.studio.data.ImageRecord;
import com.ixralor.R;

public enum Vignette {
    BESTBUY(R.drawable.vignette_best_buy),
    HIT(R.drawable.vignette_hit),
    UPCOMING(R.drawable.vignette_upcoming),
    LATEST(R.drawable.vignette_latest),
    EXCLUSIVE(R.drawable.vignette_exclusive),
    NEW(R.drawable.vignette_new);

    /**
     * Drawable resource id for this vignette, returned by getImage.
     */
    public int vignetteValue = 0;

    Vignette(int vignette) {
        this.vignetteValue = vignette;
    }

    public int getImage() {
        return vignetteValue;
    }

    /**
     * Matching ignores the input's case: "hit" becomes "HIT" and shows the HIT drawable, while a
     * name that matches no constant leaves the view unchanged by the loop.
     */
    public static void showVignette(String vignette, ImageView vignetteView, boolean customVignette) {
        if (customVignette)
        {
            new ImageRecord(vignette, 150, 150, false, ImageRecord.MODE_NONE).showImage(vignetteView);
        }



        for (Vignette vign : Vignette.values()) {
            if (vign.toString().equals(vignette.toUpperCase())) {

                switch (vignette.toUpperCase()) {
                    case "BESTBUY":
                        vignetteView.setImageResource(Vignette.BESTBUY.getImage());
                        break;
                    case "HIT":
                        vignetteView.setImageResource(Vignette.HIT.getImage());
                        break;
                    case "UPCOMING":
                        vignetteView.setImageResource(Vignette.UPCOMING.getImage());
                        break;
                    case "LATEST":
                        vignetteView.setImageResource(Vignette.LATEST.getImage());
                        break;
                    case "EXCLUSIVE":
                        vignetteView.setImageResource(Vignette.EXCLUSIVE.getImage());
                        break;
                    case "NEW":
                        vignetteView.setImageResource(Vignette.NEW.getImage());
                        break;
                }
            }
        }

    }
}
