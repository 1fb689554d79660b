/*
 * Replaces the activity's main fragment once the navigation drawer has finished closing, using the
 * drawer position fixed at construction to choose the fragment. It reads the picked image URI and
 * the captured photo path from the owning ImageActivity. Positions 1 and 2 need one of these to be
 * set, and otherwise show an alert instead.
 */
package oea.fragcamintent;

import android.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

class DrawerClosedListener extends DrawerLayout.SimpleDrawerListener {
    final ImageActivity activity;
    /**
     * Drawer index. Values outside 0 to 3 match no case and leave the transaction empty.
     */
    final int position;

    DrawerClosedListener(ImageActivity activity, int position) {
      super();
      this.activity = activity;
      this.position = position;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
      super.onDrawerClosed(drawerView);
      Log.d("ImageActivity", "index of selected item: " + this.position);
      FragmentTransaction tx = this.activity.getFragmentManager().beginTransaction();
      // an image is valid when either a picked URI or a captured photo path is set
      boolean validImage = this.activity.getImageURI() != null || this.activity.getCurrentPhotoPath() != null;
      switch (this.position) {
        case 0:
          Log.d("ImageActivity", "get image");
          // The tag is taken from the activity's fragments array at the same index, so position 0
          // uses "GetImageFragment".
          tx.replace(R.id.main, new GetImageFragment(),  this.activity.fragments[this.position]);
          break;
        case 1:
          Log.d("ImageActivity", "select area");
          if (validImage) {
            tx.replace(R.id.main, new SelectAreaFragment(),  this.activity.fragments[this.position]);
          } else {
            AlertUtils.chooseImageAlert(this.activity);
          }
          break;
        case 2:
          Log.d("ImageActivity", "touch up");
          if (validImage) {
            tx.replace(R.id.main, new TouchUpFragment(),  this.activity.fragments[this.position]);
          } else {
            AlertUtils.chooseImageAlert(this.activity);
          }
          break;
        case 3:
          Log.d("ImageActivity", "subscribe");
          tx.replace(R.id.main, new SubscribeFragment(),  this.activity.fragments[this.position]);
          break;
      }
      // Commits even when an alert was shown or no case matched; an empty transaction changes
      // nothing.
      tx.commit();
    }
  }
