/*
 * Holds one shared array of drawable resource ids, 24 entries, all of them R.drawable.music, so
 * any index from 0 to 23 gives the same icon.
 */
package com.ixletro;

import com.freetones.edm.R;

public class IconIds {
    public static int []iconIds={R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music
            ,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music,R.drawable.music};
}
