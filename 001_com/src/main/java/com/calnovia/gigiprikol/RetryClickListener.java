/*
 * Handles a tap on an image page's retry button. It evicts the failed URL from the image cache and
 * reports the error. It then reloads the image into the same view through the adapter, so a new
 * ImageLoadCallback takes over. Finally it clicks every other visible btnVideoPlay view among the
 * cached pages, so the other pages that failed retry at once.
 */
package com.calnovia.gigiprikol;

import android.util.Log;
import android.view.View;

class RetryClickListener implements View.OnClickListener
{
    final ImageLoadCallback owner;
    final Exception error;

    RetryClickListener(ImageLoadCallback o, Exception e)
    {
        owner=o;
        error=e;
    }

    @Override
    public void onClick(View v)
    {

        AppUtils.evictImage(owner.adapter.activity, owner.url);
        AppUtils.reportPostError(owner.adapter.activity, error, owner.url, owner.postId);

        // loadImage hides this button first, which stops the clicks below from coming back to it.
        owner.adapter.loadImage(owner.postId, owner.url, owner.imageView,owner.retryButton,true);

        try {
            for(int i = 0; i< owner.adapter.pageViews.size(); i++)
            {
                View layout=(View)owner.adapter.pageViews.valueAt(i);
                View btn=layout.findViewById(R.id.btnVideoPlay);
                // On image pages btnVideoPlay is the retry button, so each clicked button hides
                // itself in its own reload before it runs this loop again. A page without that
                // view throws, and the catch ends the loop.
                if(btn!=owner.retryButton)
                {
                    if(btn.getVisibility()==View.VISIBLE)
                    {
                        if(AppUtils.debug)
                            Log.i("***ENUM RELOAD", "BTN:"+btn+" VIS:"+btn.getVisibility());
                        btn.performClick();
                    }
                }
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }
}
