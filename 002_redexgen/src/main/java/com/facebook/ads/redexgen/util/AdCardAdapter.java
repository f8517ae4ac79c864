/*
 * Adapter that builds one AdCardView per card from the shared ad context. On each bind it clears
 * and reloads the card image, prepares the item's media with the same context, and registers the
 * card view with the native ad item at that position.
 */
package com.facebook.ads.redexgen.util;

import android.view.ViewGroup;

import java.util.List;

public final class AdCardAdapter extends CardAdapterBase {
    public final AdContext adContext;

    public AdCardAdapter(AdSession3 adSession3, List<NativeAdItem> list, AdContext adContext) {
        super(adSession3, list, adContext);
        this.adContext = adContext;
    }

    private CardViewHolder createCardViewHolder(ViewGroup viewGroup, int i) {
        return new CardViewHolder(new AdCardView(this.adContext));
    }

    @Override
    public final void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        super.onBindViewHolder(cardViewHolder, i);
        AdCardView adCardView = (AdCardView) cardViewHolder.getCardView();
        CardImageView cardImageView = (CardImageView) adCardView.getImageCardView();
        // Resets the image so that a reused view does not carry the drawable of the item it showed
        // before.
        cardImageView.setImageDrawable(null);
        bindImage(cardImageView, i);
        NativeAdItem nativeAdItem = items.get(i);
        // Media preparation and view registration use the item at the same index that bindImage
        // just used.
        nativeAdItem.getMediaData().prepare(this.adContext);
        nativeAdItem.registerViews(adCardView, adCardView);
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every view type gets the same kind of holder, wrapping a fresh AdCardView.
        return createCardViewHolder(viewGroup, i);
    }
}
