/*
 * Shows the title screen by inflating the title layout and applying the app's custom font from
 * assets to the main title and the subtitle.
 */
package oea.fragcamintent;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TitleFragment extends Fragment {

    private String LOG_TAG = "TitleFragment";

    private TextView tvMainTitle;
    private TextView tvUnderTitle;
    private ImageView ivLogo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Inside onCreateView");

        View view = inflater.inflate(R.layout.fragment_title, container, false);

        tvMainTitle = (TextView) view.findViewById(R.id.tvMainTitle);
        tvUnderTitle = (TextView) view.findViewById(R.id.tvUnderTitle);
        ivLogo = (ImageView) view.findViewById(R.id.ivLogo);


        // The font file is read from assets on every onCreateView call; the logo keeps whatever
        // styling the layout gives it.
        Typeface appFont = Typeface.createFromAsset(getActivity().getAssets(), "accidental_pres_font.ttf");
        tvMainTitle.setTypeface(appFont);
        tvUnderTitle.setTypeface(appFont);


        return view;
    }
}
