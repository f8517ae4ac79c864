/*
 * Adapter whose cards are ImageCardView instances built with card options. Each bind loads the
 * image, then sets title, subtitle and button text from text fields of the native ad item, and
 * registers the card as its only clickable view. Null options are replaced by a default
 * CardOptions, so views are always built with a non-null value.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ImageCardAdapter extends CardAdapterBase {
    public static byte[] encodedStrings;
    public final AdContext adContext;
    public final CardOptions cardOptions;

    static {
        initStrings();
    }

    public ImageCardAdapter(AdContext adContext, AdSession3 adSession3, List<NativeAdItem> list, @Nullable CardOptions cardOptions) {
        super(adSession3, list, adContext);
        this.adContext = adContext;
        // Defaulting here means createCardViewHolder never passes null options to ImageCardView.
        this.cardOptions = cardOptions == null ? new CardOptions() : cardOptions;
    }

    private CardViewHolder createCardViewHolder(ViewGroup viewGroup, int i) {
        return new CardViewHolder(new ImageCardView(this.adContext, this.cardOptions));
    }

    // Decodes a string from the encoded byte table.
    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, length + offset);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is XORed with the key and 0x70, so applying it twice restores the byte;
            // for instance, 0x41 with key 0x01 gives 0x30.
            bytes[i] = (byte) (bytes[i] ^ key ^ 0x70);
        }
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{114, 127, 123, 126, 118, 115, 116, 127, 71, 69, 72, 72, 123, 80, 75, 123, 69, 71, 80, 77, 75, 74, 65, 68, 67, 70, 114, 73, 72, 94, 78, 95, 68, 93, 89, 68, 66, 67};
    }

    @Override
    public final void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
        super.onBindViewHolder(cardViewHolder, i);
        ImageCardView imageCardView = (ImageCardView) cardViewHolder.getCardView();
        bindImage(imageCardView.getImageCardView(), i);
        // Each text field is looked up by a key decoded from its own slice of the table: title,
        // subtitle, then button text.
        imageCardView.setTitle(super.items.get(i).getText(decode(0, 8, 106)));
        imageCardView.setSubtitle(super.items.get(i).getText(decode(22, 16, 93)));
        imageCardView.setButtonText(super.items.get(i).getText(decode(8, 14, 84)));
        NativeAdItem nativeAdItem = super.items.get(i);
        List<View> arrayList = new ArrayList<>();
        // The list holds only the card itself, so the whole card is the click target.
        arrayList.add(imageCardView);
        nativeAdItem.registerClickableViews(imageCardView, imageCardView, arrayList);
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createCardViewHolder(viewGroup, i);
    }
}
