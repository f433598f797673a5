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

    public int vignetteValue = 0;

    Vignette(int vignette) {
        this.vignetteValue = vignette;
    }

    public int getImage() {
        return vignetteValue;
    }

    /**
     * With customVignette the string is loaded as a 150 x 150 image, but the name matching below
     * still runs, and a built-in name then replaces that image.
     */
    public static void showVignette(String vignette, ImageView mVignete, boolean customVignette) {
        if (customVignette)
        {
            new ImageRecord(vignette, 150, 150, false, ImageRecord.MODE_NONE).showImage(mVignete);
        }



        for (Vignette vign : Vignette.values()) {
            // Matching ignores case, e.g. "hit" shows the HIT image; an unknown name leaves the
            // view unchanged, and a null name throws.
            if (vign.toString().equals(vignette.toUpperCase())) {

                switch (vignette.toUpperCase()) {
                    case "BESTBUY":
                        mVignete.setImageResource(Vignette.BESTBUY.getImage());
                        break;
                    case "HIT":
                        mVignete.setImageResource(Vignette.HIT.getImage());
                        break;
                    case "UPCOMING":
                        mVignete.setImageResource(Vignette.UPCOMING.getImage());
                        break;
                    case "LATEST":
                        mVignete.setImageResource(Vignette.LATEST.getImage());
                        break;
                    case "EXCLUSIVE":
                        mVignete.setImageResource(Vignette.EXCLUSIVE.getImage());
                        break;
                    case "NEW":
                        mVignete.setImageResource(Vignette.NEW.getImage());
                        break;
                }
            }
        }

    }
}
