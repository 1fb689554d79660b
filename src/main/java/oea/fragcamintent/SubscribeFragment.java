/*
 * Shows two purchase buttons and hands each click to the SubscriptionManager singleton, which runs
 * the monthly or annual subscription flow against the host activity. The view casts its host to
 * ImageActivity to set the action bar title, so only that activity can host this fragment.
 */
package oea.fragcamintent;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SubscribeFragment extends Fragment implements View.OnClickListener {
    final static String LOG_TAG = "SubscribeFragment";

    Button btnBuyMonthly;
    Button btnBuyAnnual;
    SubscriptionManager subManager;

    public static Fragment newInstance(Context context) {
        Log.d(LOG_TAG, "Inside SubscribeFragment onCreate");
        return new SubscribeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Inside Subscribe onCreate");

        // Passes the application context, so the singleton built on the first call does not hold
        // this activity; the activity is passed with each click instead.
        subManager = SubscriptionManager.getInstance(getActivity().getApplicationContext());
        Log.d(LOG_TAG, "subManager retrieved");

        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // any container.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_subscribe, null);

        btnBuyMonthly = (Button) view.findViewById(R.id.btnBuyMonthly);
        btnBuyAnnual = (Button) view.findViewById(R.id.btnBuyAnnual);

        btnBuyAnnual.setOnClickListener(this);
        btnBuyMonthly.setOnClickListener(this);


        ((ImageActivity) getActivity()).setActionBarTitle("Subscribe");

        return view;
    }



    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.btnBuyMonthly:
                Log.d(LOG_TAG, "Monthly Sub hit");
                Log.d(LOG_TAG, "checking default trial uses: " + subManager.getTrialUses());
                // Passing getActivity() lets the manager cast it to ImageActivity and show its
                // purchase alerts there.
                subManager.subscribeMonthly(getActivity());
                break;

            case R.id.btnBuyAnnual:
                Log.d(LOG_TAG, "Yearly Sub hit");
                subManager.subscribeAnnually(getActivity());

                break;
        }
    }
}
